package com.encoder;

/**
 * The recording of the live camera: mOutputPath is the MP4 file it writes.
 */
public class MediaMuxerWrapper {
    public static String mOutputPath;
}
