package com.vincentbrison.openlibraries.android.dualcache;

/**
 * Turns a disk entry into the string stored on disk and back.
 */
public interface CacheSerializer<T> {
    T fromString(String data);

    String toString(T object);
}
