// Stand-in for RxAndroidBle3 (not served): the adapter's state changes, from the system broadcast.
package com.polidea.rxandroidble3;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;

public class RxBleAdapterStateObservable extends Observable<RxBleAdapterStateObservable.BleAdapterState> {

    public static class BleAdapterState {
        public static final BleAdapterState STATE_ON = new BleAdapterState(true, "STATE_ON");
        public static final BleAdapterState STATE_OFF = new BleAdapterState(false, "STATE_OFF");
        public static final BleAdapterState STATE_TURNING_ON = new BleAdapterState(false, "STATE_TURNING_ON");
        public static final BleAdapterState STATE_TURNING_OFF = new BleAdapterState(false, "STATE_TURNING_OFF");

        private final boolean isUsable;
        private final String name;

        private BleAdapterState(boolean isUsable, String name) {
            this.isUsable = isUsable;
            this.name = name;
        }

        public boolean isUsable() {
            return isUsable;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final Observable<BleAdapterState> states;

    public RxBleAdapterStateObservable(Context context) {
        states = Observable.<BleAdapterState>create(emitter -> {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    emitter.onNext(map(state));
                }
            };
            context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            emitter.setCancellable(() -> context.unregisterReceiver(receiver));
        }).share();
    }

    static BleAdapterState map(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_ON:
                return BleAdapterState.STATE_ON;
            case BluetoothAdapter.STATE_TURNING_ON:
                return BleAdapterState.STATE_TURNING_ON;
            case BluetoothAdapter.STATE_TURNING_OFF:
                return BleAdapterState.STATE_TURNING_OFF;
            default:
                return BleAdapterState.STATE_OFF;
        }
    }

    @Override
    protected void subscribeActual(Observer<? super BleAdapterState> observer) {
        states.subscribe(observer);
    }
}
