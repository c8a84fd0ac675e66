package com.ralbetec.gamesdk.model;

import java.util.List;

/**
 * An SMS payment started on the server: its transaction id and the messages the user can send,
 * one per amount offered for the user's country.
 */
public class SMSPaymentResult extends RalbetecPaymentResult {
	private List<SMSOption> smsOptions;

	public List<SMSOption> getSmsOptions() {
		return smsOptions;
	}

	public void setSmsOptions(List<SMSOption> smsOptions) {
		this.smsOptions = smsOptions;
	}

	/**
	 * One message: its text (syntax), the number to send it to, the price in currency and the
	 * game currency it buys.
	 */
	public static class SMSOption {
		private String syntax;
		private String sendNumber;
		private double amount;
		private Double virtualAmount;
		private String currency;

		public String getSyntax() {
			return syntax;
		}

		public void setSyntax(String syntax) {
			this.syntax = syntax;
		}

		public String getSendNumber() {
			return sendNumber;
		}

		public void setSendNumber(String sendNumber) {
			this.sendNumber = sendNumber;
		}

		public double getAmount() {
			return amount;
		}

		public void setAmount(double amount) {
			this.amount = amount;
		}

		public Double getVirtualAmount() {
			return virtualAmount;
		}

		public void setVirtualAmount(Double virtualAmount) {
			this.virtualAmount = virtualAmount;
		}

		public String getCurrency() {
			return currency;
		}

		public void setCurrency(String currency) {
			this.currency = currency;
		}
	}
}
