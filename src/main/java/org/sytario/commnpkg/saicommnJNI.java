/*
 * Declares the static native entry points that saiAPI_wrap and DirectorBaseMsg forward to, plus
 * static Java methods through which native code dispatches callbacks onto a DirectorBaseMsg.
 * Per-instance natives take the native address first and the Java wrapper second, and then the
 * call's own arguments. Each DirectorBaseMsg callback has a plain native and a
 * SwigExplicitDirectorBaseMsg native. The static block runs swig_module_init once, when the class
 * is first initialized, which comes before any method here can run.
 */
package org.sytario.commnpkg;

public class saicommnJNI {
  static {
    // Runs once per class initialization, so the first use of any member here triggers it before
    // that member executes.
    swig_module_init();
  }

  /**
   * Same shape as saiAPI_wrap_change_ownership: Java object, native address and the new ownership
   * flag.
   */
  public final static native void DirectorBaseMsg_change_ownership(DirectorBaseMsg jarg1, long jarg2, boolean jarg3);
  /**
   * Links a Java object to its native instance so that native virtual calls reach the
   * SwigDirector_ methods below.
   */
  public final static native void DirectorBaseMsg_director_connect(DirectorBaseMsg obj, long cptr, boolean mem_own, boolean weak_global);
  /**
   * Returns the new native instance's address as a long; delete_DirectorBaseMsg frees an instance
   * given that address.
   */
  public final static native long new_DirectorBaseMsg();
  public final static native void delete_DirectorBaseMsg(long jarg1);
  /**
   * Each callback comes as a pair: this entry dispatches through the native virtual method, so a
   * Java override may run, while the SwigExplicitDirectorBaseMsg entry calls the native base
   * implementation directly.
   */
  public final static native void DirectorBaseMsg_get_ivw_data(long jarg1, DirectorBaseMsg jarg1_, byte[] jarg2);
  public final static native void DirectorBaseMsg_get_ivw_dataSwigExplicitDirectorBaseMsg(long jarg1, DirectorBaseMsg jarg1_, byte[] jarg2);
  public final static native void DirectorBaseMsg_get_asr_data(long jarg1, DirectorBaseMsg jarg1_, byte[] jarg2);
  public final static native void DirectorBaseMsg_get_asr_dataSwigExplicitDirectorBaseMsg(long jarg1, DirectorBaseMsg jarg1_, byte[] jarg2);
  public final static native void DirectorBaseMsg_get_voip_data(long jarg1, DirectorBaseMsg jarg1_, byte[] jarg2);
  public final static native void DirectorBaseMsg_get_voip_dataSwigExplicitDirectorBaseMsg(long jarg1, DirectorBaseMsg jarg1_, byte[] jarg2);
  /**
   * Arguments match SwigDirector_DirectorBaseMsg_get_wakeup_status below in the same order, and
   * the int result is passed back.
   */
  public final static native int DirectorBaseMsg_get_wakeup_status(long jarg1, DirectorBaseMsg jarg1_, String jarg2, String jarg3, float jarg4, int jarg5, float jarg6, boolean jarg7);
  public final static native int DirectorBaseMsg_get_wakeup_statusSwigExplicitDirectorBaseMsg(long jarg1, DirectorBaseMsg jarg1_, String jarg2, String jarg3, float jarg4, int jarg5, float jarg6, boolean jarg7);
  public final static native void DirectorBaseMsg_get_net_event(long jarg1, DirectorBaseMsg jarg1_, String jarg2, int jarg3, int jarg4, String jarg5);
  public final static native void DirectorBaseMsg_get_net_eventSwigExplicitDirectorBaseMsg(long jarg1, DirectorBaseMsg jarg1_, String jarg2, int jarg3, int jarg4, String jarg5);
  public final static native void DirectorBaseMsg_get_net_status(long jarg1, DirectorBaseMsg jarg1_, int jarg2, String jarg3);
  public final static native void DirectorBaseMsg_get_net_statusSwigExplicitDirectorBaseMsg(long jarg1, DirectorBaseMsg jarg1_, int jarg2, String jarg3);
  public final static native void DirectorBaseMsg_get_energy_value(long jarg1, DirectorBaseMsg jarg1_, float jarg2);
  public final static native void DirectorBaseMsg_get_energy_valueSwigExplicitDirectorBaseMsg(long jarg1, DirectorBaseMsg jarg1_, float jarg2);
  public final static native void DirectorBaseMsg_get_one_shot_flag(long jarg1, DirectorBaseMsg jarg1_, int jarg2);
  public final static native void DirectorBaseMsg_get_one_shot_flagSwigExplicitDirectorBaseMsg(long jarg1, DirectorBaseMsg jarg1_, int jarg2);
  public final static native void DirectorBaseMsg_get_beats(long jarg1, DirectorBaseMsg jarg1_, String jarg2, long jarg3);
  public final static native void DirectorBaseMsg_get_beatsSwigExplicitDirectorBaseMsg(long jarg1, DirectorBaseMsg jarg1_, String jarg2, long jarg3);
  /**
   * Unlike the void data callbacks, this one returns an int, which native code gets back from
   * provide_driver_data.
   */
  public final static native int DirectorBaseMsg_provide_driver_data(long jarg1, DirectorBaseMsg jarg1_, byte[] jarg2);
  public final static native int DirectorBaseMsg_provide_driver_dataSwigExplicitDirectorBaseMsg(long jarg1, DirectorBaseMsg jarg1_, byte[] jarg2);
  /**
   * Used only by the public saiAPI_wrap constructor, which then owns the returned address.
   */
  public final static native long new_saiAPI_wrap();
  /**
   * Called by swigReleaseOwnership and swigTakeOwnership right after they set swigCMemOwn, so the
   * Java flag and the native side agree.
   */
  public final static native void saiAPI_wrap_change_ownership(saiAPI_wrap jarg1, long jarg2, boolean jarg3);
  /**
   * The public saiAPI_wrap constructor calls this with its own address, its ownership flag and
   * true for weak_global.
   */
  public final static native void saiAPI_wrap_director_connect(saiAPI_wrap obj, long cptr, boolean mem_own, boolean weak_global);
  /**
   * Reached only through saiAPI_wrap.delete(), which calls it just when the pointer is nonzero and
   * owned, then zeroes the pointer.
   */
  public final static native void delete_saiAPI_wrap(long jarg1);
  /**
   * __SWIG_0 takes the trailing debug flag and __SWIG_1 does not; jarg5 is the message's native
   * address and jarg5_ the same message as a Java object.
   */
  public final static native int saiAPI_wrap_init_system__SWIG_0(long jarg1, saiAPI_wrap jarg1_, String jarg2, double jarg3, String jarg4, long jarg5, DirectorBaseMsg jarg5_, boolean jarg6);
  public final static native int saiAPI_wrap_init_system__SWIG_1(long jarg1, saiAPI_wrap jarg1_, String jarg2, double jarg3, String jarg4, long jarg5, DirectorBaseMsg jarg5_);
  /**
   * __SWIG_0 takes the signal int and __SWIG_1 takes none, matching the two root_system_signal
   * overloads in saiAPI_wrap.
   */
  public final static native int saiAPI_wrap_root_system_signal__SWIG_0(long jarg1, saiAPI_wrap jarg1_, int jarg2);
  public final static native int saiAPI_wrap_root_system_signal__SWIG_1(long jarg1, saiAPI_wrap jarg1_);
  public final static native void saiAPI_wrap_terminate_system(long jarg1, saiAPI_wrap jarg1_);
  public final static native String saiAPI_wrap_get_version(long jarg1, saiAPI_wrap jarg1_);
  public final static native void saiAPI_wrap_set_opaque_data(long jarg1, saiAPI_wrap jarg1_, byte[] jarg2);
  public final static native void saiAPI_wrap_set_server_url_short(long jarg1, saiAPI_wrap jarg1_, String jarg2);
  public final static native void saiAPI_wrap_reconnet_server(long jarg1, saiAPI_wrap jarg1_);
  public final static native String saiAPI_wrap_check_server_url_short(long jarg1, saiAPI_wrap jarg1_, int jarg2);
  public final static native int saiAPI_wrap_get_server_url_short_num(long jarg1, saiAPI_wrap jarg1_);
  public final static native int saiAPI_wrap_start_service(long jarg1, saiAPI_wrap jarg1_);
  public final static native int saiAPI_wrap_stop_service(long jarg1, saiAPI_wrap jarg1_);
  public final static native void saiAPI_wrap_feed_driver_data(long jarg1, saiAPI_wrap jarg1_, byte[] jarg2);
  public final static native int saiAPI_wrap_set_led_mode(long jarg1, saiAPI_wrap jarg1_, int jarg2);
  public final static native int saiAPI_wrap_set_led_lights(long jarg1, saiAPI_wrap jarg1_, long jarg2);
  public final static native int saiAPI_wrap_set_led_angle(long jarg1, saiAPI_wrap jarg1_, float jarg2);
  public final static native int saiAPI_wrap_set_led_listening(long jarg1, saiAPI_wrap jarg1_, float jarg2);
  public final static native int saiAPI_wrap_set_led_volume(long jarg1, saiAPI_wrap jarg1_, float jarg2);
  public final static native int saiAPI_wrap_set_led_color(long jarg1, saiAPI_wrap jarg1_, long jarg2, long jarg3);
  public final static native int saiAPI_wrap_set_vp_threshold(long jarg1, saiAPI_wrap jarg1_, float jarg2);
  public final static native String saiAPI_wrap_get_client_id(long jarg1, saiAPI_wrap jarg1_);
  public final static native void saiAPI_wrap_query_semantics(long jarg1, saiAPI_wrap jarg1_, String jarg2);
  public final static native void saiAPI_wrap_set_voice_print_path(long jarg1, saiAPI_wrap jarg1_, String jarg2, String jarg3);
  public final static native void saiAPI_wrap_enable_local_vad(long jarg1, saiAPI_wrap jarg1_, boolean jarg2);
  public final static native void saiAPI_wrap_enable_low_power_mode(long jarg1, saiAPI_wrap jarg1_, int jarg2);
  public final static native long saiAPI_wrap_add_registered_vp_data(long jarg1, saiAPI_wrap jarg1_, byte[] jarg2);
  public final static native void saiAPI_wrap_set_voip_flag(long jarg1, saiAPI_wrap jarg1_, int jarg2);
  public final static native void saiAPI_wrap_set_voip_beam(long jarg1, saiAPI_wrap jarg1_, int jarg2);
  public final static native void saiAPI_wrap_set_talking_angle(long jarg1, saiAPI_wrap jarg1_, float jarg2);
  public final static native void saiAPI_wrap_enable_subwoofer_aec(long jarg1, saiAPI_wrap jarg1_, float jarg2);
  public final static native void saiAPI_wrap_on_result_received(long jarg1, saiAPI_wrap jarg1_, String jarg2, String jarg3, byte[] jarg4);
  public final static native int saiAPI_wrap_bind_gid2local_id(long jarg1, saiAPI_wrap jarg1_, String jarg2, long jarg3);
  public final static native void saiAPI_wrap_set_unwakeup_status(long jarg1, saiAPI_wrap jarg1_);
  public final static native void saiAPI_wrap_set_wake_mode(long jarg1, saiAPI_wrap jarg1_, int jarg2);
  public final static native String saiAPI_wrap_attain_global_id(long jarg1, saiAPI_wrap jarg1_, long jarg2);
  public final static native void saiAPI_wrap_set_wake_status(long jarg1, saiAPI_wrap jarg1_, boolean jarg2);
  public final static native int saiAPI_wrap_is_speaker_addable(long jarg1, saiAPI_wrap jarg1_);
  public final static native float saiAPI_wrap_get_current_wake_score(long jarg1, saiAPI_wrap jarg1_);
  public final static native void saiAPI_wrap_shut_wake_word(long jarg1, saiAPI_wrap jarg1_, int jarg2);
  public final static native int saiAPI_wrap_remove_voice_model(long jarg1, saiAPI_wrap jarg1_, long jarg2);
  public final static native int saiAPI_wrap_remove_all_voice_models(long jarg1, saiAPI_wrap jarg1_);
  public final static native float saiAPI_wrap_get_env_energy(long jarg1, saiAPI_wrap jarg1_);
  public final static native float saiAPI_wrap_get_dir_energy(long jarg1, saiAPI_wrap jarg1_);
  public final static native void saiAPI_wrap_start_voice_print_verification(long jarg1, saiAPI_wrap jarg1_);
  public final static native void saiAPI_wrap_stop_voice_print_verification(long jarg1, saiAPI_wrap jarg1_);
  /**
   * jarg3 is a native address taken from a SWIGTYPE_p_int64_t wrapper, not a numeric id value.
   */
  public final static native void saiAPI_wrap_send_local_event(long jarg1, saiAPI_wrap jarg1_, int jarg2, long jarg3, String jarg4);
  public final static native void saiAPI_wrap_enable_wake_data(long jarg1, saiAPI_wrap jarg1_, boolean jarg2);
  /**
   * The array is passed alongside the id, as in saiAPI_wrap.get_registered_vp_data, and the long
   * result goes back unchanged.
   */
  public final static native long saiAPI_wrap_get_registered_vp_data(long jarg1, saiAPI_wrap jarg1_, long jarg2, byte[] jarg3);
  public final static native void saiAPI_wrap_set_deep_mute_mode(long jarg1, saiAPI_wrap jarg1_, int jarg2);
  public final static native long saiAPI_wrap_attain_local_id(long jarg1, saiAPI_wrap jarg1_, String jarg2);
  public final static native void saiAPI_wrap_set_mute_mode(long jarg1, saiAPI_wrap jarg1_, int jarg2);
  public final static native int saiAPI_wrap_get_vp_spknum(long jarg1, saiAPI_wrap jarg1_);
  public final static native int saiAPI_wrap_chekc_model_registered(long jarg1, saiAPI_wrap jarg1_, long jarg2);
  public final static native void saiAPI_wrap_enable_voice_print_verification(long jarg1, saiAPI_wrap jarg1_, int jarg2);
  public final static native int saiAPI_wrap_start_voice_print_register(long jarg1, saiAPI_wrap jarg1_);
  public final static native float saiAPI_wrap_get_mica_angle(long jarg1, saiAPI_wrap jarg1_);
  public final static native long saiAPI_wrap_get_wake_word_length(long jarg1, saiAPI_wrap jarg1_);

