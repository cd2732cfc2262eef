package com.belnenex.face.swap.gles;

/**
 * Declares no members, so instances hold no state and add no behaviour.
 */
public class MediaMuxerWrapper {
}
