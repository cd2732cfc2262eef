package com.encoder;

/**
 * Called when a recording has been finished and its file closed.
 */
public interface RecordDone {
    void recordingDone();
}
