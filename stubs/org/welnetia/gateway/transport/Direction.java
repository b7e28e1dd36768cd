/*
 * Stand-in for the host gateway's session Direction.
 */
package org.welnetia.gateway.transport;

public enum Direction {
    BOTH
}
