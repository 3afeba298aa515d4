/*
 * Holds an immutable pair of VoIP flag and beam values, which the controller's setVoipPattern
 * passes to set_voip_flag and set_voip_beam.
 */
package com.selritec.saipreprocess.client.vessel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class VoipPattern {

    /**
     * These annotations are kept in source only and are not checked at run time. The constructor
     * stores any int it is given.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface VoipFlag {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface VoipBeam {
    }

    public static final int NORMAL = 0;
    public static final int VOIP = 1;

    public static final int NONE_FIXED = 0;
    public static final int FIXED = 1;


    private int flag;
    private int beam;

    public VoipPattern(@VoipFlag int flag, @VoipBeam int beam) {
        this.flag = flag;
        this.beam = beam;
    }

    public int getBeam() {
        return beam;
    }

    public int getFlag() {
        return flag;
    }
}
