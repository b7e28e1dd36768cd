/*
 * Stand-in for the host gateway's BridgeSessionInitializer.
 */
package org.welnetia.gateway.transport;

import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.session.IoSessionInitializer;
import org.welnetia.gateway.resource.address.Protocol;

public interface BridgeSessionInitializer<T extends IoFuture> extends IoSessionInitializer<T> {

    BridgeSessionInitializer<T> getParentInitializer(Protocol protocol);
}
