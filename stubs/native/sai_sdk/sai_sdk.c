/*
 * Stand-in for the mic-array SDK's native library "sai_sdk" (SWIG bindings of saicommnJNI), a
 * device SDK that can't be had here. The calls answer as the Java side expects; the device part is
 * plain: driver data fed to it is 16 kHz 16-bit mono audio, and it listens by energy. A first
 * sound (the wake word) wakes it: get_wakeup_status on the director. The next sound is the
 * speaker's turn: VAD begin when it starts, VAD end after a pause, then its recognition result
 * (get_net_event), a text computed from the utterance (its length and loudness), as the speech
 * stand-ins make it. The wake word's frames go out as wake-up audio (get_ivw_data), the speaker's
 * as recognition audio (get_asr_data); once the VoIP flag is set, every 20 ms frame fed goes out
 * as processed audio (get_voip_data). Initializing with no config path is refused (error 100,
 * illegal config path), as is starting before init.
 * The natives are registered when saicommnJNI calls swig_module_init.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FRAME_SAMPLES 320      /* 20 ms */
#define LOUD_RMS 500.0
#define PAUSE_FRAMES 30        /* 600 ms */
#define NET_EVENT_ASR 0
#define NET_EVENT_VAD 3
#define VAD_BEGIN 1
#define VAD_END 2

static jclass jni;
static jmethodID on_wakeup, on_net_event, on_energy, on_ivw_data, on_asr_data, on_voip_data;

typedef struct {
    jobject self;   /* the Java director, weak */
} director;

typedef struct {
    director *messages;
    int initialized, started, awake, in_sound, quiet, dialogs, loud, length, utterances, voip;
    double energy;
    float led_angle;
    int16_t frame[FRAME_SAMPLES];
    int filled;
    char dialog[32];
} sai;

#define P(x) ((void *) (intptr_t) (x))

static jlong new_director(JNIEnv *env, jclass cls) { return (jlong) (intptr_t) calloc(1, sizeof(director)); }

static void connect_director(JNIEnv *env, jclass cls, jobject obj, jlong ptr, jboolean own, jboolean weak)
{
    ((director *) P(ptr))->self = (*env)->NewWeakGlobalRef(env, obj);
}

static jlong new_wrap(JNIEnv *env, jclass cls) { return (jlong) (intptr_t) calloc(1, sizeof(sai)); }
static void delete_wrap(JNIEnv *env, jclass cls, jlong ptr) { free(P(ptr)); }

static jint init_system(JNIEnv *env, jclass cls, jlong ptr, jobject obj, jstring sn, jdouble threshold, jstring config, jlong msg, jobject msg_obj)
{
    sai *s = P(ptr);
    if (config == NULL || (*env)->GetStringUTFLength(env, config) == 0) {
        return 100;
    }
    s->messages = P(msg);
    s->initialized = 1;
    return 0;
}

static jint init_system_debug(JNIEnv *env, jclass cls, jlong ptr, jobject obj, jstring sn, jdouble threshold, jstring config, jlong msg, jobject msg_obj, jboolean debug)
{
    return init_system(env, cls, ptr, obj, sn, threshold, config, msg, msg_obj);
}

static jint start_service(JNIEnv *env, jclass cls, jlong ptr)
{
    sai *s = P(ptr);
    if (!s->initialized) return 107;
    s->started = 1;
    return 0;
}

static jint stop_service(JNIEnv *env, jclass cls, jlong ptr) { ((sai *) P(ptr))->started = 0; return 0; }
static void terminate_system(JNIEnv *env, jclass cls, jlong ptr) { sai *s = P(ptr); s->started = s->initialized = 0; }
static void set_unwakeup(JNIEnv *env, jclass cls, jlong ptr) { ((sai *) P(ptr))->awake = 0; }
static jint set_led_angle(JNIEnv *env, jclass cls, jlong ptr, jobject obj, jfloat angle) { ((sai *) P(ptr))->led_angle = angle; return 0; }
static jfloat get_mica_angle(JNIEnv *env, jclass cls, jlong ptr) { return ((sai *) P(ptr))->led_angle; }
static jstring get_version(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "sai_sdk stand-in 1.0"); }
static jstring get_client_id(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "stand-in"); }
static jstring empty_string(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, ""); }
static void set_voip_flag(JNIEnv *env, jclass cls, jlong ptr, jobject obj, jint flag) { ((sai *) P(ptr))->voip = flag; }
static void nothing(JNIEnv *env, jclass cls) { }
static jint zero(JNIEnv *env, jclass cls) { return 0; }
static jlong zero_long(JNIEnv *env, jclass cls) { return 0; }
static jfloat zero_float(JNIEnv *env, jclass cls) { return 0; }

