package com.pritezo.aibuds

import androidx.lifecycle.Observer

internal class LambdaObserver(
    private val function: (Any?) -> Unit
) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        function(value)
    }

    // Observers wrapping the same function are equal, so they can be found again on removal
    override fun equals(other: Any?): Boolean {
        return other is LambdaObserver && function == other.function
    }

    /**
     * Hash follows the wrapped function, keeping equal observers consistent in hashed collections.
     */
    override fun hashCode(): Int {
        return function.hashCode()
    }
}
