/*
 * Stand-in for the native library "opusJni" that com.pritezo.opus.tool.OpusUtils loads (not to be
 * had): its native methods, handed on to Debian's libopus. The handles given to Java are pointers
 * to the encoder, or to the decoder with its channel count.
 */
#include <jni.h>
#include <stdlib.h>
#include <opus/opus.h>

typedef struct {
    OpusDecoder *dec;
    int channels;
} Decoder;

JNIEXPORT jlong JNICALL Java_com_pritezo_opus_tool_OpusUtils_createEncoder(JNIEnv *env, jobject self,
        jint rate, jint channels, jint application) {
    int err;
    OpusEncoder *enc = opus_encoder_create(rate, channels, application, &err);
    return err == OPUS_OK ? (jlong) (intptr_t) enc : 0;
}

JNIEXPORT void JNICALL Java_com_pritezo_opus_tool_OpusUtils_encoderSetCtl(JNIEnv *env, jobject self,
        jlong handle, jint request, jint value) {
    if (handle) opus_encoder_ctl((OpusEncoder *) (intptr_t) handle, request, value);
}

/* Encodes size samples a channel from pcm into out; the byte count, or a negative opus error. */
JNIEXPORT jint JNICALL Java_com_pritezo_opus_tool_OpusUtils_encode(JNIEnv *env, jobject self,
        jlong handle, jshortArray pcm, jint size, jbyteArray out) {
    if (!handle) return OPUS_INVALID_STATE;
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *buf = (*env)->GetByteArrayElements(env, out, NULL);
    int n = opus_encode((OpusEncoder *) (intptr_t) handle, in, size, (unsigned char *) buf,
            (*env)->GetArrayLength(env, out));
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, buf, 0);
    return n;
}

JNIEXPORT void JNICALL Java_com_pritezo_opus_tool_OpusUtils_destroyEncoder(JNIEnv *env, jobject self, jlong handle) {
    if (handle) opus_encoder_destroy((OpusEncoder *) (intptr_t) handle);
}

JNIEXPORT jlong JNICALL Java_com_pritezo_opus_tool_OpusUtils_createDecoder(JNIEnv *env, jobject self,
        jint rate, jint channels) {
    int err;
    OpusDecoder *dec = opus_decoder_create(rate, channels, &err);
    if (err != OPUS_OK) return 0;
    Decoder *d = malloc(sizeof(Decoder));
    d->dec = dec;
    d->channels = channels;
    return (jlong) (intptr_t) d;
}

/* Decodes one packet into pcm (its length bounds the frame); samples a channel, or a negative opus error. */
JNIEXPORT jint JNICALL Java_com_pritezo_opus_tool_OpusUtils_decode(JNIEnv *env, jobject self,
        jlong handle, jbyteArray packet, jshortArray pcm) {
    if (!handle || handle == -1) return OPUS_INVALID_STATE;
    Decoder *d = (Decoder *) (intptr_t) handle;
    jbyte *in = (*env)->GetByteArrayElements(env, packet, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, pcm, NULL);
    int n = opus_decode(d->dec, (const unsigned char *) in, (*env)->GetArrayLength(env, packet), out,
            (*env)->GetArrayLength(env, pcm) / d->channels, 0);
    (*env)->ReleaseByteArrayElements(env, packet, in, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, pcm, out, 0);
    return n;
}

JNIEXPORT void JNICALL Java_com_pritezo_opus_tool_OpusUtils_destroyDecoder(JNIEnv *env, jobject self, jlong handle) {
    if (!handle || handle == -1) return;
    Decoder *d = (Decoder *) (intptr_t) handle;
    opus_decoder_destroy(d->dec);
    free(d);
}
