/*
 * Supplies one acceptor and one connector for multiplexing, both created along with the transport
 * and shared by every caller. Each getter returns the same instance whatever address is asked
 * about. The protocol map exposes the MUXOR constant under the key "mux".
 */
package com.welnetia.gateway.transport.mux;

import java.util.Collections;
import java.util.Map;

import org.welnetia.gateway.resource.address.Protocol;
import org.welnetia.gateway.resource.address.ResourceAddress;
import org.welnetia.gateway.transport.BridgeAcceptor;
import org.welnetia.gateway.transport.BridgeConnector;
import org.welnetia.gateway.transport.Transport;

/**
 * The MUX transport multiplexes several bridge sessions over a single transport connection
 */
final class MuxTransport extends Transport {
    private static final Map<String, Protocol> MUX_PROTOCOLS = Collections.singletonMap("mux", MuxProtocol.MUXOR);

    private final BridgeAcceptor acceptor = new MuxAcceptor();
    private final BridgeConnector connector = new MuxConnector();

    @Override
    public BridgeAcceptor getAcceptor() {
        return acceptor;
    }

    @Override
    public BridgeConnector getConnector() {
        return connector;
    }

    /**
     * The address is ignored, so every address gets the same acceptor instance and all binds share
     * its state.
     */
    @Override
    public BridgeAcceptor getAcceptor(ResourceAddress address) {
        return acceptor;
    }

    @Override
    public BridgeConnector getConnector(ResourceAddress address) {
        return connector;
    }

    @Override
    public Map<String, Protocol> getProtocols() {
        return MUX_PROTOCOLS;
    }

}
