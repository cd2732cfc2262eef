/*
 * Receives one call per parsed category, then a single completion call.
 */
package com.belnenex.face.swap.store;

public interface LoadThemeCallback {
    void onThemeLoaded(ThemeCategory category);
    void onThemeLoadFinish();
}
