/*
 * Stand-in for the PayPal MPL library's PayPalPreapproval (see PayPal).
 */
package com.paypal.android.MEP;

public class PayPalPreapproval {
	private String currencyType;
	private String merchantName;

	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}
}
