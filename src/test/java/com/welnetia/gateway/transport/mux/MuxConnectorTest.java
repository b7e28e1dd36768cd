/*
 * Exercises the connector of one mux Transport made with the feature on, with one recording client
 * handler shared within each test. Some tests bind the transport's own acceptor on a free port;
 * others accept on a plain ServerSocket and read the raw frames the connector sends through Peer.
 * Besides channel setup, the tests check how a closed or failed parent connection is replaced, how
 * connectInit keeps redialing, and the schedule of retry delays.
 */
package com.welnetia.gateway.transport.mux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnetia.gateway.resource.address.mux.MuxResourceAddress;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.apache.mina.core.future.ConnectFuture;
import org.junit.jupiter.api.Test;
import org.welnetia.gateway.resource.address.ResourceAddress;
import org.welnetia.gateway.resource.address.ResourceAddressFactory;
import org.welnetia.gateway.resource.address.ResourceOptions;
import org.welnetia.gateway.transport.Transport;
import org.welnetia.gateway.transport.TransportFactory;

/**
 * J5 and J6: the connector over a real loopback port, against the acceptor or a plain socket.
 */
class MuxConnectorTest
{
    private final Transport mux = new TransportFactory(Peer.MUX_ON).getTransport("mux");
    private final MuxConnector connector = (MuxConnector) mux.getConnector();
    private final Peer.Recorder client = new Peer.Recorder(false);

    @Test
    void twoChannelsShareOneParent() throws Exception
    {
        int port = Peer.freePort();
        Peer.Recorder server = new Peer.Recorder(true);
        // The acceptor and the connector come from the same transport, and both addresses carry
        // the next protocol echo/1.
        mux.getAcceptor().bind(Peer.mux("echo", port, "echo/1"), server, null);
        ResourceAddress address = Peer.mux("echo", port, "echo/1");

        MuxSession first = (MuxSession) connect(address).getSession();
        MuxSession second = (MuxSession) connect(address).getSession();
        // Channels on one parent are numbered from 0 in the order they are connected.
        assertEquals(0, first.getChannel());
        assertEquals(1, second.getChannel());
        assertSame(first.getParent(), second.getParent());
        assertEquals("opened 0", server.next());
        assertEquals("opened 1", server.next());

        second.write(Peer.buffer("world"));
        assertEquals("received 1 world", server.next());
        // The client queue holds its own opens ahead of the echoed data; reading the server queue
        // first changes only which queue is drained first.
        assertEquals("opened 0", client.next());
        assertEquals("opened 1", client.next());
        assertEquals("received 1 world", client.next());

        // Closing one channel from the client closes it on both ends, while the parent and channel
        // 1 stay open.
        first.closeNow();
        assertEquals("closed 0", server.next());
        assertEquals("closed 0", client.next());
        mux.getAcceptor().unbind(address);
    }

    @Test
    void errorPaths() throws Exception
    {
        try (ServerSocket transport = new ServerSocket(0))
        {
            ConnectFuture future = connector.connect(Peer.mux("echo", transport.getLocalPort(), null), client, null);
            try (Peer peer = new Peer(transport.accept()))
            {
                // The connector sends the handshake and then opens channel 0 with no option flags.
                // The future completes even though the peer has not answered anything yet.
                assertEquals("HANDSHAKE echo", peer.read());
                assertEquals("OPEN 0", peer.read());
                assertTrue(future.awaitUninterruptibly(5000) && future.isConnected());

                // A handshake carrying the wrong name makes the connector send error 1. After the
                // peer's error, the connector closes the socket, which ends channel 0.
                peer.handshake("other");
                assertEquals("ERROR 1", peer.read());
                peer.error(1);
                assertEquals("EOF", peer.read());
                assertEquals("opened 0", client.next());
                assertEquals("closed 0", client.next());
            }
            // the closed parent is not reused: this thread's next connect opens a new one
            connector.connect(Peer.mux("echo", transport.getLocalPort(), null), client, null);
            // Without this timeout, accept would block forever if no new connection came.
            transport.setSoTimeout(5000);
            try (Peer peer = new Peer(transport.accept()))
            {
                assertEquals("HANDSHAKE echo", peer.read());
            }
        }

        int port = Peer.freePort();
        // Nothing listens on a port that was just freed, so the tcp connect is refused and the
        // future fails with ConnectException.
        ConnectFuture failed = connector.connect(Peer.mux("echo", port, null), client, null);
        assertTrue(failed.awaitUninterruptibly(5000));
        assertFalse(failed.isConnected());
        assertInstanceOf(ConnectException.class, failed.getException());
        // nor is the failed one, once the transport listens
        try (ServerSocket transport = new ServerSocket(port))
        {
            connect(Peer.mux("echo", port, null));
        }
    }

