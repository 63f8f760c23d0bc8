/*
 * Judges network availability from interface state alone, without contacting any host. An
 * interface that is up counts even if it cannot reach anything.
 */
package com.obsalia.jordandev;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * <p>
 * Tells whether this device has a network to download from.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface could be listed.
        }
        // Reached when no interface qualifies or the listing failed; both count as no network.
        return false;
    }
}
