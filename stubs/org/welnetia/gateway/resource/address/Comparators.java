/*
 * Stand-in for the host gateway's address comparators.
 */
package org.welnetia.gateway.resource.address;

import java.util.Comparator;

public final class Comparators {

    private Comparators() {
    }

    /**
     * Orders addresses by location, then by the chain of schemes of the transports under them.
     */
    public static Comparator<ResourceAddress> compareResourceLocationAndTransportProtocolStack() {
        return Comparator.comparing((ResourceAddress address) -> address.getResource().toString())
                .thenComparing(Comparators::transportProtocolStack);
    }

    private static String transportProtocolStack(ResourceAddress address) {
        StringBuilder stack = new StringBuilder();
        for (ResourceAddress transport = address.getTransport(); transport != null; transport = transport.getTransport()) {
            stack.append(transport.getResource().getScheme()).append('/');
        }
        return stack.toString();
    }
}
