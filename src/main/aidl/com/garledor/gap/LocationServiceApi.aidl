package com.garledor.gap;

import com.garledor.gap.model.ScheduleConfig;

interface LocationServiceApi {
	void configure(in ScheduleConfig conf);
	void addFare(String url, String fareId, String clientType, String clientId);
	void setProductionFlag(boolean isProduction);
	void pause();
	void resume();
}
