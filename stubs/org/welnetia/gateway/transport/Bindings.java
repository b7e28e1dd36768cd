/*
 * Stand-in for the host gateway's Bindings: the handlers bound at each address, keyed by the
 * address's location and the locations of the transports under it.
 */
package org.welnetia.gateway.transport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.service.IoHandler;
import org.welnetia.gateway.resource.address.ResourceAddress;

public abstract class Bindings<B> {

    protected final Map<String, B> bindings = new ConcurrentHashMap<>();

    public boolean hasAnyBinding(ResourceAddress address) {
        return bindings.containsKey(location(address));
    }

    public abstract void addBinding(ResourceAddress address, IoHandler handler);

    public abstract IoHandler removeBinding(ResourceAddress address);

    public abstract IoHandler getHandler(ResourceAddress address);

    protected static String location(ResourceAddress address) {
        StringBuilder location = new StringBuilder();
        for (ResourceAddress next = address; next != null; next = next.getTransport()) {
            location.append(next.getResource()).append(' ');
        }
        return location.toString();
    }
}
