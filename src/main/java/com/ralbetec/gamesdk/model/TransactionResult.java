/*
 * Extends the base payment result with an amount, currency, type and time, all kept as strings,
 * plus a boolean status. These travel through a Parcel after the base fields. toString formats the
 * string fields and the transaction id for display, one per line.
 */
package com.ralbetec.gamesdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data class for Transaction info.
 */
public class TransactionResult extends RalbetecPaymentResult {
  public String amount;
  public String currency;
  public String type;
  public String time;
  public boolean status;

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Each label starts a new line, and each line after the first begins with a space. Status and
    // the base error fields are not shown.
    builder.append("Amount: ").append(amount).append(" \n ")
        .append("Currency: ").append(currency).append(" \n ")
        .append("Time: ").append(time).append(" \n ")
        .append("Type: ").append(type).append(" \n ")
        .append("TransactionId: ").append(transactionId);
    return builder.toString();
  }

  public TransactionResult() {
  }

  public TransactionResult(Parcel in) {
    super(in);
    amount = in.readString();
    currency = in.readString();
    type = in.readString();
    time = in.readString();
    // The boolean is stored as one byte, 1 for true and 0 otherwise, as writeToParcel below writes
    // it.
    status = in.readByte() != 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(amount);
    dest.writeString(currency);
    dest.writeString(type);
    dest.writeString(time);
    dest.writeByte((byte) (status ? 1 : 0));
  }

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
    public TransactionResult createFromParcel(Parcel in) {
      return new TransactionResult(in);
    }

    public TransactionResult[] newArray(int size) {
      return new TransactionResult[size];
    }
  };
}
