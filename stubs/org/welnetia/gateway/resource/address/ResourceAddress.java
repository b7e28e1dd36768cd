/*
 * Stand-in for the host gateway's ResourceAddress: a location with options, one of them the
 * address of the transport it runs over. An option that is not set reads as its key's default.
 */
package org.welnetia.gateway.resource.address;

import java.net.SocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class ResourceAddress extends SocketAddress {

    private static final long serialVersionUID = 1L;

    public static final ResourceOption<ResourceAddress> TRANSPORT = new ResourceOption<>(null);
    public static final ResourceOption<String> NEXT_PROTOCOL = new ResourceOption<>(null);
    public static final ResourceOption<URI> TRANSPORTED_URI = new ResourceOption<>(null);

    private final URI resource;
    private final Map<ResourceOption<?>, Object> options;

    ResourceAddress(URI resource, ResourceOptions options) {
        this.resource = resource;
        this.options = new HashMap<>(options);
    }

    public URI getResource() {
        return resource;
    }

    public ResourceAddress getTransport() {
        return getOption(TRANSPORT);
    }

    @SuppressWarnings("unchecked")
    public <T> T getOption(ResourceOption<T> key) {
        return options.containsKey(key) ? (T) options.get(key) : key.defaultValue;
    }

    @Override
    public String toString() {
        ResourceAddress transport = getTransport();
        return (transport != null) ? resource + " over " + transport : resource.toString();
    }

    public static final class ResourceOption<T> {
        private final T defaultValue;

        public ResourceOption(T defaultValue) {
            this.defaultValue = defaultValue;
        }
    }
}
