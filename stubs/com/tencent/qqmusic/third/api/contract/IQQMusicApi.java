// Stand-in for the QQ Music OpenAPI SDK's AIDL service interface (a vendor AAR that can't be had):
// the calls the app makes on the bound QQ Music service, marshalled over Binder.
package com.tencent.qqmusic.third.api.contract;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;

public interface IQQMusicApi extends IInterface {
    Bundle execute(String action, Bundle params) throws RemoteException;

    void executeAsync(String action, Bundle params, IQQMusicApiCallback callback) throws RemoteException;

    Bundle registerEventListener(List<String> events, IQQMusicApiEventListener listener) throws RemoteException;

    /**
     * Unlike a Stub that AIDL generates, this one has no constructor that calls attachInterface
     * and does not override onTransact. A subclass therefore answers none of the three calls:
     * queryLocalInterface on its binder finds nothing, so asInterface wraps even a local binder in
     * Proxy.
     */
    abstract class Stub extends Binder implements IQQMusicApi {
        static final String DESCRIPTOR = "com.tencent.qqmusic.third.api.contract.IQQMusicApi";

        public static IQQMusicApi asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IQQMusicApi) return (IQQMusicApi) local;
            return new Proxy(obj);
        }

        private static final class Proxy implements IQQMusicApi {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Bundle call(int code, String action, Bundle params, IBinder extra, List<String> events) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (events != null) data.writeStringList(events); else data.writeString(action);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else if (events == null) {
                        data.writeInt(0);
                    }
                    if (extra != null || code != FIRST_CALL_TRANSACTION) data.writeStrongBinder(extra);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.dataAvail() > 0 && reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle execute(String action, Bundle params) throws RemoteException {
                return call(FIRST_CALL_TRANSACTION, action, params, null, null);
            }

            @Override
            public void executeAsync(String action, Bundle params, IQQMusicApiCallback callback) throws RemoteException {
                call(FIRST_CALL_TRANSACTION + 1, action, params, callback == null ? null : callback.asBinder(), null);
            }

            @Override
            public Bundle registerEventListener(List<String> events, IQQMusicApiEventListener listener) throws RemoteException {
                return call(FIRST_CALL_TRANSACTION + 2, null, null, listener == null ? null : listener.asBinder(), events);
            }
        }
    }
}
