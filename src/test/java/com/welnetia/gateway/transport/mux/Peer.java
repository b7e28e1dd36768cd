/*
 * Writes mux frames with DataOutputStream in big-endian order, each a one-byte kind followed by
 * its fields. It reads frames back as short strings such as "OPEN 0" or "EOF" that the tests
 * compare directly. Static helpers pick free ports and build loopback tcp and mux addresses, and
 * the Recorder turns a handler's callbacks into a queue of such strings that the tests drain in
 * order.
 */
package com.welnetia.gateway.transport.mux;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.welnetia.gateway.resource.address.ResourceAddress;
import org.welnetia.gateway.resource.address.ResourceAddressFactory;
import org.welnetia.gateway.resource.address.ResourceOptions;
import org.welnetia.mina.core.buffer.IoBufferEx;

/**
 * A mux peer over a plain socket that writes frames as bytes and reads them back as text, and
 * what the tests share.
 */
final class Peer implements Closeable
{
    /**
     * The configuration passed to TransportFactory to turn the mux feature on.
     */
    static final Map<String, String> MUX_ON = Map.of("feature.mux.transport", "true");

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    Peer(Socket socket) throws IOException
    {
        this.socket = socket;
        // Every read waits at most five seconds, so a missing frame fails with
        // SocketTimeoutException instead of hanging.
        socket.setSoTimeout(5000);
        this.in = new DataInputStream(socket.getInputStream());
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    static int freePort() throws IOException
    {
        // Port 0 lets the system choose a port. The socket is closed before returning, so the port
        // is free but not reserved.
        try (ServerSocket server = new ServerSocket(0))
        {
            return server.getLocalPort();
        }
    }

    static ResourceAddress address(String location, ResourceAddress transport, String nextProtocol)
    {
        ResourceOptions options = ResourceOptions.FACTORY.newResourceOptions();
        options.setOption(ResourceAddress.TRANSPORT, transport);
        options.setOption(ResourceAddress.NEXT_PROTOCOL, nextProtocol);
        return new ResourceAddressFactory().newResourceAddress(location, options);
    }

    static ResourceAddress mux(String name, int port, String nextProtocol)
    {
        // The mux address sits over a tcp address on localhost at the given port.
        return address("mux://" + name, address("tcp://localhost:" + port, null, null), nextProtocol);
    }

    static IoBufferEx buffer(String text)
    {
        return new IoBufferEx(IoBuffer.wrap(text.getBytes(UTF_8)));
    }

    void handshake(String name) throws IOException
    {
        // A handshake frame is kind 0, a one-byte name length, then the name bytes.
        out.writeByte(0x00);
        writeString(name.getBytes(UTF_8), 1);
    }

    void error(int code) throws IOException
    {
        out.writeByte(0x01);
        out.writeShort(code);
        out.flush();
    }

    void open(long channel) throws IOException
    {
        // An open frame is kind 0x11, an eight-byte channel, and an options byte; 0 means no
        // optional strings follow.
        out.writeByte(0x11);
        out.writeLong(channel);
        out.writeByte(0);
        out.flush();
    }

    void data(long channel, String text) throws IOException
    {
        // A data frame is kind 0x12, the channel, a two-byte length, then the text bytes.
        out.writeByte(0x12);
        out.writeLong(channel);
        writeString(text.getBytes(UTF_8), 2);
    }

    void close(long channel, int code) throws IOException
    {
        out.writeByte(0x13);
        out.writeLong(channel);
        out.writeShort(code);
        out.flush();
    }

    String read() throws IOException
    {
        // in.read returns -1 at end of stream, reported as EOF. The later reads throw EOFException
        // if the stream ends partway through a frame.
        int id = in.read();
        switch (id)
        {
        case -1:
            return "EOF";
        case 0x00:
            return "HANDSHAKE " + readString(in.readUnsignedByte());
        case 0x01:
            return "ERROR " + in.readUnsignedShort();
        case 0x11:
            String open = "OPEN " + in.readLong();
            int options = in.readUnsignedByte();
            // Bit 0x01 adds a string with a one-byte length, and bit 0x02 a string with a two-byte
            // length, in that order. For example, options 0x03 on channel 2 reads as "OPEN 2
            // <first> <second>".
            open += ((options & 0x01) != 0) ? " " + readString(in.readUnsignedByte()) : "";
            return open + (((options & 0x02) != 0) ? " " + readString(in.readUnsignedShort()) : "");
        case 0x12:
            return "DATA " + in.readLong() + " " + readString(in.readUnsignedShort());
        case 0x13:
            return "CLOSE " + in.readLong() + " " + in.readUnsignedShort();
        default:
            // An unknown kind is reported by its number, and its fields are left unread.
            return "UNKNOWN " + id;
        }
    }

    @Override
    public void close() throws IOException
    {
        socket.close();
    }

    private void writeString(byte[] bytes, int prefixSize) throws IOException
    {
        if (prefixSize == 1)
        {
            // The prefix holds at most 255 bytes for one-byte lengths and 65535 for two-byte
            // lengths, so callers keep their strings within those limits.
            out.writeByte(bytes.length);
        }
        else
        {
            out.writeShort(bytes.length);
        }
        out.write(bytes);
        out.flush();
    }

    private String readString(int size) throws IOException
    {
        byte[] bytes = new byte[size];
        in.readFully(bytes);
        return new String(bytes, UTF_8);
    }

    /**
     * Records a handler's events as text, and echoes what it receives when asked to.
     */
    static final class Recorder extends IoHandlerAdapter
    {
        /**
         * The queue is thread-safe, because the handler callbacks add events from I/O threads
         * while the test thread polls.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        private final boolean echo;
        /**
         * Volatile so the test thread sees the session most recently opened by an I/O thread.
         */
        volatile MuxSession last;

        Recorder(boolean echo)
        {
            this.echo = echo;
        }

        @Override
        public void sessionOpened(IoSession session)
        {
            last = (MuxSession) session;
            events.add("opened " + last.getChannel());
        }

        @Override
        public void messageReceived(IoSession session, Object message)
        {
            IoBufferEx buf = (IoBufferEx) message;
            // Decoding a duplicate keeps the buffer whole for the echo below.
            events.add("received " + ((MuxSession) session).getChannel() + " " + UTF_8.decode(buf.buf().duplicate()));
            if (echo)
            {
                session.write(buf);
            }
        }

        @Override
        public void sessionClosed(IoSession session)
        {
            events.add("closed " + ((MuxSession) session).getChannel());
        }

        String next() throws InterruptedException
        {
            // Returns null if no event comes within five seconds, so an assertEquals fails instead
            // of blocking.
            return events.poll(5, TimeUnit.SECONDS);
        }
    }
}
