package com.garledor.gap.model;

parcelable ScheduleConfig;
