/*
 * Stand-in for a session of the host gateway's "tcp" transport: one socket, heap buffers, and the
 * transport's one IO thread.
 */
package org.welnetia.gateway.transport.tcp;

import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChain;
import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoProcessor;
import org.apache.mina.core.service.TransportMetadata;
import org.apache.mina.core.session.AbstractIoSession;
import org.welnetia.mina.core.buffer.IoBufferAllocatorEx;
import org.welnetia.mina.core.buffer.IoBufferEx;
import org.welnetia.mina.core.session.IoSessionEx;

final class TcpSession extends AbstractIoSession implements IoSessionEx {

    private static final IoBufferAllocatorEx<IoBufferEx> ALLOCATOR = new IoBufferAllocatorEx<IoBufferEx>() {
        @Override
        public ByteBuffer allocate(int capacity) {
            return ByteBuffer.allocate(capacity);
        }

        @Override
        public IoBufferEx wrap(ByteBuffer nioBuffer, int flags) {
            return new IoBufferEx(IoBuffer.wrap(nioBuffer));
        }
    };

    final Socket socket;
    private final TcpService service;
    private final IoHandler handler;
    private final IoFilterChain filterChain = new DefaultIoFilterChain(this);

    TcpSession(TcpService service, Socket socket, IoHandler handler) {
        super(service);
        this.config = service.getSessionConfig();
        this.service = service;
        this.socket = socket;
        this.handler = handler;
    }

    @Override
    public IoProcessor<TcpSession> getProcessor() {
        return service;
    }

    @Override
    public IoHandler getHandler() {
        return handler;
    }

    @Override
    public IoFilterChain getFilterChain() {
        return filterChain;
    }

    @Override
    public TransportMetadata getTransportMetadata() {
        return service.getTransportMetadata();
    }

    @Override
    public SocketAddress getLocalAddress() {
        return socket.getLocalSocketAddress();
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return socket.getRemoteSocketAddress();
    }

    @Override
    public IoBufferAllocatorEx<IoBufferEx> getBufferAllocator() {
        return ALLOCATOR;
    }

    @Override
    public Thread getIoThread() {
        return service.ioThread;
    }

    @Override
    public Executor getIoExecutor() {
        return service.ioExecutor;
    }
}
