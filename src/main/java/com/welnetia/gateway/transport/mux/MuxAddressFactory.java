package com.welnetia.gateway.transport.mux;

import org.welnetia.gateway.resource.address.ResourceAddress;
import org.welnetia.gateway.resource.address.ResourceAddressFactory;
import org.welnetia.gateway.resource.address.ResourceOptions;

public class MuxAddressFactory
{
    private final ResourceAddressFactory addressFactory;

    MuxAddressFactory(
        ResourceAddressFactory addressFactory)
    {
        this.addressFactory = addressFactory;
    }

    ResourceAddress newAddress(
        String logicalName,
        String nextProtocol,
        ResourceAddress transport)
    {
        ResourceOptions options = ResourceOptions.FACTORY.newResourceOptions();
        options.setOption(ResourceAddress.TRANSPORT, transport);
        options.setOption(ResourceAddress.NEXT_PROTOCOL, nextProtocol);
        return addressFactory.newResourceAddress(location(logicalName), options);
    }

    /**
     * Used for handshake binding checks, where no next protocol is known yet.
     */
    ResourceAddress newAddress(
            String logicalName,
            ResourceAddress transport)
    {
        ResourceOptions options = ResourceOptions.FACTORY.newResourceOptions();
        options.setOption(ResourceAddress.TRANSPORT, transport);
        return addressFactory.newResourceAddress(location(logicalName), options);
    }

    static String location(
        String logicalName)
    {
        return String.format("mux://%s", logicalName).intern();
    }

}
