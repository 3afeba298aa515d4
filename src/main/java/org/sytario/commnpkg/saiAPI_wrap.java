/*
 * Bridges Java to one native object: the public constructor creates the native instance and
 * registers this object as its director, and each operation method passes swigCPtr together with
 * this to a same-named static native method in saicommnJNI, returning that method's result
 * unchanged. The two fields are the shared state. Only the constructors, delete(),
 * swigDirectorDisconnect() and the two ownership methods write them, and finalize() writes them
 * through delete(). Wrapper-typed arguments cross as their native address, and DirectorBaseMsg
 * also crosses as its Java object. Callers are expected to call delete() once they are done.
 */
package org.sytario.commnpkg;

public class saiAPI_wrap {
    /**
     * Address of the native instance held as a long; 0 means no instance, which delete() sets
     * after release and getCPtr reports for a null wrapper.
     */
    private long swigCPtr;
    /**
     * True while this Java object is responsible for freeing the native instance; delete() frees
     * only when it is set.
     */
    protected boolean swigCMemOwn;
    
    /**
     * Creates a native instance that this object owns, then connects this Java object to it so
     * native code can call back into it; the connect call must come after this(...) because it
     * reads swigCPtr and swigCMemOwn, and the final true is passed as the weak_global argument.
     */
    public saiAPI_wrap() {
        this(saicommnJNI.new_saiAPI_wrap(), true);
        saicommnJNI.saiAPI_wrap_director_connect(this, this.swigCPtr, this.swigCMemOwn, true);
    }
    
    /**
     * Adopts an existing native address without connecting a director; cMemoryOwn decides whether
     * delete() will later free it.
     */
    protected saiAPI_wrap(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }
    
    /**
     * Lets other code pass a wrapper's native address into JNI calls; a null wrapper yields 0
     * instead of throwing.
     */
    protected static long getCPtr(saiAPI_wrap obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }
    
    /**
     * The caller's array goes to native code as is, and the long result is whatever the native
     * call returns.
     */
    public long add_registered_vp_data(byte[] byteArray) {
        return saicommnJNI.saiAPI_wrap_add_registered_vp_data(this.swigCPtr, this, byteArray);
    }

    public String attain_global_id(long id) {
        return saicommnJNI.saiAPI_wrap_attain_global_id(this.swigCPtr, this, id);
    }

    public long attain_local_id(String globalId) {
        return saicommnJNI.saiAPI_wrap_attain_local_id(this.swigCPtr, this, globalId);
    }

    public int bind_gid2local_id(String globalId, long localId) {
        return saicommnJNI.saiAPI_wrap_bind_gid2local_id(this.swigCPtr, this, globalId, localId);
    }

    public String check_server_url_short(int index) {
        return saicommnJNI.saiAPI_wrap_check_server_url_short(this.swigCPtr, this, index);
    }

    public int chekc_model_registered(long id) {
        return saicommnJNI.saiAPI_wrap_chekc_model_registered(this.swigCPtr, this, id);
    }

    /**
     * Synchronized so two concurrent calls, such as an explicit one and the one from finalize(),
     * cannot both free the instance. The flag is cleared before the native delete and swigCPtr is
     * zeroed even when nothing is owned. Example: on an owned object the first call frees and sets
     * swigCPtr to 0, and a second call sees 0 and does nothing.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                saicommnJNI.delete_saiAPI_wrap(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public void enable_local_vad(boolean enable) {
        saicommnJNI.saiAPI_wrap_enable_local_vad(this.swigCPtr, this, enable);
    }

    public void enable_low_power_mode(int mode) {
        saicommnJNI.saiAPI_wrap_enable_low_power_mode(this.swigCPtr, this, mode);
    }

    public void enable_subwoofer_aec(float value) {
        saicommnJNI.saiAPI_wrap_enable_subwoofer_aec(this.swigCPtr, this, value);
    }

    public void enable_voice_print_verification(int enable) {
        saicommnJNI.saiAPI_wrap_enable_voice_print_verification(this.swigCPtr, this, enable);
    }

    public void enable_wake_data(boolean enable) {
        saicommnJNI.saiAPI_wrap_enable_wake_data(this.swigCPtr, this, enable);
    }

    public void feed_driver_data(byte[] byteArray) {
        saicommnJNI.saiAPI_wrap_feed_driver_data(this.swigCPtr, this, byteArray);
    }

    /**
     * Runs when the garbage collector reclaims this object; if delete() already ran, swigCPtr is 0
     * and this does nothing.
     */
    @Override
    protected void finalize() {
        delete();
    }

