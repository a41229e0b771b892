// Stand-in for RxAndroidBle3 (not served): the GATT services a device offers.
package com.polidea.rxandroidble3;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.polidea.rxandroidble3.exceptions.BleCharacteristicNotFoundException;
import com.polidea.rxandroidble3.exceptions.BleException;

import java.util.List;
import java.util.UUID;

import io.reactivex.rxjava3.core.Single;

public class RxBleDeviceServices {
    private final List<BluetoothGattService> services;

    public RxBleDeviceServices(List<BluetoothGattService> services) {
        this.services = services;
    }

    public List<BluetoothGattService> getBluetoothGattServices() {
        return services;
    }

    public Single<BluetoothGattService> getService(UUID serviceUuid) {
        return Single.defer(() -> {
            for (BluetoothGattService service : services) {
                if (service.getUuid().equals(serviceUuid)) {
                    return Single.just(service);
                }
            }
            // A missing service fails with a plain BleException here; RxAndroidBle fails it with a
            // BleServiceNotFoundException.
            return Single.error(new BleException("Service not found with UUID " + serviceUuid));
        });
    }

    public Single<BluetoothGattCharacteristic> getCharacteristic(UUID characteristicUuid) {
        return Single.defer(() -> {
            for (BluetoothGattService service : services) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
                if (characteristic != null) {
                    return Single.just(characteristic);
                }
            }
            return Single.error(new BleCharacteristicNotFoundException(characteristicUuid));
        });
    }

    public Single<BluetoothGattCharacteristic> getCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        return getService(serviceUuid).map(service -> {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic == null) {
                throw new BleCharacteristicNotFoundException(characteristicUuid);
            }
            return characteristic;
        });
    }
}
