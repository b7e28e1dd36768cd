/*
 * Stand-in for the host gateway's ResourceAddressFactory: makes an address of any scheme.
 */
package org.welnetia.gateway.resource.address;

import java.net.URI;

public class ResourceAddressFactory {

    public ResourceAddress newResourceAddress(String location, ResourceOptions options) {
        return new ResourceAddress(URI.create(location), options);
    }
}
