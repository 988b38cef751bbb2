/*
 * Stand-in for the native Speex codec: it hands the encoding on to JSpeex's wideband encoder
 * (Debian's libjspeex-java, org.xiph.speex).
 */
package com.iflytek.speex;

import org.xiph.speex.SpeexEncoder;

public class Speex {
    private static final int WIDEBAND = 1;
    private static final int QUALITY = 8;
    private SpeexEncoder encoder;

    public void init() {
        encoder = new SpeexEncoder();
        encoder.init(WIDEBAND, QUALITY, 16000, 1);
    }

    /**
     * Encodes one frame of {@code size} samples (320) into {@code out}; returns the bytes written.
     */
    public int encode(short[] data, int offset, byte[] out, int size) {
        encoder.processData(data, offset, size);
        return encoder.getProcessedData(out, 0);
    }

    public void close() {
        encoder = null;
    }
}
