package com.cylanix.tookbook.library.data.subscriptions;

/**
 * A stored payment: the provider's id and its token.
 */
public class PaymentDetails {

	private int paymentId;
	private String paymentToken;

	public PaymentDetails(int paymentId, String paymentToken) {
		this.paymentId = paymentId;
		this.paymentToken = paymentToken;
	}

	public int getPaymentId() {
		return paymentId;
	}

	public String getPaymentToken() {
		return paymentToken;
	}
}
