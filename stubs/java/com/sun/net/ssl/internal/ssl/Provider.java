/*
 * Stand-in for com.sun.net.ssl.internal.ssl.Provider, which the JDK dropped after Java 8.
 * It is an empty provider named "SunJSSE": Security.addProvider finds the JDK's own SunJSSE
 * installed under that name and changes nothing, so the JDK's SunJSSE does the SSL work.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

    private static final long serialVersionUID = 1L;

    public Provider() {
        super("SunJSSE", "1.0", "Stand-in for the JDK's SunJSSE provider");
    }
}
