/*
 * Stand-in for the host gateway's "tcp" transport, acceptor and connector in one: real sockets
 * (java.net), every event of its sessions on one IO thread, bindings counted per address.
 */
package org.welnetia.gateway.transport.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.DefaultConnectFuture;
import org.apache.mina.core.future.DefaultIoFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.service.AbstractIoService;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoProcessor;
import org.apache.mina.core.service.TransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.core.session.IoSessionInitializer;
import org.apache.mina.core.write.WriteRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.welnetia.gateway.resource.address.ResourceAddress;
import org.welnetia.gateway.resource.address.ResourceAddressFactory;
import org.welnetia.gateway.resource.address.ResourceOptions;
import org.welnetia.gateway.transport.BridgeAcceptor;
import org.welnetia.gateway.transport.BridgeConnector;
import org.welnetia.gateway.transport.BridgeSession;
import org.welnetia.gateway.transport.BridgeSessionInitializer;
import org.welnetia.gateway.transport.DefaultIoSessionConfigEx;
import org.welnetia.gateway.transport.DefaultTransportMetadata;
import org.welnetia.mina.core.future.UnbindFuture;

public final class TcpService extends AbstractIoService
        implements BridgeAcceptor, BridgeConnector, IoProcessor<TcpSession> {

    private static final Logger LOGGER = LoggerFactory.getLogger("transport.tcp");
    private static final TransportMetadata METADATA = new DefaultTransportMetadata("tcp");

    private final Map<String, Binding> bindings = new HashMap<>();
    private ResourceAddressFactory addressFactory;
    volatile Thread ioThread;
    final ThreadPoolExecutor ioExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), runnable -> {
                ioThread = new Thread(runnable, "tcp-io");
                ioThread.setDaemon(true);
                return ioThread;
            });

    TcpService() {
        super(new DefaultIoSessionConfigEx(), Runnable::run);
        ioExecutor.prestartCoreThread();
    }

    @Resource(name = "resourceAddressFactory")
    public void setResourceAddressFactory(ResourceAddressFactory addressFactory) {
        this.addressFactory = addressFactory;
    }

    @Override
    public TransportMetadata getTransportMetadata() {
        return METADATA;
    }

    @Override
    public IoSessionConfig getSessionConfig() {
        return sessionConfig;
    }

    @Override
    public synchronized <T extends IoFuture> void bind(ResourceAddress address, IoHandler handler,
                                                       BridgeSessionInitializer<T> initializer) {
        URI location = address.getResource();
        Binding binding = bindings.get(location.getAuthority());
        if (binding != null) {
            if (binding.handler != handler) {
                throw new IllegalStateException("Already bound with another handler: " + address);
            }
            binding.count++;
            return;
        }
        try {
            ServerSocket server = new ServerSocket(location.getPort(), 50, InetAddress.getByName(location.getHost()));
            bindings.put(location.getAuthority(), new Binding(server, handler));
            daemon(new Thread(() -> accept(server, address, handler, initializer), "tcp-accept " + location)).start();
        }
        catch (IOException e) {
            throw new RuntimeIoException("Cannot bind " + address, e);
        }
    }

    @Override
    public synchronized UnbindFuture unbind(ResourceAddress address) {
        String authority = address.getResource().getAuthority();
        Binding binding = bindings.get(authority);
        if (binding != null && --binding.count == 0) {
            bindings.remove(authority);
            try {
                binding.server.close();
            }
            catch (IOException e) {
                LOGGER.warn("Error closing {}: {}", address, e.toString());
            }
        }
        return new Unbound();
    }

    @Override
    public <T extends ConnectFuture> ConnectFuture connect(ResourceAddress address, IoHandler handler,
                                                           IoSessionInitializer<T> initializer) {
        ConnectFuture future = new DefaultConnectFuture();
        URI location = address.getResource();
        CompletableFuture.runAsync(() -> {
            try {
                Socket socket = new Socket(location.getHost(), location.getPort());
                LOGGER.info("Connected to {} from {}", address, socket.getLocalSocketAddress());
                ResourceAddress localAddress = address(socket.getLocalAddress(), socket.getLocalPort());
                ioExecutor.execute(() -> open(socket, localAddress, address, handler, initializer, future));
            }
            catch (IOException e) {
                LOGGER.info("Failed to connect to {}: {}", address, e.toString());
                ioExecutor.execute(() -> future.setException(e));
            }
        });
        return future;
    }

    private void accept(ServerSocket server, ResourceAddress address, IoHandler handler,
                        IoSessionInitializer<?> initializer) {
        try {
            while (true) {
                Socket socket = server.accept();
                LOGGER.info("Accepted {} on {}", socket.getRemoteSocketAddress(), address);
                ResourceAddress remoteAddress = address(socket.getInetAddress(), socket.getPort());
                ioExecutor.execute(() -> open(socket, address, remoteAddress, handler, initializer, null));
            }
        }
        catch (IOException e) {
            LOGGER.debug("Stopped accepting on {}: {}", address, e.toString());
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void open(Socket socket, ResourceAddress localAddress, ResourceAddress remoteAddress, IoHandler handler,
                      IoSessionInitializer initializer, ConnectFuture future) {
        TcpSession session = new TcpSession(this, socket, handler);
        initSession(session, future, (s, f) -> {
            BridgeSession.LOCAL_ADDRESS.set(s, localAddress);
            BridgeSession.REMOTE_ADDRESS.set(s, remoteAddress);
            if (initializer != null) {
                initializer.initializeSession(s, f);
            }
        });
        getListeners().fireSessionCreated(session);
        add(session);
    }

    private ResourceAddress address(InetAddress host, int port) {
        try {
            URI location = new URI("tcp", null, host.getHostAddress(), port, null, null, null);
            return addressFactory.newResourceAddress(location.toString(), ResourceOptions.FACTORY.newResourceOptions());
        }
        catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Starts reading the session's socket; each read is fired on the IO thread.
     */
    @Override
    public void add(TcpSession session) {
        daemon(new Thread(() -> {
            byte[] bytes = new byte[8192];
            try {
                for (int n; (n = session.socket.getInputStream().read(bytes)) != -1; ) {
                    IoBuffer buf = IoBuffer.wrap(Arrays.copyOf(bytes, n));
                    ioExecutor.execute(() -> session.getFilterChain().fireMessageReceived(buf));
                }
            }
            catch (IOException e) {
                LOGGER.debug("Read failed on {}: {}", session, e.toString());
            }
            ioExecutor.execute(session::closeNow);
        }, "tcp-read " + session.getId())).start();
    }

    @Override
    public void write(TcpSession session, WriteRequest request) {
        session.getWriteRequestQueue().offer(session, request);
        flush(session);
    }

    @Override
    public void flush(TcpSession session) {
        synchronized (session.socket) {
            for (WriteRequest request; (request = session.getWriteRequestQueue().poll(session)) != null; ) {
                IoBuffer buf = (IoBuffer) request.getMessage();
                byte[] bytes = new byte[buf.remaining()];
                buf.get(bytes);
                try {
                    session.socket.getOutputStream().write(bytes);
                    WriteRequest written = request;
                    ioExecutor.execute(() -> session.getFilterChain().fireMessageSent(written));
                }
                catch (IOException e) {
                    request.getFuture().setException(e);
                    ioExecutor.execute(() -> session.getFilterChain().fireExceptionCaught(e));
                }
            }
        }
    }

    @Override
    public void remove(TcpSession session) {
        LOGGER.info("Closed {}", session);
        try {
            session.socket.close();
        }
        catch (IOException e) {
            LOGGER.debug("Error closing {}: {}", session, e.toString());
        }
        ioExecutor.execute(() -> getListeners().fireSessionDestroyed(session));
    }

    @Override
    public void updateTrafficControl(TcpSession session) {
        // reads and writes are never suspended here
    }

    @Override
    protected void dispose0() {
        ioExecutor.shutdown();
    }

    private static Thread daemon(Thread thread) {
        thread.setDaemon(true);
        return thread;
    }

    private static final class Binding {
        final ServerSocket server;
        final IoHandler handler;
        int count = 1;

        Binding(ServerSocket server, IoHandler handler) {
            this.server = server;
            this.handler = handler;
        }
    }

    private static final class Unbound extends DefaultIoFuture implements UnbindFuture {
        Unbound() {
            super(null);
            setValue(Boolean.TRUE);
        }
    }
}
