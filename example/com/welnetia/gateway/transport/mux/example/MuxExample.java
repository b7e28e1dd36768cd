/*
 * The start: does the host's part for the mux transport, through the host stand-in in stubs/, with
 * the mux feature turned on in the host's configuration.
 */
package com.welnetia.gateway.transport.mux.example;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.welnetia.gateway.resource.address.mux.MuxResourceAddress;
import com.welnetia.gateway.transport.mux.MuxConnector;
import com.welnetia.gateway.transport.mux.MuxSession;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.welnetia.gateway.resource.address.ResourceAddress;
import org.welnetia.gateway.resource.address.ResourceAddressFactory;
import org.welnetia.gateway.resource.address.ResourceOptions;
import org.welnetia.gateway.transport.Transport;
import org.welnetia.gateway.transport.TransportFactory;
import org.welnetia.mina.core.buffer.IoBufferEx;

public final class MuxExample {

    private static final String USAGE = "usage: accept NAME tcp://HOST:PORT"
            + " | connect NAME tcp://HOST:PORT TEXT..." + " | init NAME tcp://HOST:PORT MAX";

    public static void main(String[] args) throws Exception {
        // With fewer than three arguments the mode stays empty, so no mode matches and valid
        // starts false. Reading args[2] below then throws, which the catch also turns into the
        // usage message.
        String mode = (args.length >= 3) ? args[0] : "";
        // && binds tighter than ||, so each mode is checked against its own argument count: accept
        // takes exactly three, connect at least four (one or more texts), and init exactly four.
        boolean valid = mode.equals("accept") && args.length == 3 || mode.equals("connect") && args.length >= 4
                || mode.equals("init") && args.length == 4;
        ResourceAddressFactory addressFactory = new ResourceAddressFactory();
        ResourceOptions options = ResourceOptions.FACTORY.newResourceOptions();
        try {
            // The tcp address gets fresh options of its own, so it carries no transport beneath
            // it; a malformed location throws here and lands in the catch.
            ResourceAddress transport = addressFactory.newResourceAddress(args[2], ResourceOptions.FACTORY.newResourceOptions());
            valid &= "tcp".equals(transport.getResource().getScheme()) && transport.getResource().getPort() > 0;
            options.setOption(ResourceAddress.TRANSPORT, transport);
            if (mode.equals("init")) {
                // Integer.valueOf throws NumberFormatException on a non-number, a
                // RuntimeException, so a bad MAX also ends in the usage message.
                options.setOption(MuxResourceAddress.CONNECTION_RETRY_MAXIMUM_INTERVAL, Integer.valueOf(args[3]));
            }
        }
        catch (RuntimeException e) {
            // This covers too few arguments as well as an unparsable location or MAX.
            valid = false;
        }
        if (!valid) {
            System.err.println(USAGE);
            // Exit code 2 marks a usage error, apart from the 1 that connect uses when a
            // connection fails.
            System.exit(2);
        }

        // The host makes the mux transport only when this property reads true; without it
        // getTransport returns null, as the factory test checks.
        Transport mux = new TransportFactory(Map.of("feature.mux.transport", "true")).getTransport("mux");
        // The mux address is named by args[1], and its options carry the tcp transport and, for
        // init, the retry maximum.
        ResourceAddress address = addressFactory.newResourceAddress("mux://" + args[1], options);
        switch (mode) {
        case "accept":
            mux.getAcceptor().bind(address, new IoHandlerAdapter() {
                @Override
                public void messageReceived(IoSession session, Object message) {
                    IoBufferEx buf = (IoBufferEx) message;
                    System.out.printf("channel %d received: %s%n", channel(session), text(buf));
                    // The echo writes back the same buffer it received, on the same channel.
                    session.write(buf);
                }

                @Override
                public void sessionClosed(IoSession session) {
                    System.out.printf("channel %d closed%n", channel(session));
                }
            }, null);
            System.out.println("accepting " + address);
            // Joining the current thread never returns, so the process keeps serving until it is
            // killed.
            Thread.currentThread().join();
            break;
        case "init":
            ((MuxConnector) mux.getConnector()).connectInit(address);
            Thread.currentThread().join();
            break;
        default:
            // Every argument after the address is a text, and each text gets its own channel.
            connect(mux, address, Arrays.asList(args).subList(3, args.length));
        }
    }

    private static void connect(Transport mux, ResourceAddress address, List<String> texts) throws InterruptedException {
        // The count starts at one per text, and each channel's close counts it down once.
        CountDownLatch closed = new CountDownLatch(texts.size());
        IoHandler handler = new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                System.out.printf("channel %d echo: %s%n", channel(session), text((IoBufferEx) message));
                // The channel closes as soon as its echo arrives, so each text gets exactly one
                // reply.
                session.closeNow();
            }

            @Override
            public void sessionClosed(IoSession session) {
                System.out.printf("channel %d closed%n", channel(session));
                closed.countDown();
            }
        };
        for (String text : texts) {
            ConnectFuture future = mux.getConnector().connect(address, handler, null).awaitUninterruptibly();
            if (!future.isConnected()) {
                // The first failed connect exits with 1, even if channels opened for earlier texts
                // are still open.
                System.err.println("connect failed: " + future.getException());
                System.exit(1);
            }
            future.getSession().write(new IoBufferEx(IoBuffer.wrap(text.getBytes(UTF_8))));
        }
        // The exit code is 0 only if every channel closed within ten seconds, and 1 otherwise.
        System.exit(closed.await(10, TimeUnit.SECONDS) ? 0 : 1);
    }

    private static long channel(IoSession session) {
        // This cast holds only for sessions the mux transport made.
        return ((MuxSession) session).getChannel();
    }

    private static String text(IoBufferEx buf) {
        // Decoding a duplicate leaves the buffer's position alone, so the echo written after
        // printing still carries the whole text.
        return UTF_8.decode(buf.buf().duplicate()).toString();
    }
}
