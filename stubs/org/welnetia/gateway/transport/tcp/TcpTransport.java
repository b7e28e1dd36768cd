/*
 * Stand-in for the host gateway's own "tcp" transport (see TcpService).
 */
package org.welnetia.gateway.transport.tcp;

import java.util.Map;

import org.welnetia.gateway.resource.address.Protocol;
import org.welnetia.gateway.resource.address.ResourceAddress;
import org.welnetia.gateway.transport.BridgeAcceptor;
import org.welnetia.gateway.transport.BridgeConnector;
import org.welnetia.gateway.transport.Transport;

public final class TcpTransport extends Transport {

    private static final Protocol TCP = () -> false;

    private final TcpService service = new TcpService();

    @Override
    public BridgeAcceptor getAcceptor() {
        return service;
    }

    @Override
    public BridgeConnector getConnector() {
        return service;
    }

    @Override
    public BridgeAcceptor getAcceptor(ResourceAddress address) {
        return service;
    }

    @Override
    public BridgeConnector getConnector(ResourceAddress address) {
        return service;
    }

    @Override
    public Map<String, Protocol> getProtocols() {
        return Map.of("tcp", TCP);
    }
}
