/*
 * Stand-in for the host gateway's AbstractBridgeConnector.
 */
package org.welnetia.gateway.transport;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.core.session.IoSessionInitializer;
import org.welnetia.gateway.resource.address.ResourceAddress;

public abstract class AbstractBridgeConnector<S extends AbstractBridgeSession<S, ?>> extends AbstractBridgeService<S>
        implements BridgeConnector {

    protected AbstractBridgeConnector(IoSessionConfig sessionConfig) {
        super(sessionConfig);
    }

    protected abstract boolean canConnect(String transportName);

    protected abstract <T extends ConnectFuture> ConnectFuture connectInternal(ResourceAddress remoteAddress,
                                                                               IoHandler handler,
                                                                               IoSessionInitializer<T> initializer);

    @Override
    public <T extends ConnectFuture> ConnectFuture connect(ResourceAddress address, IoHandler handler,
                                                           IoSessionInitializer<T> initializer) {
        String scheme = address.getResource().getScheme();
        if (!canConnect(scheme)) {
            throw new IllegalArgumentException(String.format("Cannot connect to a %s address: %s", scheme, address));
        }
        return connectInternal(address, handler, initializer);
    }
}
