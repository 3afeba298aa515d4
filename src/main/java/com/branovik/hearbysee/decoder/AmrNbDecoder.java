package com.branovik.hearbysee.decoder;

/**
 * AMR-NB frames (RFC 4867 storage format, without the file magic) to 8000 Hz mono PCM.
 */
public class AmrNbDecoder extends MediaCodecDecoder {
    public interface OnDecodeListener extends Listener {
    }

    public AmrNbDecoder(OnDecodeListener listener) {
        super("audio/3gpp", 8000, listener);
    }
}
