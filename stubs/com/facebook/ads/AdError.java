// Stand-in for the Audience Network ad error: why an ad did not load.
package com.facebook.ads;

public class AdError {
    final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String toString() {
        return "AdError: " + message;
    }
}
