/*
 * Stand-in for the native library "HearBySee", part 3 of 3: FlacDecoder and FlacEncoder, handed
 * on to Debian's libFLAC. The decoder takes a FLAC stream in pieces as they arrive: a frame cut
 * short is decoded again from its start once the rest has come. Decoded and encoded data go back
 * through the classes' static onDecodeData / onEncodeData.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <FLAC/stream_decoder.h>
#include <FLAC/stream_encoder.h>

typedef struct {
    FLAC__StreamDecoder *decoder;
    JNIEnv *env;
    jclass cls;
    jobject listener;
    jobject out;
    uint8_t *data;
    size_t length, pos, capacity;
    FLAC__uint64 base;      /* stream offset of data[0] */
    FLAC__uint64 mark;      /* stream offset where the next frame starts */
    int starved, stream_info;
} decoder;

static void deliver(JNIEnv *env, jclass cls, const char *method, jobject listener, jobject buffer, jint bytes)
{
    jclass buffer_class = (*env)->FindClass(env, "java/nio/Buffer");
    (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, buffer_class, "clear", "()Ljava/nio/Buffer;"));
    (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, buffer_class, "limit", "(I)Ljava/nio/Buffer;"), bytes);
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, method, "(Ljava/lang/Object;Ljava/nio/ByteBuffer;)V"), listener, buffer);
}

static FLAC__StreamDecoderReadStatus on_read(const FLAC__StreamDecoder *dec, FLAC__byte buffer[], size_t *bytes, void *user)
{
    decoder *d = user;
    size_t available = d->length - d->pos;
    if (available == 0) {
        d->starved = 1;
        *bytes = 0;
        return FLAC__STREAM_DECODER_READ_STATUS_ABORT;
    }
    size_t n = *bytes < available ? *bytes : available;
    memcpy(buffer, d->data + d->pos, n);
    d->pos += n;
    *bytes = n;
    return FLAC__STREAM_DECODER_READ_STATUS_CONTINUE;
}

static FLAC__StreamDecoderTellStatus on_tell(const FLAC__StreamDecoder *dec, FLAC__uint64 *offset, void *user)
{
    decoder *d = user;
    *offset = d->base + d->pos;
    return FLAC__STREAM_DECODER_TELL_STATUS_OK;
}

static FLAC__StreamDecoderWriteStatus on_write(const FLAC__StreamDecoder *dec, const FLAC__Frame *frame, const FLAC__int32 *const samples[], void *user)
{
    decoder *d = user;
    JNIEnv *env = d->env;
    int16_t *out = (*env)->GetDirectBufferAddress(env, d->out);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, d->out) / 2;
    unsigned channels = frame->header.channels, shift = frame->header.bits_per_sample > 16 ? frame->header.bits_per_sample - 16 : 0;
    jlong n = 0;
    for (unsigned i = 0; i < frame->header.blocksize && n + channels <= capacity; i++) {
        for (unsigned c = 0; c < channels; c++) {
            FLAC__int32 s = samples[c][i];
            out[n++] = (int16_t) (frame->header.bits_per_sample < 16 ? s << (16 - frame->header.bits_per_sample) : s >> shift);
        }
    }
    deliver(env, d->cls, "onDecodeData", d->listener, d->out, (jint) (n * 2));
    return FLAC__STREAM_DECODER_WRITE_STATUS_CONTINUE;
}

static void on_error(const FLAC__StreamDecoder *dec, FLAC__StreamDecoderErrorStatus status, void *user)
{
}

JNIEXPORT jlong JNICALL Java_com_melsalio_hearbysee_FlacDecoder_nativeInit(JNIEnv *env, jobject self, jobject in, jobject out, jobject listener)
{
    decoder *d = calloc(1, sizeof *d);
    d->decoder = FLAC__stream_decoder_new();
    d->cls = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, self));
    d->listener = (*env)->NewGlobalRef(env, listener);
    d->out = (*env)->NewGlobalRef(env, out);
    if (d->decoder == NULL || FLAC__stream_decoder_init_stream(d->decoder, on_read, NULL, on_tell, NULL, NULL, on_write, NULL, on_error, d)
            != FLAC__STREAM_DECODER_INIT_STATUS_OK) {
        return 0;
    }
    return (jlong) (intptr_t) d;
}

