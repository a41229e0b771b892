/*
 * Stand-in for the native library libtscEncoder that W30I8Encoder.java loads (the vendor's
 * encoder can't be had). It does the plain work: an 8-bit indexed (I8) picture with a fixed
 * palette of 256 RGBA entries, red 3 bits, green 3 bits, blue 2 bits, alpha 0xFF.
 * Output: the palette (256 x R,G,B,A), then one index byte per pixel, row by row; a pixel whose
 * alpha is under 0x80 takes index 0 (black).
 * Built by the pom (antrun, gcc) into target/native; the tests load it from there.
 */
#include <jni.h>
#include <stdint.h>

JNIEXPORT jbyteArray JNICALL
Java_com_pritezo_wearkit_prototb_util_W30I8Encoder_nativeEncode(JNIEnv *env, jclass cls,
                                                                jbyteArray rgba, jint width,
                                                                jint height) {
    (void) cls;
    jsize pixels = width * height;
    jsize size = 256 * 4 + pixels;
    jbyteArray out = (*env)->NewByteArray(env, size);
    if (out == NULL) {
        return NULL;
    }
    jbyte *src = (*env)->GetByteArrayElements(env, rgba, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    if (src == NULL || dst == NULL) {
        return NULL;
    }
    uint8_t *d = (uint8_t *) dst;
    for (int i = 0; i < 256; i++) {
        d[i * 4] = (uint8_t) (((i >> 5) & 7) * 255 / 7);
        d[i * 4 + 1] = (uint8_t) (((i >> 2) & 7) * 255 / 7);
        d[i * 4 + 2] = (uint8_t) ((i & 3) * 255 / 3);
        d[i * 4 + 3] = 0xFF;
    }
    const uint8_t *s = (const uint8_t *) src;
    uint8_t *idx = d + 256 * 4;
    for (jsize p = 0; p < pixels; p++) {
        const uint8_t *px = s + (size_t) p * 4;
        if (px[3] < 0x80) {
            idx[p] = 0;
        } else {
            idx[p] = (uint8_t) (((px[0] * 7 + 127) / 255) << 5 | ((px[1] * 7 + 127) / 255) << 2 |
                                ((px[2] * 3 + 127) / 255));
        }
    }
    (*env)->ReleaseByteArrayElements(env, rgba, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    return out;
}
