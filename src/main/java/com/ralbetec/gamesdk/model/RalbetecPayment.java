/*
 * Describes one payment method by its name and the list of amounts it offers. Each
 * RalbetecPaymentAmount pairs a price and its currency with the in-game amount it buys. It also
 * holds the game currency's image and name, a description and a product id. All fields are
 * private, with plain getters and setters and no validation. The amounts list is stored and
 * returned as given, not copied.
 */
package com.ralbetec.gamesdk.model;

import java.util.List;

public class RalbetecPayment {
	private String name;
	private List<RalbetecPaymentAmount> amounts;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<RalbetecPaymentAmount> getAmounts() {
		return amounts;
	}

	public void setAmounts(List<RalbetecPaymentAmount> amounts) {
		this.amounts = amounts;
	}

	public static class RalbetecPaymentAmount {
		/**
		 * Both amounts are ints, so a fractional price cannot be held here.
		 */
		private int amount;
		private int gameAmount;
		private String currency;
		private String gameCurrencyImage;
		private String gameCurrencyName;
		private String paymentDesc;
		private String productId;

		public int getAmount() {
			return amount;
		}

		public void setAmount(int amount) {
			this.amount = amount;
		}

		public int getGameAmount() {
			return gameAmount;
		}

		public void setGameAmount(int gameAmount) {
			this.gameAmount = gameAmount;
		}

		public String getCurrency() {
			return currency;
		}

		public void setCurrency(String currency) {
			this.currency = currency;
		}

		public String getGameCurrencyImage() {
			return gameCurrencyImage;
		}

		public void setGameCurrencyImage(String gameCurrencyImage) {
			this.gameCurrencyImage = gameCurrencyImage;
		}

		public String getGameCurrencyName() {
			return gameCurrencyName;
		}

		public void setGameCurrencyName(String gameCurrencyName) {
			this.gameCurrencyName = gameCurrencyName;
		}

		public String getPaymentDesc() {
			return paymentDesc;
		}

		public void setPaymentDesc(String paymentDesc) {
			this.paymentDesc = paymentDesc;
		}

		public String getProductId() {
			return productId;
		}

		public void setProductId(String productId) {
			this.productId = productId;
		}
	}
}
