/*
 * Each run calls startDiscovery on the watch's mBtAdapter.
 */
package com.dornerex.sdk

class StartDiscoveryTask(private val watch: SJUniWatch): Runnable {
    override fun run() {
        watch.mBtAdapter.startDiscovery()
    }
}
