/*
 * Declares the single, non-secure protocol constant for multiplexed addresses, with the name
 * "muxor".
 */
package com.welnetia.gateway.transport.mux;

import org.welnetia.gateway.resource.address.Protocol;

public enum MuxProtocol implements Protocol {
    MUXOR;

    public static final String NAME = "muxor";

    @Override
    public boolean isSecure() {
        return false;
    }

}
