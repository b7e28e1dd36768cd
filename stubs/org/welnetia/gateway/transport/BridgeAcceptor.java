/*
 * Stand-in for the host gateway's BridgeAcceptor.
 */
package org.welnetia.gateway.transport;

import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.service.IoHandler;
import org.welnetia.gateway.resource.address.ResourceAddress;
import org.welnetia.mina.core.future.UnbindFuture;

public interface BridgeAcceptor {

    <T extends IoFuture> void bind(ResourceAddress address, IoHandler handler, BridgeSessionInitializer<T> initializer);

    UnbindFuture unbind(ResourceAddress address);
}