static void energy_frame(JNIEnv *env, sai *s)
{
    jobject self = s->messages ? (*env)->NewLocalRef(env, s->messages->self) : NULL;
    double sum = 0;
    for (int i = 0; i < FRAME_SAMPLES; i++) sum += (double) s->frame[i] * s->frame[i];
    double rms = sqrt(sum / FRAME_SAMPLES);
    int loud = rms > LOUD_RMS;
    if (self == NULL) return;
    jbyteArray pcm = (*env)->NewByteArray(env, sizeof s->frame);
    (*env)->SetByteArrayRegion(env, pcm, 0, sizeof s->frame, (const jbyte *) s->frame);
    if (s->voip) (*env)->CallStaticVoidMethod(env, jni, on_voip_data, self, pcm);
    if (loud && !s->in_sound) {
        s->in_sound = 1;
        s->loud = 0;
        s->length = 0;
        s->energy = 0;
        if (s->awake) {
            jstring id = (*env)->NewStringUTF(env, s->dialog), none = (*env)->NewStringUTF(env, "");
            (*env)->CallStaticVoidMethod(env, jni, on_net_event, self, id, NET_EVENT_VAD, VAD_BEGIN, none);
        }
    }
    if (s->in_sound) {
        (*env)->CallStaticVoidMethod(env, jni, s->awake ? on_asr_data : on_ivw_data, self, pcm);
        s->quiet = loud ? 0 : s->quiet + 1;
        s->loud += loud;
        s->length++;
        s->energy += loud ? rms * rms : 0;
        if (s->quiet >= PAUSE_FRAMES) {
            s->in_sound = 0;
            (*env)->CallStaticVoidMethod(env, jni, on_energy, self, (jfloat) rms);
            if (!s->awake) {
                snprintf(s->dialog, sizeof s->dialog, "dialog-%d", ++s->dialogs);
                s->awake = 1;
                jstring id = (*env)->NewStringUTF(env, s->dialog), word = (*env)->NewStringUTF(env, "wake word");
                (*env)->CallStaticIntMethod(env, jni, on_wakeup, self, id, word, (jfloat) 1.0, (jint) (s->loud * 20), s->led_angle, JNI_TRUE);
            } else {
                jstring id = (*env)->NewStringUTF(env, s->dialog), none = (*env)->NewStringUTF(env, "");
                (*env)->CallStaticVoidMethod(env, jni, on_net_event, self, id, NET_EVENT_VAD, VAD_END, none);
                char text[64];
                double db = 20 * log10(sqrt(s->energy / (s->loud > 0 ? s->loud : 1)) / 32768.0);
                snprintf(text, sizeof text, "utterance %d: %.1f s at %ld dBFS", ++s->utterances,
                        (s->length - s->quiet) * 0.02, lround(db));
                (*env)->CallStaticVoidMethod(env, jni, on_net_event, self, id, NET_EVENT_ASR, 0, (*env)->NewStringUTF(env, text));
                s->awake = 0;
            }
        }
    }
    (*env)->DeleteLocalRef(env, pcm);
    (*env)->DeleteLocalRef(env, self);
}

