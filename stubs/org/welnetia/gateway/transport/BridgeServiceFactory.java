/*
 * Stand-in for the host gateway's BridgeServiceFactory: the acceptor and connector of the
 * transport for an address's scheme.
 */
package org.welnetia.gateway.transport;

import org.welnetia.gateway.resource.address.ResourceAddress;

public final class BridgeServiceFactory {

    private final TransportFactory transportFactory;

    public BridgeServiceFactory(TransportFactory transportFactory) {
        this.transportFactory = transportFactory;
    }

    public TransportFactory getTransportFactory() {
        return transportFactory;
    }

    public BridgeAcceptor newBridgeAcceptor(ResourceAddress address) {
        return transport(address).getAcceptor(address);
    }

    public BridgeConnector newBridgeConnector(ResourceAddress address) {
        return transport(address).getConnector(address);
    }

    private Transport transport(ResourceAddress address) {
        return transportFactory.getTransport(address.getResource().getScheme());
    }
}
