/*
 * Declares test calls: a logo upload from a file that emits Int values, plus writing test device
 * info and sending a quick string command, which only complete.
 */
package com.pritezo.wearkit.prototb.apis.test

import com.pritezo.wearkit.prototb.internal.pb._TestDeviceInfo

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

import java.io.File

interface PbToolTest {
    fun setLogo(file: File): Observable<Int>
    fun setTestDeviceInfo(info: _TestDeviceInfo): Completable

    fun sendQuickCmd(cmd: String): Completable
}
