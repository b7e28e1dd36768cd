/*
 * Stand-in for the host gateway's transport metadata, by name.
 */
package org.welnetia.gateway.transport;

import java.net.SocketAddress;

import org.apache.mina.core.session.IoSessionConfig;

public class DefaultTransportMetadata extends org.apache.mina.core.service.DefaultTransportMetadata {

    public DefaultTransportMetadata(String name) {
        super("welnetia", name, false, true, SocketAddress.class, IoSessionConfig.class, Object.class);
    }
}
