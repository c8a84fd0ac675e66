/*
 * Stands in for Google Play's in-app billing service interface (the AIDL
 * com.android.vending.billing.IInAppBillingService, API version 3), written by hand as the
 * Binder interface the aidl tool would generate, so that a Binder service can implement Stub.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the local object when the service lives in this process, otherwise a Proxy that
		 * sends each call through the binder.
		 */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IInAppBillingService) {
				return (IInAppBillingService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (code < TRANSACTION_isBillingSupported || code > TRANSACTION_consumePurchase) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			int apiVersion = data.readInt();
			String packageName = data.readString();
			if (code == TRANSACTION_isBillingSupported || code == TRANSACTION_consumePurchase) {
				int result = code == TRANSACTION_isBillingSupported
						? isBillingSupported(apiVersion, packageName, data.readString())
						: consumePurchase(apiVersion, packageName, data.readString());
				reply.writeNoException();
				reply.writeInt(result);
			} else {
				Bundle result;
				if (code == TRANSACTION_getSkuDetails) {
					result = getSkuDetails(apiVersion, packageName, data.readString(), readBundle(data));
				} else if (code == TRANSACTION_getBuyIntent) {
					result = getBuyIntent(apiVersion, packageName, data.readString(), data.readString(),
							data.readString());
				} else {
					result = getPurchases(apiVersion, packageName, data.readString(), data.readString());
				}
				reply.writeNoException();
				writeBundle(reply, result);
			}
			return true;
		}

		// A Bundle travels as a presence flag (0 for null) followed by the bundle, as aidl writes it.
		static void writeBundle(Parcel parcel, Bundle bundle) {
			if (bundle == null) {
				parcel.writeInt(0);
			} else {
				parcel.writeInt(1);
				bundle.writeToParcel(parcel, 0);
			}
		}

		static Bundle readBundle(Parcel parcel) {
			return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
		}

		private static class Proxy implements IInAppBillingService {

			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			private Parcel call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					mRemote.transact(code, data, reply, 0);
					reply.readException();
					return reply;
				} catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
			}

			private Parcel request(int apiVersion, String packageName) {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				data.writeString(packageName);
				return data;
			}

			private static int intResult(Parcel reply) {
				int result = reply.readInt();
				reply.recycle();
				return result;
			}

			private static Bundle bundleResult(Parcel reply) {
				Bundle result = readBundle(reply);
				reply.recycle();
				return result;
			}

			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
				Parcel data = request(apiVersion, packageName);
				data.writeString(type);
				return intResult(call(TRANSACTION_isBillingSupported, data));
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
					throws RemoteException {
				Parcel data = request(apiVersion, packageName);
				data.writeString(type);
				writeBundle(data, skusBundle);
				return bundleResult(call(TRANSACTION_getSkuDetails, data));
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
					String developerPayload) throws RemoteException {
				Parcel data = request(apiVersion, packageName);
				data.writeString(sku);
				data.writeString(type);
				data.writeString(developerPayload);
				return bundleResult(call(TRANSACTION_getBuyIntent, data));
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
					throws RemoteException {
				Parcel data = request(apiVersion, packageName);
				data.writeString(type);
				data.writeString(continuationToken);
				return bundleResult(call(TRANSACTION_getPurchases, data));
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
					throws RemoteException {
				Parcel data = request(apiVersion, packageName);
				data.writeString(purchaseToken);
				return intResult(call(TRANSACTION_consumePurchase, data));
			}
		}
	}
}
