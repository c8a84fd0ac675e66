/*
 * Extends the base payment result with a list of bank choices and carries both through a Parcel.
 * Each BankOption holds a URL, a bank, an amount and a currency. The parcel form is the base
 * class's fields followed by the typed list of options. Each BankOption writes its four fields in
 * a fixed order, and its Parcel constructor reads them back in that same order.
 */
package com.ralbetec.gamesdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BankPaymentResult extends RalbetecPaymentResult {
  /**
   * Null after the no-argument constructor; set to a new list when read from a Parcel.
   */
  public List<BankOption> bankOptions;

  public BankPaymentResult() {

  }

  public BankPaymentResult(Parcel in) {
    super(in);
    // The list must exist before readTypedList fills it. super(in) reads the base fields first
    // because writeToParcel writes them first.
    bankOptions = new ArrayList<BankOption>();
    in.readTypedList(bankOptions, BankOption.CREATOR);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeTypedList(bankOptions);
  }

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
    public BankPaymentResult createFromParcel(Parcel in) {
      return new BankPaymentResult(in);
    }

    public BankPaymentResult[] newArray(int size) {
      return new BankPaymentResult[size];
    }
  };

  public static class BankOption implements Parcelable {
    public String url;
    public String bank;
    public long amount;
    public String currency;

    public BankOption() {

    }

    public BankOption(Parcel in) {
      url = in.readString();
      bank = in.readString();
      amount = in.readLong();
      currency = in.readString();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(url);
      dest.writeString(bank);
      dest.writeLong(amount);
      dest.writeString(currency);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
      public BankOption createFromParcel(Parcel in) {
        return new BankOption(in);
      }

      public BankOption[] newArray(int size) {
        return new BankOption[size];
      }
    };
  }
}
