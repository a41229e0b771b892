package com.daltenix.eyeEar.helpers

// Helper functions for callbacks
fun callbackWithFalse(callback: (Boolean) -> Unit) {
    // Always passes false, whatever state the caller is in.
    callback(false)
}
