package com.android.vending;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Makes the random developer payload sent with each purchase request.
 */
public final class SessionIdentifierGenerator {
    private final SecureRandom random = new SecureRandom();

    public String nextSessionId() {
        return new BigInteger(130, random).toString(32);
    }
}