    public String get_client_id() {
        return saicommnJNI.saiAPI_wrap_get_client_id(this.swigCPtr, this);
    }

    public float get_current_wake_score() {
        return saicommnJNI.saiAPI_wrap_get_current_wake_score(this.swigCPtr, this);
    }

    public float get_dir_energy() {
        return saicommnJNI.saiAPI_wrap_get_dir_energy(this.swigCPtr, this);
    }

    public float get_env_energy() {
        return saicommnJNI.saiAPI_wrap_get_env_energy(this.swigCPtr, this);
    }

    public float get_mica_angle() {
        return saicommnJNI.saiAPI_wrap_get_mica_angle(this.swigCPtr, this);
    }

    /**
     * Both the id and the caller's array are handed to native code, which produces the long
     * result.
     */
    public long get_registered_vp_data(long id, byte[] byteArray) {
        return saicommnJNI.saiAPI_wrap_get_registered_vp_data(this.swigCPtr, this, id, byteArray);
    }

    public int get_server_url_short_num() {
        return saicommnJNI.saiAPI_wrap_get_server_url_short_num(this.swigCPtr, this);
    }

    public String get_version() {
        return saicommnJNI.saiAPI_wrap_get_version(this.swigCPtr, this);
    }

    public int get_vp_spknum() {
        return saicommnJNI.saiAPI_wrap_get_vp_spknum(this.swigCPtr, this);
    }

    public long get_wake_word_length() {
        return saicommnJNI.saiAPI_wrap_get_wake_word_length(this.swigCPtr, this);
    }

    /**
     * Overload without a debug flag, routed to the native entry with one fewer argument; the
     * message goes across both as its native address and as the Java object.
     */
    public int init_system(String version, double number, String extra, DirectorBaseMsg message) {
        return saicommnJNI.saiAPI_wrap_init_system__SWIG_1(this.swigCPtr, this, version, number, extra, 
                DirectorBaseMsg.getCPtr(message), message);
    }

    /**
     * Same as the overload above, plus a trailing debug flag, routed to the __SWIG_0 native entry.
     */
    public int init_system(String version, double number, String extra, DirectorBaseMsg message, boolean debug) {
        return saicommnJNI.saiAPI_wrap_init_system__SWIG_0(this.swigCPtr, this, version, number, extra,
                DirectorBaseMsg.getCPtr(message), message, debug);
    }

    public int is_speaker_addable() {
        return saicommnJNI.saiAPI_wrap_is_speaker_addable(this.swigCPtr, this);
    }

    public void on_result_received(String result1, String result2, byte[] byteArray) {
        saicommnJNI.saiAPI_wrap_on_result_received(this.swigCPtr, this, result1, result2, byteArray);
    }

    public void query_semantics(String semantics) {
        saicommnJNI.saiAPI_wrap_query_semantics(this.swigCPtr, this, semantics);
    }

    public void reconnet_server() {
        saicommnJNI.saiAPI_wrap_reconnet_server(this.swigCPtr, this);
    }

    public int remove_all_voice_models() {
        return saicommnJNI.saiAPI_wrap_remove_all_voice_models(this.swigCPtr, this);
    }

    public int remove_voice_model(long id) {
        return saicommnJNI.saiAPI_wrap_remove_voice_model(this.swigCPtr, this, id);
    }

    /**
     * Overload with no signal argument, mapped to the __SWIG_1 native entry; the int-taking
     * overload below maps to __SWIG_0.
     */
    public int root_system_signal() {
        return saicommnJNI.saiAPI_wrap_root_system_signal__SWIG_1(this.swigCPtr, this);
    }

    public int root_system_signal(int signal) {
        return saicommnJNI.saiAPI_wrap_root_system_signal__SWIG_0(this.swigCPtr, this, signal);
    }

    /**
     * Only the address of id reaches native code, from SWIGTYPE_p_int64_t.getCPtr; unlike
     * DirectorBaseMsg in init_system, the Java object itself is not passed.
     */
    public void send_local_event(int event, SWIGTYPE_p_int64_t id, String string) {
        saicommnJNI.saiAPI_wrap_send_local_event(this.swigCPtr, this, event, SWIGTYPE_p_int64_t.getCPtr(id), string);
    }

    public void set_deep_mute_mode(int mode) {
        saicommnJNI.saiAPI_wrap_set_deep_mute_mode(this.swigCPtr, this, mode);
    }

    public int set_led_angle(float angle) {
        return saicommnJNI.saiAPI_wrap_set_led_angle(this.swigCPtr, this, angle);
    }

