package com.pellanex.sdk.common.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Stand-in for the vendor SDK's request signing: HMAC-SHA256 of the content under the key, as lower-case hex. */
public final class SignUtils {
    public static String hmacSHA256(String key, String content) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] d = mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
        return ByteTools.byteArrToHex(d).toLowerCase();
    }
}
