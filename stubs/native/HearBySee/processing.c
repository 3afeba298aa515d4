/*
 * Stand-in for the native library "HearBySee", part 2 of 3: AudioProcessing. Frames of 10 ms pass
 * through (the first output channels of each input frame are kept); it reports the level of the
 * audio (0 loudest to 127 quietest, in dB below full scale) and whether it holds speech.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <stdint.h>

typedef struct {
    int rate, in_ch, out_ch;
    int rms;
} processor;

JNIEXPORT jlong JNICALL Java_com_melsalio_hearbysee_AudioProcessing_nativeInit(JNIEnv *env, jobject self, jint rate, jint in_ch, jint out_ch,
        jboolean normalizer_up, jboolean high_pass, jboolean pre_emphasis, jboolean cache, jint mode, jboolean vad, jint vad_level,
        jint vad_hangover, jboolean aux_ns, jboolean ns, jfloat gain1, jfloat gain2)
{
    if (rate <= 0 || in_ch <= 0 || out_ch <= 0) {
        return 0;
    }
    processor *p = calloc(1, sizeof *p);
    p->rate = rate;
    p->in_ch = in_ch;
    p->out_ch = out_ch;
    p->rms = 127;
    return (jlong) (intptr_t) p;
}

JNIEXPORT jint JNICALL Java_com_melsalio_hearbysee_AudioProcessing_nativeProcess(JNIEnv *env, jobject self, jlong handle, jbyteArray in,
        jint offset, jint size, jobject out, jintArray vad)
{
    processor *p = (processor *) (intptr_t) handle;
    int frame_samples = p->rate / 100;
    int frames = size / (frame_samples * p->in_ch * 2);
    int16_t *dst = (*env)->GetDirectBufferAddress(env, out);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, out);
    if (frames * frame_samples * p->out_ch * 2 > capacity) {
        frames = (int) (capacity / (frame_samples * p->out_ch * 2));
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, in, NULL);
    const int16_t *src = (const int16_t *) (bytes + offset);
    double sum = 0;
    long count = (long) frames * frame_samples;
    for (long i = 0; i < count; i++) {
        for (int c = 0; c < p->out_ch; c++) {
            dst[i * p->out_ch + c] = c < p->in_ch ? src[i * p->in_ch + c] : 0;
        }
        sum += (double) src[i * p->in_ch] * src[i * p->in_ch];
    }
    (*env)->ReleaseByteArrayElements(env, in, bytes, JNI_ABORT);
    if (count > 0) {
        double rms = sqrt(sum / count);
        int db = rms < 1 ? 127 : (int) lround(-20 * log10(rms / 32768.0));
        p->rms = db < 0 ? 0 : db > 127 ? 127 : db;
    }
    jint result[2] = { p->rms, p->rms < 40 };
    (*env)->SetIntArrayRegion(env, vad, 0, 2, result);
    return frames;
}

JNIEXPORT jint JNICALL Java_com_melsalio_hearbysee_AudioProcessing_nativeGetRMS(JNIEnv *env, jobject self, jlong handle)
{
    return ((processor *) (intptr_t) handle)->rms;
}

JNIEXPORT void JNICALL Java_com_melsalio_hearbysee_AudioProcessing_nativeRelease(JNIEnv *env, jobject self, jlong handle)
{
    free((processor *) (intptr_t) handle);
}
