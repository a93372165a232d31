/*
 * Describes one product offered for purchase: its type, label, description, payment provider data
 * and in-app product id. It holds two prices, and each one is an inner Price made of an amount
 * string, a currency id and a currency letter. All fields are private and have getters only.
 */
package com.cylanix.tookbook.library.data.subscriptions;

public class OfferedProduct {
	private String productType;
	private int productSpecificId;
	private String label;
	private String description;
	private Price price;
	private Price presentationPrice;
	private int paymentProviderId;
	private String supportedPaymentMethods;
	private String productInAppId;

	/**
	 * A non-static inner class, so each Price instance belongs to an enclosing OfferedProduct.
	 */
	public class Price {
		private String amount;
		private int currencyId;
		private String currencyLetter;

		public String getAmount() {
			return amount;
		}

		public int getCurrencyId() {
			return currencyId;
		}

		public String getCurrencyLetter() {
			return currencyLetter;
		}

		/**
		 * Joins the amount and the currency letter with one space, e.g. amount "9.99" and letter
		 * "€" give "9.99 €". A null part appears as the text "null".
		 */
		public String getFormated() {
			return amount + " " + currencyLetter;
		}
	}

	public String getProductType() {
		return productType;
	}

	public int getProductSpecificId() {
		return productSpecificId;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public Price getPrice() {
		return price;
	}

	public Price getPresentationPrice() {
		return presentationPrice;
	}

	public int getPaymentProviderId() {
		return paymentProviderId;
	}

	public String getSupportedPaymentMethods() {
		return supportedPaymentMethods;
	}

	public String getProductInAppId() {
		return productInAppId;
	}

}
