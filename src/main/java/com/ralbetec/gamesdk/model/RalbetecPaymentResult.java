/*
 * Base payment outcome holding a transaction id, an error code and message, a target and a state,
 * all as public fields that travel through a Parcel. writeToParcel and the Parcel constructor use
 * the same field order. Subclasses extend it by writing and reading their own fields after these.
 */
package com.ralbetec.gamesdk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RalbetecPaymentResult implements Parcelable {
	public String transactionId;
	public int errorCode;
	public String errorMessage;
	public String target;
	public String state;
	
	@Override
	public String toString() {
		// Shows only the id and the error text. A null field appears as the text "null".
		return transactionId + " " + errorMessage;
	}

	public RalbetecPaymentResult() {
	}

	public RalbetecPaymentResult(Parcel in) {
		transactionId = in.readString();
		errorCode = in.readInt();
		errorMessage = in.readString();
		target = in.readString();
		state = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(transactionId);
		dest.writeInt(errorCode);
		dest.writeString(errorMessage);
		dest.writeString(target);
		dest.writeString(state);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public RalbetecPaymentResult createFromParcel(Parcel in) {
			return new RalbetecPaymentResult(in);
		}

		public RalbetecPaymentResult[] newArray(int size) {
			return new RalbetecPaymentResult[size];
		}
	};
}
