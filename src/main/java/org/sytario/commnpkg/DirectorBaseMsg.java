/*
 * Wraps one native message object so that native code can call back into Java with audio buffers,
 * wake-up results, network events, energy values and driver data requests. The public constructor
 * creates the native object and connects this instance as its director; the protected one only
 * stores a pointer it is given. Each callback tests whether the runtime class is exactly this
 * class and picks one of two saicommnJNI entry points from that. Every call passes the stored
 * pointer and this instance along with the callback's own arguments.
 */
package org.sytario.commnpkg;

/**
 * Java proxy over one native message director. Native code calls its overridable methods through
 * saicommnJNI's SwigDirector_ entry points; a subclass overrides them to receive the SDK's data and
 * events, and the base methods pass the call on to the native default.
 */
public class DirectorBaseMsg {
    /**
     * Native address of the wrapped object; it is the first argument of every saicommnJNI call
     * made here.
     */
    private long swigCPtr;
    /**
     * Set from the constructor argument; the public constructor passes true because it allocated
     * the native object itself.
     */
    protected boolean swigCMemOwn;

    public DirectorBaseMsg() {
        // The this(...) call must store the pointer first, because director_connect on the next
        // line reads swigCPtr and swigCMemOwn.
        this(saicommnJNI.new_DirectorBaseMsg(), true);
        saicommnJNI.DirectorBaseMsg_director_connect(this, this.swigCPtr, this.swigCMemOwn, true);
    }

    /**
     * Only records the pointer and the ownership flag; unlike the public constructor, it makes no
     * native call.
     */
    protected DirectorBaseMsg(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    /**
     * Gives the raw native address of a wrapper, or 0 when the wrapper is null.
     */
    protected static long getCPtr(DirectorBaseMsg obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }

    public void get_ivw_data(byte[] byteArray) {
        // Exact class comparison rather than instanceof. A plain DirectorBaseMsg takes the
        // ordinary native call; any subclass takes the SwigExplicit variant, which runs the native
        // base behaviour without dispatching back to Java, so an override that calls super does
        // not loop into itself.
        if (getClass() == DirectorBaseMsg.class) {
            saicommnJNI.DirectorBaseMsg_get_ivw_data(this.swigCPtr, this, byteArray);
        } else {
            saicommnJNI.DirectorBaseMsg_get_ivw_dataSwigExplicitDirectorBaseMsg(this.swigCPtr, this, byteArray);
        }
    }

    public void get_asr_data(byte[] byteArray) {
        if (getClass() == DirectorBaseMsg.class) {
            saicommnJNI.DirectorBaseMsg_get_asr_data(this.swigCPtr, this, byteArray);
        } else {
            saicommnJNI.DirectorBaseMsg_get_asr_dataSwigExplicitDirectorBaseMsg(this.swigCPtr, this, byteArray);
        }
    }

    public void get_voip_data(byte[] byteArray) {
        if (getClass() == DirectorBaseMsg.class) {
            saicommnJNI.DirectorBaseMsg_get_voip_data(this.swigCPtr, this, byteArray);
        } else {
            saicommnJNI.DirectorBaseMsg_get_voip_dataSwigExplicitDirectorBaseMsg(this.swigCPtr, this, byteArray);
        }
    }

    /**
     * Returns whatever the chosen native call returns, chosen by the same exact-class test; all
     * six arguments pass through unchanged.
     */
    public int get_wakeup_status(String string1, String string2, float f1, int i, float f2, boolean flag) {
        return getClass() == DirectorBaseMsg.class
                ? saicommnJNI.DirectorBaseMsg_get_wakeup_status(this.swigCPtr, this, string1, string2, f1, i, f2, flag)
                : saicommnJNI.DirectorBaseMsg_get_wakeup_statusSwigExplicitDirectorBaseMsg(this.swigCPtr, this, string1, string2, f1, i, f2, flag);
    }

    public void get_net_event(String stampValue, int type, int message, String string) {
        if (getClass() == DirectorBaseMsg.class) {
            saicommnJNI.DirectorBaseMsg_get_net_event(this.swigCPtr, this, stampValue, type, message, string);
        } else {
            saicommnJNI.DirectorBaseMsg_get_net_eventSwigExplicitDirectorBaseMsg(this.swigCPtr, this, stampValue, type, message, string);
        }
    }

    /**
     * Same two-way choice as the data callbacks, here carrying a status code and its text.
     */
    public void get_net_status(int status, String string) {
        if (getClass() == DirectorBaseMsg.class) {
            saicommnJNI.DirectorBaseMsg_get_net_status(this.swigCPtr, this, status, string);
        } else {
            saicommnJNI.DirectorBaseMsg_get_net_statusSwigExplicitDirectorBaseMsg(this.swigCPtr, this, status, string);
        }
    }

    public void get_energy_value(float energy) {
        if (getClass() == DirectorBaseMsg.class) {
            saicommnJNI.DirectorBaseMsg_get_energy_value(this.swigCPtr, this, energy);
        } else {
            saicommnJNI.DirectorBaseMsg_get_energy_valueSwigExplicitDirectorBaseMsg(this.swigCPtr, this, energy);
        }
    }

    public void get_one_shot_flag(int flag) {
        if (getClass() == DirectorBaseMsg.class) {
            saicommnJNI.DirectorBaseMsg_get_one_shot_flag(this.swigCPtr, this, flag);
        } else {
            saicommnJNI.DirectorBaseMsg_get_one_shot_flagSwigExplicitDirectorBaseMsg(this.swigCPtr, this, flag);
        }
    }

    /**
     * The String and the long are passed on as given; nothing is converted on the Java side.
     */
    public void get_beats(String pcm, long millSeconds) {
        if (getClass() == DirectorBaseMsg.class) {
            saicommnJNI.DirectorBaseMsg_get_beats(this.swigCPtr, this, pcm, millSeconds);
        } else {
            saicommnJNI.DirectorBaseMsg_get_beatsSwigExplicitDirectorBaseMsg(this.swigCPtr, this, pcm, millSeconds);
        }
    }

    /**
     * Returns the native int from whichever entry point the class test selects; the byte array
     * reference is handed over as is.
     */
    public int provide_driver_data(byte[] byteArray) {
        return getClass() == DirectorBaseMsg.class
                ? saicommnJNI.DirectorBaseMsg_provide_driver_data(this.swigCPtr, this, byteArray)
                : saicommnJNI.DirectorBaseMsg_provide_driver_dataSwigExplicitDirectorBaseMsg(this.swigCPtr, this, byteArray);
    }
}
