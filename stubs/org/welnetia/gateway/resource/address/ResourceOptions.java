/*
 * Stand-in for the host gateway's ResourceOptions: the options a new address is made with.
 */
package org.welnetia.gateway.resource.address;

import java.util.HashMap;

import org.welnetia.gateway.resource.address.ResourceAddress.ResourceOption;

public class ResourceOptions extends HashMap<ResourceOption<?>, Object> {

    private static final long serialVersionUID = 1L;

    public static final Factory FACTORY = ResourceOptions::new;

    public <T> void setOption(ResourceOption<T> key, T value) {
        put(key, value);
    }

    public interface Factory {
        ResourceOptions newResourceOptions();
    }
}
