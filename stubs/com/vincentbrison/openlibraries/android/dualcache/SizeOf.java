// Stand-in for the Android Dual Cache library's SizeOf, as the two-type-parameter Builder takes it.
package com.vincentbrison.openlibraries.android.dualcache;

/**
 * Tells the RAM layer how many bytes an entry counts for.
 */
public interface SizeOf<T> {
    int sizeOf(T object);
}
