/*
 * Stand-in for the host gateway's bridge Message. Messages here carry no cache of their encodings.
 */
package org.welnetia.gateway.transport.bridge;

public abstract class Message {

    public boolean hasCache() {
        return false;
    }
}
