/*
 * Holds a game's SDK settings: payment methods, a notice URL, an auto-update flag, login method
 * names and a game currency. The nested payment types form a tree: a PaymentMethod owns
 * PaymentOption entries, each of which owns PaymentAmount entries, and it also owns GPItem
 * entries. Every nested type implements Parcelable so the tree can be passed between Android
 * components. Each writeToParcel writes its fields in a fixed order that its Parcel constructor
 * reads back in that same order, and nested lists are written element by element through each
 * element's own writeToParcel. The outer class is not Parcelable; it only stores fields behind
 * getters and setters.
 */
package com.ralbetec.gamesdk.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK config for a game
 */
public class RalbetecGameSDKConfig {
	public static class GameCurrency implements Parcelable {
		
		/**
		 * SKU for major currency for a game
		 */
		public String type;
		
		/**
		 * Name of major currency for a game
		 */
		public String data;
		
		public GameCurrency() {
			//nothing to do
		}
		
		/**
		 * Reads type and then data. If this order differed from writeToParcel, the two strings
		 * would come back swapped.
		 */
		public GameCurrency(Parcel in) {
			type = in.readString();
			data = in.readString();
		}
		
		@Override
		public int describeContents() {
			// Zero means the parcel carries no file descriptors; every nested type returns the
			// same value.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(type);
			out.writeString(data);
		}
		
		/**
		 * Android uses this creator to rebuild single instances and arrays from a Parcel; the same
		 * pattern is repeated in every nested class below.
		 */
		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			public GameCurrency createFromParcel(Parcel in) {
				return new GameCurrency(in);
			}

			public GameCurrency[] newArray(int size) {
				return new GameCurrency[size];
			}
        };
	}
	
	public static class PaymentMethod implements Parcelable {
		/**
		 * Payment name, see {@link RalbetecPaymentConstants} for list of valid payment methods
		 */
		public String name;
		/**
		 * Options and Google Play items are kept in separate lists and are parcelled one after the
		 * other.
		 */
		public ArrayList<PaymentOption> paymentOptions;
		public ArrayList<GPItem> gpItems;
		
		public PaymentMethod() {
			//nothing to do
		}
		
		/**
		 * Reads the name, then the options list, then the items list, mirroring writeToParcel.
		 * Both lists are always created here, so a rebuilt PaymentMethod has non-null list fields.
		 */
		public PaymentMethod(Parcel in) {
			name = in.readString();
			// readTypedList fills an existing list
			paymentOptions = new ArrayList<PaymentOption>();
			in.readTypedList(paymentOptions, PaymentOption.CREATOR);
			gpItems = new ArrayList<GPItem>();
			in.readTypedList(gpItems, GPItem.CREATOR);
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(name);
			// Each PaymentOption is written through its own writeToParcel, so its PaymentAmount
			// list is serialized recursively inside this parcel.
			out.writeTypedList(paymentOptions);
			out.writeTypedList(gpItems);
		}
		
		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			public PaymentMethod createFromParcel(Parcel in) {
				return new PaymentMethod(in);
			}

			public PaymentMethod[] newArray(int size) {
				return new PaymentMethod[size];
			}
        };
	}
	
	public static class PaymentOption implements Parcelable {
		public String currency;
		public String country;
		
		/**
		 * 
		 * Amounts of a payment
		 * 
		 */
		public List<PaymentAmount> amounts;
		
		public PaymentOption() {
			//nothing to do
		}
		
		/**
		 * Reads currency, then country, then amounts, in the order writeToParcel wrote them.
		 */
		public PaymentOption(Parcel in) {
			currency = in.readString();
			country = in.readString();
			// readTypedList fills an existing list
			amounts = new ArrayList<PaymentAmount>();
			in.readTypedList(amounts, PaymentAmount.CREATOR);
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(currency);
			out.writeString(country);
			out.writeTypedList(amounts);
		}
		
		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			public PaymentOption createFromParcel(Parcel in) {
				return new PaymentOption(in);
			}

			public PaymentOption[] newArray(int size) {
				return new PaymentOption[size];
			}
        };
	}
	
	public static class PaymentAmount implements Parcelable {
		public double amount; 				//the amount to pay
		public double gameCurrencyAmount;  	//how many game coins/gold we'll give to the user
		
		
		public PaymentAmount() {
			//nothing to do
		}
		
		/**
		 * Both values are doubles, so reading them in the wrong order would not fail; it would
		 * silently swap the amount paid with the amount of game currency given.
		 */
		public PaymentAmount(Parcel in) {
			amount = in.readDouble();
			gameCurrencyAmount = in.readDouble();
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeDouble(amount);
			out.writeDouble(gameCurrencyAmount);
		}
		
		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			public PaymentAmount createFromParcel(Parcel in) {
				return new PaymentAmount(in);
			}

			public PaymentAmount[] newArray(int size) {
				return new PaymentAmount[size];
			}
        };
	}
	
	public static class GPItem implements Parcelable {
		/**
		 * ID product in Google play store
		 */
		public String productId;
		public String itemName;
		
		/**
		 * Price of the item
		 */
		public String price;
		
		public double gameCurrencyAmount; 
		
		
		public GPItem() {
			//nothing to do
		}
		
		/**
		 * Reads three strings and then a double. A new field has to be added to this constructor
		 * and to writeToParcel at the same position.
		 */
		public GPItem(Parcel in) {
			productId = in.readString();
			itemName = in.readString();
			price = in.readString();
			gameCurrencyAmount = in.readDouble();
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(productId);
			out.writeString(itemName);
			out.writeString(price);
			out.writeDouble(gameCurrencyAmount);
		}
		
		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			public GPItem createFromParcel(Parcel in) {
				return new GPItem(in);
			}

			public GPItem[] newArray(int size) {
				return new GPItem[size];
			}
        };
	}
	
	/**
	 * These fields are not parcelled. The getters below return them directly, so changing a
	 * returned list changes this config as well.
	 */
	private ArrayList<PaymentMethod> paymentMethods;
	
	private String noticeUrl;
	
	/**
	 * Auto check for update
	 */
	private boolean isAutoCheckUpdate;
	
	/**
	 * Login methods
	 */
	private ArrayList<String> loginMethods;
	
	/**
	 * Changes the default major currency.
	 * type is the SKU, data is the name of the major currency.
	 */
	private GameCurrency gameCurrency;
	
	/**
	 * Payment methods
	 */
	public ArrayList<PaymentMethod> getPaymentMethods() {
		// Returns the stored list itself, not a copy, and returns null until setPaymentMethods has
		// been called.
		return paymentMethods;
	}

	public void setPaymentMethods(ArrayList<PaymentMethod> paymentMethods) {
		this.paymentMethods = paymentMethods;
	}
	
	public String getNoticeUrl() {
		return noticeUrl;
	}

	public void setNoticeUrl(String noticeUrl) {
		this.noticeUrl = noticeUrl;
	}
	
	public boolean isAutoCheckUpdate() {
		return isAutoCheckUpdate;
	}

	public void setAutoCheckUpdate(boolean isAutoCheckUpdate) {
		this.isAutoCheckUpdate = isAutoCheckUpdate;
	}

	public ArrayList<String> getLoginMethods() {
		return loginMethods;
	}

	public void setLoginMethods(ArrayList<String> loginMethods) {
		this.loginMethods = loginMethods;
	}

	public GameCurrency getGameCurrency() {
		return gameCurrency;
	}

	public void setGameCurrency(GameCurrency gameCurrency) {
		this.gameCurrency = gameCurrency;
	}

}