    public int set_led_color(long id, long color) {
        return saicommnJNI.saiAPI_wrap_set_led_color(this.swigCPtr, this, id, color);
    }

    public int set_led_lights(long lights) {
        return saicommnJNI.saiAPI_wrap_set_led_lights(this.swigCPtr, this, lights);
    }

    public int set_led_listening(float level) {
        return saicommnJNI.saiAPI_wrap_set_led_listening(this.swigCPtr, this, level);
    }

    public int set_led_mode(int mode) {
        return saicommnJNI.saiAPI_wrap_set_led_mode(this.swigCPtr, this, mode);
    }

    public int set_led_volume(float volume) {
        return saicommnJNI.saiAPI_wrap_set_led_volume(this.swigCPtr, this, volume);
    }

    public void set_mute_mode(int mode) {
        saicommnJNI.saiAPI_wrap_set_mute_mode(this.swigCPtr, this, mode);
    }

    public void set_opaque_data(byte[] byteArray) {
        saicommnJNI.saiAPI_wrap_set_opaque_data(this.swigCPtr, this, byteArray);
    }

    public void set_server_url_short(String string) {
        saicommnJNI.saiAPI_wrap_set_server_url_short(this.swigCPtr, this, string);
    }

    public void set_talking_angle(float angle) {
        saicommnJNI.saiAPI_wrap_set_talking_angle(this.swigCPtr, this, angle);
    }

    public void set_unwakeup_status() {
        saicommnJNI.saiAPI_wrap_set_unwakeup_status(this.swigCPtr, this);
    }

    public void set_voice_print_path(String string1, String string2) {
        saicommnJNI.saiAPI_wrap_set_voice_print_path(this.swigCPtr, this, string1, string2);
    }

    public void set_voip_beam(int beam) {
        saicommnJNI.saiAPI_wrap_set_voip_beam(this.swigCPtr, this, beam);
    }

    public void set_voip_flag(int flag) {
        saicommnJNI.saiAPI_wrap_set_voip_flag(this.swigCPtr, this, flag);
    }

    public int set_vp_threshold(float threshold) {
        return saicommnJNI.saiAPI_wrap_set_vp_threshold(this.swigCPtr, this, threshold);
    }

    public void set_wake_mode(int mode) {
        saicommnJNI.saiAPI_wrap_set_wake_mode(this.swigCPtr, this, mode);
    }

    public void set_wake_status(boolean status) {
        saicommnJNI.saiAPI_wrap_set_wake_status(this.swigCPtr, this, status);
    }

    public void shut_wake_word(int word) {
        saicommnJNI.saiAPI_wrap_shut_wake_word(this.swigCPtr, this, word);
    }

    public int start_service() {
        return saicommnJNI.saiAPI_wrap_start_service(this.swigCPtr, this);
    }

    public int start_voice_print_register() {
        return saicommnJNI.saiAPI_wrap_start_voice_print_register(this.swigCPtr, this);
    }

    public void start_voice_print_verification() {
        saicommnJNI.saiAPI_wrap_start_voice_print_verification(this.swigCPtr, this);
    }

    public int stop_service() {
        return saicommnJNI.saiAPI_wrap_stop_service(this.swigCPtr, this);
    }

    public void stop_voice_print_verification() {
        saicommnJNI.saiAPI_wrap_stop_voice_print_verification(this.swigCPtr, this);
    }

    /**
     * Clearing ownership first makes delete() only zero swigCPtr, so the native instance is left
     * allocated rather than freed from here.
     */
    protected void swigDirectorDisconnect() {
        this.swigCMemOwn = false;
        delete();
    }

    /**
     * Updates the Java flag and then tells native code the same; from then on delete() and
     * finalize() no longer free the instance.
     */
    public void swigReleaseOwnership() {
        this.swigCMemOwn = false;
        saicommnJNI.saiAPI_wrap_change_ownership(this, this.swigCPtr, false);
    }

    /**
     * Inverse of swigReleaseOwnership: after this, delete() frees the native instance again.
     */
    public void swigTakeOwnership() {
        this.swigCMemOwn = true;
        saicommnJNI.saiAPI_wrap_change_ownership(this, this.swigCPtr, true);
    }

    /**
     * Leaves swigCPtr and swigCMemOwn untouched, so delete() behaves afterwards exactly as before
     * this call.
     */
    public void terminate_system() {
        saicommnJNI.saiAPI_wrap_terminate_system(this.swigCPtr, this);
    }
}