  // Callbacks invoked from native code, dispatched to the Java director object.
  public static void SwigDirector_DirectorBaseMsg_get_ivw_data(DirectorBaseMsg self, byte[] byteArray) {
    // Normal virtual dispatch on self, so a subclass override of get_ivw_data runs; the array is
    // the one native code passed in.
    self.get_ivw_data(byteArray);
  }

  /**
   * Same pattern for the asr_data stream: the call goes straight to self with the array native
   * code supplied.
   */
  public static void SwigDirector_DirectorBaseMsg_get_asr_data(DirectorBaseMsg self, byte[] byteArray) {
    self.get_asr_data(byteArray);
  }

  /**
   * Same pattern for the voip_data stream.
   */
  public static void SwigDirector_DirectorBaseMsg_get_voip_data(DirectorBaseMsg self, byte[] byteArray) {
    self.get_voip_data(byteArray);
  }

  public static int SwigDirector_DirectorBaseMsg_get_wakeup_status(DirectorBaseMsg self, String string1, String string2, float f1, int i, float f2, boolean flag) {
    // The int from the Java method is returned unchanged to the native caller; an exception thrown
    // by it propagates out of this method.
    return self.get_wakeup_status(string1, string2, f1, i, f2, flag);
  }

  public static void SwigDirector_DirectorBaseMsg_get_net_event(DirectorBaseMsg self, String stampValue, int type, int message, String string) {
    // The four values are passed through in the order native code supplied them.
    self.get_net_event(stampValue, type, message, string);
  }

  public static void SwigDirector_DirectorBaseMsg_get_net_status(DirectorBaseMsg self, int status, String string) {
    // Status and text reach self unchanged.
    self.get_net_status(status, string);
  }

  public static void SwigDirector_DirectorBaseMsg_get_energy_value(DirectorBaseMsg self, float energy) {
    // The float reaches self unchanged; nothing is returned to native code.
    self.get_energy_value(energy);
  }

  public static void SwigDirector_DirectorBaseMsg_get_one_shot_flag(DirectorBaseMsg self, int flag) {
    // The int flag reaches self unchanged.
    self.get_one_shot_flag(flag);
  }

  public static void SwigDirector_DirectorBaseMsg_get_beats(DirectorBaseMsg self, String pcm, long millSeconds) {
    // The string and the long reach self in the order native code supplied them.
    self.get_beats(pcm, millSeconds);
  }

  public static int SwigDirector_DirectorBaseMsg_provide_driver_data(DirectorBaseMsg self, byte[] byteArray) {
    // The second callback that returns a value, and it returns it to native code unchanged; the
    // array is the one native code passed in.
    return self.provide_driver_data(byteArray);
  }

  /**
   * Private, so the static block above is the only caller in this class.
   */
  private final static native void swig_module_init();
}
