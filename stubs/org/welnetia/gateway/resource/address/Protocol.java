/*
 * Stand-in for the host gateway's Protocol.
 */
package org.welnetia.gateway.resource.address;

public interface Protocol {

    boolean isSecure();
}
