/*
 * Stand-in for the host gateway's BridgeConnector.
 */
package org.welnetia.gateway.transport;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IoSessionInitializer;
import org.welnetia.gateway.resource.address.ResourceAddress;

public interface BridgeConnector {

    <T extends ConnectFuture> ConnectFuture connect(ResourceAddress address, IoHandler handler,
                                                    IoSessionInitializer<T> initializer);
}
