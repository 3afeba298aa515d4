package com.branovik.hearbysee.decoder;

/**
 * AMR-WB frames (RFC 4867 storage format, without the file magic) to 16000 Hz mono PCM.
 */
public class AmrWbDecoder extends MediaCodecDecoder {
    public interface OnDecodeListener extends Listener {
    }

    public AmrWbDecoder(OnDecodeListener listener) {
        super("audio/amr-wb", 16000, listener);
    }
}
