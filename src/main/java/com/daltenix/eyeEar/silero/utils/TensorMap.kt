package com.daltenix.eyeEar.silero.utils

import ai.onnxruntime.OnnxTensorLike
import java.io.Closeable

/**
 * A LinkedHashMap of ONNX tensors that closes every stored tensor when it is closed.
 *
 * @param K The key type
 * @param V The tensor type, must be subtype of OnnxTensorLike
 */
class TensorMap<K, V : OnnxTensorLike> : LinkedHashMap<K, V>(), Closeable {

    /**
     * Puts the given tensor into the map and returns it.
     */
    fun putTensor(key: K, tensor: V): V {
        // Returns the same tensor so that callers can store and use it in one expression.
        put(key, tensor)
        return tensor
    }

    override fun close() {
        // This closes every tensor, but the entries stay in the map afterwards.
        this.values.forEach(AutoCloseable::close)
    }

}
