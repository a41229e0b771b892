// Stand-in for Flutter's embedding (the host, not rebuilt): the codec's shared instance. It encodes
// nothing; checkValue refuses what its writeValue can't write, as Flutter does.
package io.flutter.plugin.common;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    /** Passes null, Boolean, numbers, strings, byte/int/long/float/double arrays, and Lists and Maps of these. */
    public void checkValue(Object value) {
        if (value == null || value.equals(null) || value instanceof Boolean || value instanceof CharSequence
                || value instanceof byte[] || value instanceof int[] || value instanceof long[]
                || value instanceof float[] || value instanceof double[]) {
            return;
        }
        if (value instanceof Number) {
            if (!(value instanceof Integer || value instanceof Short || value instanceof Byte || value instanceof Long
                    || value instanceof Float || value instanceof Double || value instanceof BigInteger)) {
                throw new IllegalArgumentException("Unsupported Number type: " + value.getClass());
            }
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) {
                checkValue(item);
            }
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                checkValue(entry.getKey());
                checkValue(entry.getValue());
            }
        } else {
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }
}
