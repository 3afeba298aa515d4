/*
 * Stand-in for the native library "host" (AESUtils): it keeps the AES key (32 bytes) and IV
 * (16 bytes) that the app encrypts its stored secrets with. They are derived from the string
 * handed to initAlgorithm (the package signature), so one installation always gets the same ones.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

static uint8_t key[32];
static uint8_t iv[16];
static int ready;

/* FNV-1a over the text, from a seed; used to fill the key and IV 8 bytes at a time. */
static uint64_t fnv(const char *text, uint64_t seed)
{
    uint64_t h = 0xcbf29ce484222325ULL ^ seed;
    for (const unsigned char *p = (const unsigned char *) text; *p; p++) {
        h ^= *p;
        h *= 0x100000001b3ULL;
    }
    return h;
}

static void derive(const char *text)
{
    uint8_t all[48];
    for (int i = 0; i < 6; i++) {
        uint64_t h = fnv(text, (uint64_t) (i + 1) * 0x9e3779b97f4a7c15ULL);
        memcpy(all + 8 * i, &h, 8);
    }
    memcpy(key, all, 32);
    memcpy(iv, all + 32, 16);
    ready = 1;
}

JNIEXPORT jboolean JNICALL Java_com_branovik_hearbysee_util_AESUtils_initAlgorithm(JNIEnv *env, jclass cls, jobject context, jstring path)
{
    if (path == NULL) {
        return JNI_FALSE;
    }
    const char *text = (*env)->GetStringUTFChars(env, path, NULL);
    derive(text);
    (*env)->ReleaseStringUTFChars(env, path, text);
    return JNI_TRUE;
}

static jbyteArray bytes(JNIEnv *env, const uint8_t *data, int length)
{
    if (!ready) {
        return NULL;
    }
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) data);
    return array;
}

JNIEXPORT jbyteArray JNICALL Java_com_branovik_hearbysee_util_AESUtils_nativeGetKey(JNIEnv *env, jclass cls)
{
    return bytes(env, key, sizeof key);
}

JNIEXPORT jbyteArray JNICALL Java_com_branovik_hearbysee_util_AESUtils_nativeGetIV(JNIEnv *env, jclass cls)
{
    return bytes(env, iv, sizeof iv);
}
