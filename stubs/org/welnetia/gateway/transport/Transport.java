/*
 * Stand-in for the host gateway's Transport.
 */
package org.welnetia.gateway.transport;

import java.util.Map;

import org.welnetia.gateway.resource.address.Protocol;
import org.welnetia.gateway.resource.address.ResourceAddress;

public abstract class Transport {

    public abstract BridgeAcceptor getAcceptor();

    public abstract BridgeConnector getConnector();

    public abstract BridgeAcceptor getAcceptor(ResourceAddress address);

    public abstract BridgeConnector getConnector(ResourceAddress address);

    public abstract Map<String, Protocol> getProtocols();
}