JNIEXPORT jboolean JNICALL Java_com_melsalio_hearbysee_FlacDecoder_nativeProcess(JNIEnv *env, jobject self, jlong handle, jbyteArray data, jint offset, jint size)
{
    decoder *d = (decoder *) (intptr_t) handle;
    d->env = env;
    if (d->length + size > d->capacity) {
        d->capacity = (d->length + size) * 2;
        d->data = realloc(d->data, d->capacity);
    }
    (*env)->GetByteArrayRegion(env, data, offset, size, (jbyte *) d->data + d->length);
    d->length += size;
    while (d->pos < d->length) {
        d->starved = 0;
        FLAC__bool ok = FLAC__stream_decoder_process_single(d->decoder);
        if (d->starved) {
            /* the data ran out inside a block: take it again from its start next time */
            if (d->stream_info) {
                FLAC__stream_decoder_flush(d->decoder);
                d->pos = (size_t) (d->mark - d->base);
            } else {
                FLAC__stream_decoder_reset(d->decoder);
                d->pos = 0;
            }
            return JNI_TRUE;
        }
        if (!ok || FLAC__stream_decoder_get_state(d->decoder) == FLAC__STREAM_DECODER_END_OF_STREAM) {
            return ok;
        }
        if (FLAC__stream_decoder_get_state(d->decoder) >= FLAC__STREAM_DECODER_SEARCH_FOR_FRAME_SYNC) {
            d->stream_info = 1;
            FLAC__stream_decoder_get_decode_position(d->decoder, &d->mark);
            size_t done = (size_t) (d->mark - d->base);
            memmove(d->data, d->data + done, d->length - done);
            d->length -= done;
            d->pos -= done;
            d->base = d->mark;
        }
    }
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_melsalio_hearbysee_FlacDecoder_nativeGetState(JNIEnv *env, jobject self, jlong handle)
{
    return FLAC__stream_decoder_get_state(((decoder *) (intptr_t) handle)->decoder);
}

JNIEXPORT void JNICALL Java_com_melsalio_hearbysee_FlacDecoder_nativeRelease(JNIEnv *env, jobject self, jlong handle)
{
    decoder *d = (decoder *) (intptr_t) handle;
    FLAC__stream_decoder_delete(d->decoder);
    (*env)->DeleteGlobalRef(env, d->cls);
    (*env)->DeleteGlobalRef(env, d->listener);
    (*env)->DeleteGlobalRef(env, d->out);
    free(d->data);
    free(d);
}

typedef struct {
    FLAC__StreamEncoder *encoder;
    JNIEnv *env;
    jclass cls;
    jobject listener;
} encoder;

static FLAC__StreamEncoderWriteStatus on_encoded(const FLAC__StreamEncoder *enc, const FLAC__byte buffer[], size_t bytes,
        uint32_t samples, uint32_t frame, void *user)
{
    encoder *e = user;
    JNIEnv *env = e->env;
    jobject out = (*env)->NewDirectByteBuffer(env, (void *) buffer, (jlong) bytes);
    deliver(env, e->cls, "onEncodeData", e->listener, out, (jint) bytes);
    (*env)->DeleteLocalRef(env, out);
    return FLAC__STREAM_ENCODER_WRITE_STATUS_OK;
}

JNIEXPORT jlong JNICALL Java_com_melsalio_hearbysee_FlacEncoder_nativeInit(JNIEnv *env, jobject self, jint rate, jint bits, jint channels, jint level, jobject listener)
{
    encoder *e = calloc(1, sizeof *e);
    e->env = env;
    e->encoder = FLAC__stream_encoder_new();
    e->cls = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, self));
    e->listener = (*env)->NewGlobalRef(env, listener);
    if (e->encoder == NULL) {
        return 0;
    }
    FLAC__stream_encoder_set_channels(e->encoder, channels);
    FLAC__stream_encoder_set_bits_per_sample(e->encoder, bits);
    FLAC__stream_encoder_set_sample_rate(e->encoder, rate);
    FLAC__stream_encoder_set_compression_level(e->encoder, level);
    if (FLAC__stream_encoder_init_stream(e->encoder, on_encoded, NULL, NULL, NULL, e) != FLAC__STREAM_ENCODER_INIT_STATUS_OK) {
        return 0;
    }
    return (jlong) (intptr_t) e;
}

JNIEXPORT jboolean JNICALL Java_com_melsalio_hearbysee_FlacEncoder_nativeProcess(JNIEnv *env, jobject self, jlong handle, jobject buffer, jint samples)
{
    encoder *e = (encoder *) (intptr_t) handle;
    e->env = env;
    return FLAC__stream_encoder_process_interleaved(e->encoder, (*env)->GetDirectBufferAddress(env, buffer), samples);
}

JNIEXPORT jint JNICALL Java_com_melsalio_hearbysee_FlacEncoder_nativeGetState(JNIEnv *env, jobject self, jlong handle)
{
    return FLAC__stream_encoder_get_state(((encoder *) (intptr_t) handle)->encoder);
}

JNIEXPORT void JNICALL Java_com_melsalio_hearbysee_FlacEncoder_nativeRelease(JNIEnv *env, jobject self, jlong handle)
{
    encoder *e = (encoder *) (intptr_t) handle;
    e->env = env;
    FLAC__stream_encoder_finish(e->encoder);
    FLAC__stream_encoder_delete(e->encoder);
    (*env)->DeleteGlobalRef(env, e->cls);
    (*env)->DeleteGlobalRef(env, e->listener);
    free(e);
}
