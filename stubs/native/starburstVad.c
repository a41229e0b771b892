/*
 * Stand-in for the native library libstarburst_vad that StarburstVad.java loads (the vendor's VAD
 * can't be had). An energy VAD over 30 ms frames of 16 kHz PCM16, with the Config's values in
 * their order: silenceThreshold, energyThreshold, minSpeechMs, silenceDetectMs, resetSilenceMs,
 * endSilenceMs, longSpeechEndSilenceMs.
 * A frame is voiced when its mean square exceeds energyThreshold and its peak exceeds
 * silenceThreshold. Voiced frames for minSpeechMs start speech (SPEECH on each frame of it; a
 * silent frame inside it also sets the trailing-silence bit 4); silence for endSilenceMs ends it
 * (END once). Before speech, silence for silenceDetectMs forgets the voiced frames counted so far.
 * resetSilenceMs and longSpeechEndSilenceMs are kept but not used.
 * Built by the pom (antrun, gcc) into target/native; the tests load it from there.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define FRAME_MS 30

typedef struct {
    jint cfg[7];
    int voicedMs;
    int silentMs;
    int inSpeech;
} Vad;

JNIEXPORT jlong JNICALL
Java_com_bytedance_starburst_vad_StarburstVad_nativeCreate(JNIEnv *env, jclass cls, jintArray config) {
    (void) cls;
    Vad *vad = calloc(1, sizeof(Vad));
    if (vad == NULL) {
        return 0;
    }
    (*env)->GetIntArrayRegion(env, config, 0, 7, vad->cfg);
    return (jlong) (intptr_t) vad;
}

JNIEXPORT jint JNICALL
Java_com_bytedance_starburst_vad_StarburstVad_nativeProcess(JNIEnv *env, jclass cls, jlong handle,
                                                            jshortArray frame) {
    (void) cls;
    Vad *vad = (Vad *) (intptr_t) handle;
    jsize n = (*env)->GetArrayLength(env, frame);
    jshort *s = (*env)->GetShortArrayElements(env, frame, NULL);
    if (s == NULL) {
        return 0;
    }
    double sum = 0;
    int peak = 0;
    for (jsize i = 0; i < n; i++) {
        int v = abs((int) s[i]);
        sum += (double) v * v;
        if (v > peak) {
            peak = v;
        }
    }
    (*env)->ReleaseShortArrayElements(env, frame, s, JNI_ABORT);
    int voiced = n > 0 && sum / n > vad->cfg[1] && peak > vad->cfg[0];
    if (!vad->inSpeech) {
        if (voiced) {
            vad->voicedMs += FRAME_MS;
            vad->silentMs = 0;
        } else if ((vad->silentMs += FRAME_MS) >= vad->cfg[3]) {
            vad->voicedMs = 0;
        }
        if (vad->voicedMs < vad->cfg[2]) {
            return 0;
        }
        vad->inSpeech = 1;
        vad->silentMs = 0;
        return 1;
    }
    if (voiced) {
        vad->silentMs = 0;
        return 1;
    }
    vad->silentMs += FRAME_MS;
    if (vad->silentMs < vad->cfg[5]) {
        return 1 | 4;
    }
    vad->inSpeech = 0;
    vad->voicedMs = 0;
    vad->silentMs = 0;
    return 2 | 4;
}

JNIEXPORT void JNICALL
Java_com_bytedance_starburst_vad_StarburstVad_nativeReset(JNIEnv *env, jclass cls, jlong handle) {
    (void) env;
    (void) cls;
    Vad *vad = (Vad *) (intptr_t) handle;
    vad->voicedMs = 0;
    vad->silentMs = 0;
    vad->inSpeech = 0;
}

JNIEXPORT void JNICALL
Java_com_bytedance_starburst_vad_StarburstVad_nativeClose(JNIEnv *env, jclass cls, jlong handle) {
    (void) env;
    (void) cls;
    free((Vad *) (intptr_t) handle);
}
