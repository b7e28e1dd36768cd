/*
 * Stand-in for the host gateway's transport plug-in interface, found through ServiceLoader.
 */
package org.welnetia.gateway.transport;

import java.util.Collection;
import java.util.Map;

public abstract class TransportFactorySpi {

    public abstract boolean isEnabled(Map<String, ?> configuration);

    public abstract String getTransportName();

    public abstract Collection<String> getSchemeNames();

    public abstract Transport newTransport(Map<String, ?> configuration);
}
