/*
 * Stand-in for the PayPal MPL library's PayPal class: a billing service, not rebuilt. Its payment
 * screen (PayPalActivity) answers RESULT_CANCELED at once, so nothing is ever paid.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {
	private static PayPal instance;
	private String preapprovalKey;

	public static PayPal getInstance() {
		return instance;
	}

	public static synchronized PayPal initWithAppID(Context context, String appId, int server) {
		if (instance == null) {
			instance = new PayPal();
		}
		return instance;
	}

	public void setLanguage(String language) {
	}

	public void setShippingEnabled(boolean enabled) {
	}

	public void setPreapprovalKey(String key) {
		preapprovalKey = key;
	}

	public Intent preapprove(PayPalPreapproval preapproval, Context context) {
		return new Intent(context, PayPalActivity.class).putExtra("preapprovalKey", preapprovalKey);
	}
}
