/*
 * Stand-in for the host gateway's AbstractBridgeAcceptor.
 */
package org.welnetia.gateway.transport;

import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IoSessionConfig;
import org.welnetia.gateway.resource.address.ResourceAddress;
import org.welnetia.mina.core.future.UnbindFuture;

public abstract class AbstractBridgeAcceptor<S extends AbstractBridgeSession<S, ?>, B> extends AbstractBridgeService<S>
        implements BridgeAcceptor {

    protected final Bindings<B> bindings = initBindings();

    protected AbstractBridgeAcceptor(IoSessionConfig sessionConfig) {
        super(sessionConfig);
    }

    protected abstract Bindings<B> initBindings();

    protected abstract boolean canBind(String transportName);

    protected abstract <T extends IoFuture> void bindInternal(ResourceAddress address, IoHandler handler,
                                                              BridgeSessionInitializer<T> initializer);

    protected abstract UnbindFuture unbindInternal(ResourceAddress address, IoHandler handler,
                                                   BridgeSessionInitializer<? extends IoFuture> initializer);

    @Override
    public <T extends IoFuture> void bind(ResourceAddress address, IoHandler handler,
                                          BridgeSessionInitializer<T> initializer) {
        String scheme = address.getResource().getScheme();
        if (!canBind(scheme)) {
            throw new IllegalArgumentException(String.format("Cannot bind a %s address: %s", scheme, address));
        }
        bindings.addBinding(address, handler);
        bindInternal(address, handler, initializer);
    }

    @Override
    public UnbindFuture unbind(ResourceAddress address) {
        IoHandler handler = bindings.removeBinding(address);
        return unbindInternal(address, handler, null);
    }

    protected IoHandler getHandler(ResourceAddress localAddress) {
        return bindings.getHandler(localAddress);
    }
}
