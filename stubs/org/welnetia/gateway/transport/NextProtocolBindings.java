/*
 * Stand-in for the host gateway's NextProtocolBindings: at each address, one handler per next
 * protocol; an address's handler is the one bound for its next protocol, else the one bound for any.
 */
package org.welnetia.gateway.transport;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.service.IoHandler;
import org.welnetia.gateway.resource.address.ResourceAddress;

public class NextProtocolBindings extends Bindings<NextProtocolBindings.NextProtocolBinding> {

    private static final String ANY_PROTOCOL = "";

    @Override
    public void addBinding(ResourceAddress address, IoHandler handler) {
        bindings.computeIfAbsent(location(address), location -> new NextProtocolBinding())
                .put(nextProtocol(address), handler);
    }

    @Override
    public IoHandler removeBinding(ResourceAddress address) {
        String location = location(address);
        NextProtocolBinding binding = bindings.get(location);
        if (binding == null) {
            return null;
        }
        IoHandler handler = binding.remove(nextProtocol(address));
        if (binding.isEmpty()) {
            bindings.remove(location);
        }
        return handler;
    }

    @Override
    public IoHandler getHandler(ResourceAddress address) {
        NextProtocolBinding binding = bindings.get(location(address));
        return (binding != null) ? binding.getOrDefault(nextProtocol(address), binding.get(ANY_PROTOCOL)) : null;
    }

    private static String nextProtocol(ResourceAddress address) {
        String nextProtocol = address.getOption(ResourceAddress.NEXT_PROTOCOL);
        return (nextProtocol != null) ? nextProtocol : ANY_PROTOCOL;
    }

    public static final class NextProtocolBinding extends ConcurrentHashMap<String, IoHandler> {
        private static final long serialVersionUID = 1L;
    }
}
