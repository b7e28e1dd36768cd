/*
 * Stand-in for the host gateway's BridgeSession. On a transport session the address keys hold the
 * bound or connected transport address.
 */
package org.welnetia.gateway.transport;

import org.welnetia.gateway.resource.address.ResourceAddress;
import org.welnetia.mina.core.session.IoSessionEx;

public interface BridgeSession extends IoSessionEx {

    TypedAttributeKey<ResourceAddress> LOCAL_ADDRESS = new TypedAttributeKey<>(BridgeSession.class, "localAddress");
    TypedAttributeKey<ResourceAddress> REMOTE_ADDRESS = new TypedAttributeKey<>(BridgeSession.class, "remoteAddress");
}
