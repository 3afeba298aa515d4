/*
 * Stand-in for the native library "HearBySee", part 1 of 3: AudioResample. 16-bit little-endian
 * interleaved PCM, converted between rates by linear interpolation; a stream keeps its position
 * and last input frame across calls. Counts are in frames (one sample per channel).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

typedef struct {
    int in_rate, out_rate, channels;
    double pos;          /* position of the next output in the current input block */
    int16_t *prev;       /* the previous block's last frame: input position -1 */
} resampler;

static resampler *resampler_new(int in_rate, int out_rate, int channels)
{
    resampler *r = calloc(1, sizeof *r);
    r->in_rate = in_rate;
    r->out_rate = out_rate;
    r->channels = channels;
    r->prev = calloc(channels, sizeof(int16_t));
    return r;
}

static void resampler_free(resampler *r)
{
    free(r->prev);
    free(r);
}

static int run(resampler *r, const int16_t *in, int in_frames, int16_t *out, int cap)
{
    double step = (double) r->in_rate / r->out_rate;
    int n = 0, ch = r->channels;
    if (in_frames <= 0) {
        return 0;
    }
    while (n < cap) {
        int i0 = (int) (r->pos < 0 ? -1 : r->pos);
        if (i0 + 1 >= in_frames) {
            break;
        }
        double f = r->pos - i0;
        for (int c = 0; c < ch; c++) {
            int s0 = i0 < 0 ? r->prev[c] : in[i0 * ch + c];
            int s1 = in[(i0 + 1) * ch + c];
            out[n * ch + c] = (int16_t) (s0 + (s1 - s0) * f);
        }
        n++;
        r->pos += step;
    }
    r->pos -= in_frames;
    memcpy(r->prev, in + (in_frames - 1) * ch, ch * sizeof(int16_t));
    return n;
}

JNIEXPORT jlong JNICALL Java_com_melsalio_hearbysee_AudioResample_nativeInit(JNIEnv *env, jobject self, jint in_rate, jint out_rate, jint channels)
{
    if (in_rate <= 0 || out_rate <= 0 || channels <= 0) {
        return 0;
    }
    return (jlong) (intptr_t) resampler_new(in_rate, out_rate, channels);
}

JNIEXPORT void JNICALL Java_com_melsalio_hearbysee_AudioResample_nativeRelease(JNIEnv *env, jobject self, jlong handle)
{
    resampler_free((resampler *) (intptr_t) handle);
}

static jint process(JNIEnv *env, resampler *r, jbyteArray in, jint in_frames, jbyteArray out, jint cap)
{
    if (in == NULL || out == NULL) {
        return 0;   /* flush: linear interpolation holds nothing back */
    }
    int ch = r->channels;
    in_frames = in_frames < (*env)->GetArrayLength(env, in) / (2 * ch) ? in_frames : (*env)->GetArrayLength(env, in) / (2 * ch);
    cap = cap < (*env)->GetArrayLength(env, out) / (2 * ch) ? cap : (*env)->GetArrayLength(env, out) / (2 * ch);
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    int n = run(r, (const int16_t *) src, in_frames, (int16_t *) dst, cap);
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    return n;
}

JNIEXPORT jint JNICALL Java_com_melsalio_hearbysee_AudioResample_nativeProcess(JNIEnv *env, jobject self, jlong handle, jbyteArray in, jint in_frames, jbyteArray out, jint cap)
{
    return process(env, (resampler *) (intptr_t) handle, in, in_frames, out, cap);
}

JNIEXPORT jint JNICALL Java_com_melsalio_hearbysee_AudioResample_nativeOneshot(JNIEnv *env, jclass cls, jint in_rate, jint out_rate, jint channels, jbyteArray in, jint in_frames, jbyteArray out, jint cap)
{
    if (in_rate <= 0 || out_rate <= 0 || channels <= 0) {
        return -1;
    }
    resampler *r = resampler_new(in_rate, out_rate, channels);
    jint n = process(env, r, in, in_frames, out, cap);
    resampler_free(r);
    return n;
}
