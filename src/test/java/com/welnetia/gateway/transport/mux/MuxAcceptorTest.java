/*
 * Binds a mux acceptor address on a free loopback port before each test and unbinds it after. Each
 * test then drives the acceptor from a raw socket Peer that speaks frame bytes, while an echoing
 * Recorder logs channel events. The tests compare the frames the peer reads against the events the
 * handler records, in order.
 */
package com.welnetia.gateway.transport.mux;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.welnetia.gateway.resource.address.ResourceAddress;
import org.welnetia.gateway.transport.BridgeAcceptor;
import org.welnetia.gateway.transport.TransportFactory;

/**
 * J2 to J4: the acceptor over a real loopback port, with a plain socket as its peer.
 */
class MuxAcceptorTest
{
    private final BridgeAcceptor acceptor = new TransportFactory(Peer.MUX_ON).getTransport("mux").getAcceptor();
    private final Peer.Recorder handler = new Peer.Recorder(true);
    /**
     * bind sets these anew before each test, because every test needs its own free port.
     */
    private int port;
    private ResourceAddress address;

    @BeforeEach
    void bind() throws Exception
    {
        port = Peer.freePort();
        address = Peer.mux("echo", port, null);
        acceptor.bind(address, handler, null);
    }

    @AfterEach
    void unbind()
    {
        acceptor.unbind(address);
    }

    @Test
    void aChannelRoundTrip() throws Exception
    {
        try (Peer peer = new Peer(new Socket("localhost", port)))
        {
            peer.handshake("echo");
            // The acceptor answers a matching handshake by sending back its own name.
            assertEquals("HANDSHAKE echo", peer.read());
            peer.open(0);
            assertEquals("OPEN 0", peer.read());
            assertEquals("opened 0", handler.next());

            peer.data(0, "hello");
            assertEquals("received 0 hello", handler.next());
            assertEquals("DATA 0 hello", peer.read());

            peer.close(0, 0);
            assertEquals("CLOSE 0 0", peer.read());
            assertEquals("closed 0", handler.next());
        }
    }

    @Test
    void refusedHandshakesCloseTheConnection() throws Exception
    {
        try (Peer peer = new Peer(new Socket("localhost", port)))
        {
            // An empty name is refused with error code 1 and then the connection is dropped. A
            // different name is dropped with no error, and so is a second handshake on a
            // connection already accepted.
            peer.handshake("");
            assertEquals("ERROR 1", peer.read());
            assertEquals("EOF", peer.read());
        }
        try (Peer peer = new Peer(new Socket("localhost", port)))
        {
            peer.handshake("other");
            assertEquals("EOF", peer.read());
        }
        try (Peer peer = new Peer(new Socket("localhost", port)))
        {
            peer.handshake("echo");
            assertEquals("HANDSHAKE echo", peer.read());
            peer.handshake("echo");
            assertEquals("EOF", peer.read());
        }
    }

    @Test
    void channelRulesAndCloses() throws Exception
    {
        try (Peer peer = new Peer(new Socket("localhost", port)))
        {
            peer.handshake("echo");
            peer.read();
            peer.open(0);
            peer.read();
            assertEquals("opened 0", handler.next());

            // Reopening an open channel, or sending data on a channel never opened, is answered
            // with a close carrying code 1. The parent connection stays up, which the open of
            // channel 1 below confirms.
            peer.open(0);
            assertEquals("CLOSE 0 1", peer.read());
            peer.data(7, "lost");
            assertEquals("CLOSE 7 1", peer.read());

            // the handler's close is sent, and the session ends when the peer answers it
            handler.last.closeNow();
            assertEquals("CLOSE 0 0", peer.read());
            peer.close(0, 0);
            // The handler sees the close only after the peer's answering close arrives.
            assertEquals("closed 0", handler.next());

            peer.open(1);
            assertEquals("OPEN 1", peer.read());
            assertEquals("opened 1", handler.next());
        }
        // the parent's close ends its channels
        assertEquals("closed 1", handler.next());
    }

    @Test
    void unbindFreesThePort() throws Exception
    {
        acceptor.unbind(address);
        // A new ServerSocket on the same port would fail with BindException if the acceptor still
        // held it. The unbind after the test then runs on an address that is already unbound.
        new ServerSocket(port).close();
    }
}
