/*
 * Stand-in for the host gateway's transport factory: it has the host's own "tcp" transport, finds
 * every TransportFactorySpi through ServiceLoader, makes the transports the configuration enables,
 * and hands the host's resources to their acceptors and connectors through their @Resource setters.
 */
package org.welnetia.gateway.transport;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import javax.annotation.Resource;

import org.welnetia.gateway.resource.address.Protocol;
import org.welnetia.gateway.resource.address.ResourceAddressFactory;
import org.welnetia.gateway.transport.tcp.TcpTransport;
import org.welnetia.gateway.util.scheduler.SchedulerProvider;

public final class TransportFactory {

    private final Map<String, Transport> transports = new HashMap<>();
    private final Map<String, Protocol> protocols = new HashMap<>();

    public TransportFactory(Map<String, ?> configuration) {
        Map<String, Object> resources = Map.of(
                "bridgeServiceFactory", new BridgeServiceFactory(this),
                "resourceAddressFactory", new ResourceAddressFactory(),
                "schedulerProvider", new SchedulerProvider());

        add(new TcpTransport(), Set.of("tcp"), resources);
        for (TransportFactorySpi factory : ServiceLoader.load(TransportFactorySpi.class)) {
            if (factory.isEnabled(configuration)) {
                add(factory.newTransport(configuration), factory.getSchemeNames(), resources);
            }
        }
    }

    public Transport getTransport(String scheme) {
        return transports.get(scheme);
    }

    public Protocol getProtocol(String scheme) {
        return protocols.get(scheme);
    }

    private void add(Transport transport, Collection<String> schemeNames, Map<String, Object> resources) {
        inject(transport.getAcceptor(), resources);
        inject(transport.getConnector(), resources);
        for (String schemeName : schemeNames) {
            transports.put(schemeName, transport);
        }
        protocols.putAll(transport.getProtocols());
    }

    private static void inject(Object service, Map<String, Object> resources) {
        for (Method method : service.getClass().getMethods()) {
            Resource resource = method.getAnnotation(Resource.class);
            if (resource != null && resources.containsKey(resource.name())) {
                try {
                    method.invoke(service, resources.get(resource.name()));
                }
                catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot inject " + resource.name() + " into " + service, e);
                }
            }
        }
    }
}
