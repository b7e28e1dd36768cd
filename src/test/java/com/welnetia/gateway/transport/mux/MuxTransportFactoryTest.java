/*
 * Checks that the host's TransportFactory yields the mux transport and protocol when its
 * configuration sets the feature property to true, and that the transport can both bind and
 * connect. Without the property the host returns null for mux, and making the transport directly
 * throws UnsupportedOperationException.
 */
package com.welnetia.gateway.transport.mux;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.apache.mina.core.future.ConnectFuture;
import org.junit.jupiter.api.Test;
import org.welnetia.gateway.resource.address.ResourceAddress;
import org.welnetia.gateway.transport.Transport;
import org.welnetia.gateway.transport.TransportFactory;

/**
 * J1: the host finds the mux transport, makes it only when the feature is on, and equips it.
 */
class MuxTransportFactoryTest
{
    @Test
    void theHostMakesAnEquippedMuxTransportWhenTheFeatureIsOn() throws Exception
    {
        TransportFactory host = new TransportFactory(Peer.MUX_ON);
        Transport mux = host.getTransport("mux");
        assertInstanceOf(MuxTransport.class, mux);
        // The protocol is one shared constant, so identity is checked rather than equality.
        assertSame(MuxProtocol.MUXOR, host.getProtocol("mux"));

        // binding and connecting go through the injected bridge service and address factories
        ResourceAddress address = Peer.mux("echo", Peer.freePort(), null);
        mux.getAcceptor().bind(address, new Peer.Recorder(false), null);
        ConnectFuture future = mux.getConnector().connect(address, new Peer.Recorder(false), null);
        assertTrue(future.awaitUninterruptibly(5000) && future.isConnected());
        mux.getAcceptor().unbind(address);
    }

    @Test
    void withTheFeatureOffThereIsNoMuxTransport()
    {
        // An empty configuration lacks the key, which reads as false and turns the feature off.
        assertNull(new TransportFactory(Map.of()).getTransport("mux"));
        assertThrows(UnsupportedOperationException.class, () -> new MuxTransportFactory().newTransport(Map.of()));
    }
}
