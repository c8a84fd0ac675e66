/*
 * Holds a connection setup (host, port, client id, credentials, an encrypt value, a Will record
 * and a list of topics with their qos) and carries it between Android components as a Parcelable.
 * Each class's writeToParcel and private Parcel constructor must keep the same field order,
 * because a Parcel is read back strictly in the order it was written. The nested Will and
 * SubscribeTopic follow the same pattern and are written inside the outer parcel.
 */
package com.torderio.android.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Subscription implements Parcelable {

	public String encrypt;
	public String host;
	public int port;

	public Will will;
	public String clientId;
	public String username;
	public String password;

	/**
	 * Created up front so the Parcel constructor can fill an existing list through readTypedList.
	 */
	public ArrayList<SubscribeTopic> topics = new ArrayList<SubscribeTopic>();

	public Subscription() {

	}

	private Subscription(Parcel in) {
		host = in.readString();
		port = in.readInt();
		// Will was written with writeParcelable, so a null will reads back as null; its class
		// loader is needed to rebuild it.
		will = in.readParcelable(Will.class.getClassLoader());
		clientId = in.readString();
		username = in.readString();
		password = in.readString();
		in.readTypedList(topics, SubscribeTopic.CREATOR);
		encrypt = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(host);
		dest.writeInt(port);
		dest.writeParcelable(will, flags);
		dest.writeString(clientId);
		dest.writeString(username);
		dest.writeString(password);
		dest.writeTypedList(topics);
		// Written last to match the final read in the constructor; reordering only one side would
		// shift every later value.
		dest.writeString(encrypt);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Subscription createFromParcel(Parcel in) {
			return new Subscription(in);
		}

		public Subscription[] newArray(int size) {
			return new Subscription[size];
		}
	};

	public static class Will implements Parcelable {
		public String topic;
		public int qos;
		public String payload;

		public Will() {

		}

		private Will(Parcel in) {
			topic = in.readString();
			qos = in.readInt();
			payload = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(topic);
			dest.writeInt(qos);
			dest.writeString(payload);
		}

		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			public Will createFromParcel(Parcel in) {
				return new Will(in);
			}

			public Will[] newArray(int size) {
				return new Will[size];
			}
		};
	}

	public static class SubscribeTopic implements Parcelable {
		public String topicName;
		public int qos;

		private SubscribeTopic(Parcel in) {
			topicName = in.readString();
			qos = in.readInt();
		}

		public SubscribeTopic() {

		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(topicName);
			dest.writeInt(qos);
		}

		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			public SubscribeTopic createFromParcel(Parcel in) {
				return new SubscribeTopic(in);
			}

			public SubscribeTopic[] newArray(int size) {
				return new SubscribeTopic[size];
			}
		};
	}
}
