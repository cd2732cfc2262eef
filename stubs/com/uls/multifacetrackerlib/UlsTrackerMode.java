// Stand-in for the ULSee tracker's tracking modes: which results come with the landmarks.
package com.uls.multifacetrackerlib;

public enum UlsTrackerMode {
    TRACK_FACE,
    TRACK_FACE_AND_POSE,
    TRACK_FACE_AND_PUPILS,
    TRACK_COMBINED
}
