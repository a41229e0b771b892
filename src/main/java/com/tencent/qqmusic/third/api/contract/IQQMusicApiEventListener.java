/*
 * Binder interface for delivering named events with an optional Bundle payload across processes.
 * Stub is the receiving side: it answers descriptor queries and unpacks onEvent calls in
 * onTransact. asInterface returns the local object when the binder lives in the same process,
 * otherwise it wraps the binder in Proxy, which writes the token, event name, a presence flag and
 * the Bundle and sends them one-way. When the transaction is not accepted, Proxy falls back to a
 * process-wide default implementation set through setDefaultImpl; Default does nothing.
 */
package com.tencent.qqmusic.third.api.contract;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IQQMusicApiEventListener extends IInterface {
    void onEvent(String eventName, Bundle data) throws RemoteException;

    abstract class Stub extends Binder implements IQQMusicApiEventListener {
        private static final String DESCRIPTOR = "com.tencent.qqmusic.third.api.contract.IQQMusicApiEventListener";
        static final int TRANSACTION_onEvent = 1;

        /**
         * Registers this object under DESCRIPTOR so queryLocalInterface finds it for in-process
         * callers.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IQQMusicApiEventListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null local result means caller and receiver share a process, so calls go
            // straight to the object without marshalling.
            IInterface iInterfaceQueryLocalInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterfaceQueryLocalInterface != null && (iInterfaceQueryLocalInterface instanceof IQQMusicApiEventListener)) {
                return (IQQMusicApiEventListener) iInterfaceQueryLocalInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes other than onEvent and INTERFACE_TRANSACTION go to Binder's default handling;
            // INTERFACE_TRANSACTION replies with the descriptor so a caller can check what it
            // reached.
            if (code != TRANSACTION_onEvent) {
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Checks the interface token Proxy wrote first; reads must mirror Proxy.onEvent: name,
            // then int flag, then a Bundle only when the flag is non-zero.
            data.enforceInterface(DESCRIPTOR);
            onEvent(data.readString(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
            return true;
        }

        private static class Proxy implements IQQMusicApiEventListener {
            public static IQQMusicApiEventListener sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public void onEvent(String eventName, Bundle data) throws RemoteException {
                Parcel parcelObtain = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    parcelObtain.writeString(eventName);
                    if (data != null) {
                        // Flag 1 followed by the Bundle, or flag 0 alone, lets the receiver
                        // rebuild a null payload as null.
                        parcelObtain.writeInt(1);
                        data.writeToParcel(parcelObtain, 0);
                    } else {
                        parcelObtain.writeInt(0);
                    }
                    // FLAG_ONEWAY means no reply parcel and no waiting for the receiver; the
                    // default implementation is called only when transact returns false and one
                    // has been set.
                    if (this.mRemote.transact(Stub.TRANSACTION_onEvent, parcelObtain, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().onEvent(eventName, data);
                } finally {
                    // Recycling in finally returns the parcel even when transact throws.
                    parcelObtain.recycle();
                }
            }
        }

        public static boolean setDefaultImpl(IQQMusicApiEventListener impl) {
            // Any call after a non-null implementation is stored throws; passing null returns
            // false and leaves the slot empty, so a later non-null call still succeeds.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        public static IQQMusicApiEventListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    class Default implements IQQMusicApiEventListener {
        @Override
        public void onEvent(String eventName, Bundle data) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
