package com.welnetia.gateway.resource.address.mux;

import org.welnetia.gateway.resource.address.ResourceAddress.ResourceOption;

/**
 * Options of mux addresses.
 */
public final class MuxResourceAddress {

    /**
     * The longest wait, in seconds, between attempts of MuxConnector.connectInit; a negative value
     * turns connectInit off.
     */
    public static final ResourceOption<Integer> CONNECTION_RETRY_MAXIMUM_INTERVAL = new ResourceOption<>(60);

    /**
     * Holds only options and is never instantiated.
     */
    private MuxResourceAddress() {
    }
}