    @Test
    void connectInitKeepsOneParentConnectionOpen() throws Exception
    {
        try (ServerSocket transport = new ServerSocket(0))
        {
            // Each accept waits at most ten seconds, long enough for a redial after the first
            // connection closes.
            transport.setSoTimeout(10000);
            connector.connectInit(Peer.mux("echo", transport.getLocalPort(), null));
            try (Peer first = new Peer(transport.accept()))
            {
                // Closing this socket makes connectInit dial again, which is where the second
                // accept comes from.
                assertEquals("HANDSHAKE echo", first.read());
            }
            try (Peer second = new Peer(transport.accept()))
            {
                assertEquals("HANDSHAKE echo", second.read());
            }
        }
    }

    @Test
    void connectInitRetriesUntilTheTransportListens() throws Exception
    {
        int port = Peer.freePort();
        // Nothing listens yet, so the first attempts fail. Once the port opens, a later retry
        // reaches it within the ten-second accept timeout.
        connector.connectInit(Peer.mux("echo", port, null));
        Thread.sleep(300);
        try (ServerSocket transport = new ServerSocket(port))
        {
            transport.setSoTimeout(10000);
            try (Peer peer = new Peer(transport.accept()))
            {
                assertEquals("HANDSHAKE echo", peer.read());
            }
        }
    }

    @Test
    void aNegativeMaximumTurnsConnectInitOff() throws Exception
    {
        try (ServerSocket transport = new ServerSocket(0))
        {
            transport.setSoTimeout(1000);
            ResourceOptions options = ResourceOptions.FACTORY.newResourceOptions();
            options.setOption(ResourceAddress.TRANSPORT, Peer.address("tcp://localhost:" + transport.getLocalPort(), null, null));
            options.setOption(MuxResourceAddress.CONNECTION_RETRY_MAXIMUM_INTERVAL, -1);
            // The address is built by hand because Peer.mux sets no retry option. With a maximum
            // of -1 no connection is made, and accept times out after one second.
            connector.connectInit(new ResourceAddressFactory().newResourceAddress("mux://echo", options));
            assertThrows(SocketTimeoutException.class, transport::accept);
        }
    }

    @Test
    void retryDelaysDoubleUpToTheMaximum()
    {
        // With a maximum of 3, attempts 0 and 1 wait 0 s, then 1 s and 2 s; the next doubling to 4
        // s is capped at 3 s. Attempt 40 also gives 3, and with a maximum of 60, attempt 4 gets
        // the full 4 s.
        int[] expected = { 0, 0, 1, 2, 3, 3, 3 };
        for (int attempt = 0; attempt < expected.length; attempt++)
        {
            assertEquals(expected[attempt], connector.getDelayInSeconds(attempt, 3));
        }
        assertEquals(3, connector.getDelayInSeconds(40, 3));
        assertEquals(4, connector.getDelayInSeconds(4, 60));
    }

    private ConnectFuture connect(ResourceAddress address)
    {
        // The helper waits up to five seconds and fails the test unless the channel connected.
        ConnectFuture future = connector.connect(address, client, null);
        assertTrue(future.awaitUninterruptibly(5000) && future.isConnected());
        return future;
    }
}
