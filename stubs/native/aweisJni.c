/*
 * Stand-in for the native EIS library libaweis_jni that AwEisCommonJni, AwEisGyroJni and AwEisImgJni
 * load (the vendor's stabilisation can't be had). It does plain work only:
 * - AwEisCommonJni.nativeInit: nothing to set up (this stand-in keeps no cache).
 * - AwEisGyroJni: init checks that the output fits in the input and that the config, gyro and frame
 *   stamp files can be read (their content is not used) and gives a context; run writes the output
 *   frame as the centred crop of the input frame, no motion taken out and no scaling, each frame in
 *   the format asked for (0: planar Y, U, V; 2: semi-planar Y, then U and V interleaved), 0 when
 *   done, -1 for a frame or format it can't take; release frees the context.
 * - AwEisImgJni.nativeInit takes a licence file: a licence is not to be had, so it always refuses (0).
 * Built by the pom (antrun, gcc) into target/native; the tests load it from there.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int inW, inH, outW, outH;
} Eis;

static int readable(JNIEnv *env, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) {
        return 0;
    }
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) {
        return 0;
    }
    fclose(f);
    return 1;
}

JNIEXPORT void JNICALL
Java_com_pritezo_tool_aweis_AwEisCommonJni_nativeInit(JNIEnv *env, jclass cls, jstring cachePath) {
    (void) env;
    (void) cls;
    (void) cachePath;
}

JNIEXPORT jlong JNICALL
Java_com_pritezo_tool_aweis_AwEisGyroJni_nativeInit(JNIEnv *env, jclass cls, jint inW, jint inH, jint outW,
                                                     jint outH, jint scaleEnable, jint scaleW, jint scaleH,
                                                     jstring cfgPath, jstring gyroPath, jstring stampPath) {
    (void) cls;
    (void) scaleEnable;
    (void) scaleW;
    (void) scaleH;
    if (outW <= 0 || outH <= 0 || outW > inW || outH > inH || !readable(env, cfgPath) ||
        !readable(env, gyroPath) || !readable(env, stampPath)) {
        return 0;
    }
    Eis *eis = malloc(sizeof(Eis));
    if (eis == NULL) {
        return 0;
    }
    *eis = (Eis) {inW, inH, outW, outH};
    return (jlong) (intptr_t) eis;
}

/* The U (c 0) or V (c 1) sample at chroma position (x, y) of a w x h frame in the format. */
static uint8_t *chroma(uint8_t *frame, int format, int w, int h, int c, int x, int y) {
    uint8_t *plane = frame + w * h;
    return format == 2 ? plane + y * w + x * 2 + c : plane + c * (w / 2) * (h / 2) + y * (w / 2) + x;
}

JNIEXPORT jint JNICALL
Java_com_pritezo_tool_aweis_AwEisGyroJni_nativeRun(JNIEnv *env, jclass cls, jlong context, jbyteArray input,
                                                    jint inFormat, jbyteArray output, jint outFormat) {
    (void) cls;
    Eis *e = (Eis *) (intptr_t) context;
    if (e == NULL || (inFormat != 0 && inFormat != 2) || (outFormat != 0 && outFormat != 2) ||
        (*env)->GetArrayLength(env, input) < e->inW * e->inH * 3 / 2 ||
        (*env)->GetArrayLength(env, output) < e->outW * e->outH * 3 / 2) {
        return -1;
    }
    uint8_t *in = (uint8_t *) (*env)->GetByteArrayElements(env, input, NULL);
    if (in == NULL) {
        return -1;
    }
    uint8_t *out = (uint8_t *) (*env)->GetByteArrayElements(env, output, NULL);
    if (out == NULL) {
        (*env)->ReleaseByteArrayElements(env, input, (jbyte *) in, JNI_ABORT);
        return -1;
    }
    int x0 = ((e->inW - e->outW) / 2) & ~1;
    int y0 = ((e->inH - e->outH) / 2) & ~1;
    for (int y = 0; y < e->outH; y++) {
        memcpy(out + y * e->outW, in + (y0 + y) * e->inW + x0, e->outW);
    }
    for (int y = 0; y < e->outH / 2; y++) {
        for (int x = 0; x < e->outW / 2; x++) {
            for (int c = 0; c < 2; c++) {
                *chroma(out, outFormat, e->outW, e->outH, c, x, y) =
                    *chroma(in, inFormat, e->inW, e->inH, c, x0 / 2 + x, y0 / 2 + y);
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, input, (jbyte *) in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, (jbyte *) out, 0);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_pritezo_tool_aweis_AwEisGyroJni_nativeRelease(JNIEnv *env, jclass cls, jlong context) {
    (void) env;
    (void) cls;
    free((Eis *) (intptr_t) context);
    return 0;
}

JNIEXPORT jlong JNICALL
Java_com_pritezo_tool_aweis_AwEisImgJni_nativeInit(JNIEnv *env, jclass cls, jint radius, jdouble trimRatio,
                                                    jint inW, jint inH, jint scaleEnable, jint scaleW,
                                                    jint scaleH, jstring licensePath) {
    (void) env;
    (void) cls;
    (void) radius;
    (void) trimRatio;
    (void) inW;
    (void) inH;
    (void) scaleEnable;
    (void) scaleW;
    (void) scaleH;
    (void) licensePath;
    return 0;
}