static void feed_driver_data(JNIEnv *env, jclass cls, jlong ptr, jobject obj, jbyteArray data)
{
    sai *s = P(ptr);
    if (!s->started || data == NULL) return;
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    for (jsize i = 0; i + 1 < length; i += 2) {
        s->frame[s->filled++] = (int16_t) ((bytes[i] & 0xff) | (bytes[i + 1] << 8));
        if (s->filled == FRAME_SAMPLES) {
            energy_frame(env, s);
            s->filled = 0;
            if ((*env)->ExceptionCheck(env)) break;
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

#define W "Lorg/sytario/commnpkg/saiAPI_wrap;"
#define D "Lorg/sytario/commnpkg/DirectorBaseMsg;"
#define S "Ljava/lang/String;"
#define N(name, sig, fn) { (char *) name, (char *) sig, (void *) fn }

static JNINativeMethod methods[] = {
    N("DirectorBaseMsg_director_connect", "(" D "JZZ)V", connect_director),
    N("new_DirectorBaseMsg", "()J", new_director),
    N("DirectorBaseMsg_get_ivw_data", "(J" D "[B)V", nothing),
    N("DirectorBaseMsg_get_ivw_dataSwigExplicitDirectorBaseMsg", "(J" D "[B)V", nothing),
    N("DirectorBaseMsg_get_asr_data", "(J" D "[B)V", nothing),
    N("DirectorBaseMsg_get_asr_dataSwigExplicitDirectorBaseMsg", "(J" D "[B)V", nothing),
    N("DirectorBaseMsg_get_voip_data", "(J" D "[B)V", nothing),
    N("DirectorBaseMsg_get_voip_dataSwigExplicitDirectorBaseMsg", "(J" D "[B)V", nothing),
    N("DirectorBaseMsg_get_wakeup_status", "(J" D S S "FIFZ)I", zero),
    N("DirectorBaseMsg_get_wakeup_statusSwigExplicitDirectorBaseMsg", "(J" D S S "FIFZ)I", zero),
    N("DirectorBaseMsg_get_net_event", "(J" D S "II" S ")V", nothing),
    N("DirectorBaseMsg_get_net_eventSwigExplicitDirectorBaseMsg", "(J" D S "II" S ")V", nothing),
    N("DirectorBaseMsg_get_net_status", "(J" D "I" S ")V", nothing),
    N("DirectorBaseMsg_get_net_statusSwigExplicitDirectorBaseMsg", "(J" D "I" S ")V", nothing),
    N("DirectorBaseMsg_get_energy_value", "(J" D "F)V", nothing),
    N("DirectorBaseMsg_get_energy_valueSwigExplicitDirectorBaseMsg", "(J" D "F)V", nothing),
    N("DirectorBaseMsg_get_one_shot_flag", "(J" D "I)V", nothing),
    N("DirectorBaseMsg_get_one_shot_flagSwigExplicitDirectorBaseMsg", "(J" D "I)V", nothing),
    N("DirectorBaseMsg_get_beats", "(J" D S "J)V", nothing),
    N("DirectorBaseMsg_get_beatsSwigExplicitDirectorBaseMsg", "(J" D S "J)V", nothing),
    N("DirectorBaseMsg_provide_driver_data", "(J" D "[B)I", zero),
    N("DirectorBaseMsg_provide_driver_dataSwigExplicitDirectorBaseMsg", "(J" D "[B)I", zero),
    N("new_saiAPI_wrap", "()J", new_wrap),
    N("saiAPI_wrap_change_ownership", "(" W "JZ)V", nothing),
    N("saiAPI_wrap_director_connect", "(" W "JZZ)V", nothing),
    N("delete_saiAPI_wrap", "(J)V", delete_wrap),
    N("saiAPI_wrap_init_system__SWIG_0", "(J" W S "D" S "J" D "Z)I", init_system_debug),
    N("saiAPI_wrap_init_system__SWIG_1", "(J" W S "D" S "J" D ")I", init_system),
    N("saiAPI_wrap_root_system_signal__SWIG_0", "(J" W "I)I", zero),
    N("saiAPI_wrap_root_system_signal__SWIG_1", "(J" W ")I", zero),
    N("saiAPI_wrap_terminate_system", "(J" W ")V", terminate_system),
    N("saiAPI_wrap_get_version", "(J" W ")" S, get_version),
    N("saiAPI_wrap_set_opaque_data", "(J" W "[B)V", nothing),
    N("saiAPI_wrap_set_server_url_short", "(J" W S ")V", nothing),
    N("saiAPI_wrap_reconnet_server", "(J" W ")V", nothing),
    N("saiAPI_wrap_check_server_url_short", "(J" W "I)" S, empty_string),
    N("saiAPI_wrap_get_server_url_short_num", "(J" W ")I", zero),
    N("saiAPI_wrap_start_service", "(J" W ")I", start_service),
    N("saiAPI_wrap_stop_service", "(J" W ")I", stop_service),
    N("saiAPI_wrap_feed_driver_data", "(J" W "[B)V", feed_driver_data),
    N("saiAPI_wrap_set_led_mode", "(J" W "I)I", zero),
    N("saiAPI_wrap_set_led_lights", "(J" W "J)I", zero),
    N("saiAPI_wrap_set_led_angle", "(J" W "F)I", set_led_angle),
    N("saiAPI_wrap_set_led_listening", "(J" W "F)I", zero),
    N("saiAPI_wrap_set_led_volume", "(J" W "F)I", zero),
    N("saiAPI_wrap_set_led_color", "(J" W "JJ)I", zero),
    N("saiAPI_wrap_set_vp_threshold", "(J" W "F)I", zero),
    N("saiAPI_wrap_get_client_id", "(J" W ")" S, get_client_id),
    N("saiAPI_wrap_query_semantics", "(J" W S ")V", nothing),
    N("saiAPI_wrap_set_voice_print_path", "(J" W S S ")V", nothing),
    N("saiAPI_wrap_enable_local_vad", "(J" W "Z)V", nothing),
    N("saiAPI_wrap_enable_low_power_mode", "(J" W "I)V", nothing),
    N("saiAPI_wrap_add_registered_vp_data", "(J" W "[B)J", zero_long),
    N("saiAPI_wrap_set_voip_flag", "(J" W "I)V", set_voip_flag),
    N("saiAPI_wrap_set_voip_beam", "(J" W "I)V", nothing),
    N("saiAPI_wrap_set_talking_angle", "(J" W "F)V", nothing),
    N("saiAPI_wrap_enable_subwoofer_aec", "(J" W "F)V", nothing),
    N("saiAPI_wrap_on_result_received", "(J" W S S "[B)V", nothing),
    N("saiAPI_wrap_bind_gid2local_id", "(J" W S "J)I", zero),
    N("saiAPI_wrap_set_unwakeup_status", "(J" W ")V", set_unwakeup),
    N("saiAPI_wrap_set_wake_mode", "(J" W "I)V", nothing),
    N("saiAPI_wrap_attain_global_id", "(J" W "J)" S, empty_string),
    N("saiAPI_wrap_set_wake_status", "(J" W "Z)V", nothing),
    N("saiAPI_wrap_is_speaker_addable", "(J" W ")I", zero),
    N("saiAPI_wrap_get_current_wake_score", "(J" W ")F", zero_float),
    N("saiAPI_wrap_shut_wake_word", "(J" W "I)V", nothing),
    N("saiAPI_wrap_remove_voice_model", "(J" W "J)I", zero),
    N("saiAPI_wrap_remove_all_voice_models", "(J" W ")I", zero),
    N("saiAPI_wrap_get_env_energy", "(J" W ")F", zero_float),
    N("saiAPI_wrap_get_dir_energy", "(J" W ")F", zero_float),
    N("saiAPI_wrap_start_voice_print_verification", "(J" W ")V", nothing),
    N("saiAPI_wrap_stop_voice_print_verification", "(J" W ")V", nothing),
    N("saiAPI_wrap_send_local_event", "(J" W "IJ" S ")V", nothing),
    N("saiAPI_wrap_enable_wake_data", "(J" W "Z)V", nothing),
    N("saiAPI_wrap_get_registered_vp_data", "(J" W "J[B)J", zero_long),
    N("saiAPI_wrap_set_deep_mute_mode", "(J" W "I)V", nothing),
    N("saiAPI_wrap_attain_local_id", "(J" W S ")J", zero_long),
    N("saiAPI_wrap_set_mute_mode", "(J" W "I)V", nothing),
    N("saiAPI_wrap_get_vp_spknum", "(J" W ")I", zero),
    N("saiAPI_wrap_chekc_model_registered", "(J" W "J)I", zero),
    N("saiAPI_wrap_enable_voice_print_verification", "(J" W "I)V", nothing),
    N("saiAPI_wrap_start_voice_print_register", "(J" W ")I", zero),
    N("saiAPI_wrap_get_mica_angle", "(J" W ")F", get_mica_angle),
    N("saiAPI_wrap_get_wake_word_length", "(J" W ")J", zero_long),
};

JNIEXPORT void JNICALL Java_org_sytario_commnpkg_saicommnJNI_swig_1module_1init(JNIEnv *env, jclass cls)
{
    jni = (*env)->NewGlobalRef(env, cls);
    on_wakeup = (*env)->GetStaticMethodID(env, cls, "SwigDirector_DirectorBaseMsg_get_wakeup_status", "(" D S S "FIFZ)I");
    on_net_event = (*env)->GetStaticMethodID(env, cls, "SwigDirector_DirectorBaseMsg_get_net_event", "(" D S "II" S ")V");
    on_energy = (*env)->GetStaticMethodID(env, cls, "SwigDirector_DirectorBaseMsg_get_energy_value", "(" D "F)V");
    on_ivw_data = (*env)->GetStaticMethodID(env, cls, "SwigDirector_DirectorBaseMsg_get_ivw_data", "(" D "[B)V");
    on_asr_data = (*env)->GetStaticMethodID(env, cls, "SwigDirector_DirectorBaseMsg_get_asr_data", "(" D "[B)V");
    on_voip_data = (*env)->GetStaticMethodID(env, cls, "SwigDirector_DirectorBaseMsg_get_voip_data", "(" D "[B)V");
    (*env)->RegisterNatives(env, cls, methods, sizeof methods / sizeof methods[0]);
}
