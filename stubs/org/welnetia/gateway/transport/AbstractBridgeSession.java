/*
 * Stand-in for the host gateway's AbstractBridgeSession: a MINA session carried over a parent
 * session, sharing the parent's allocator and IO thread.
 */
package org.welnetia.gateway.transport;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.apache.mina.core.filterchain.DefaultIoFilterChain;
import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.TransportMetadata;
import org.apache.mina.core.session.AbstractIoSession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.core.write.WriteRequestQueue;
import org.welnetia.gateway.resource.address.ResourceAddress;
import org.welnetia.gateway.transport.bridge.CachingMessageEncoder;
import org.welnetia.mina.core.buffer.IoBufferAllocatorEx;
import org.welnetia.mina.core.service.IoProcessorEx;
import org.welnetia.mina.core.service.IoServiceEx;
import org.welnetia.mina.core.session.IoSessionEx;

public abstract class AbstractBridgeSession<S extends AbstractBridgeSession<S, B>, B> extends AbstractIoSession
        implements BridgeSession {

    private final IoProcessorEx<S> processor;
    private final ResourceAddress localAddress;
    private final ResourceAddress remoteAddress;
    private final IoSessionEx parent;
    private final IoBufferAllocatorEx<?> allocator;
    private final IoFilterChain filterChain = new DefaultIoFilterChain(this);
    private volatile IoHandler handler;

    protected AbstractBridgeSession(IoServiceEx service, IoProcessorEx<S> processor, ResourceAddress localAddress,
                                    ResourceAddress remoteAddress, IoSessionEx parent,
                                    IoBufferAllocatorEx<?> allocator, Direction direction) {
        super(service);
        this.config = service.getSessionConfig();
        this.processor = processor;
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
        this.parent = parent;
        this.allocator = allocator;
    }

    public abstract CachingMessageEncoder getMessageEncoder();

    public IoSessionEx getParent() {
        return parent;
    }

    @Override
    public IoProcessorEx<S> getProcessor() {
        return processor;
    }

    @Override
    public IoFilterChain getFilterChain() {
        return filterChain;
    }

    @Override
    public IoHandler getHandler() {
        return handler;
    }

    public void setHandler(IoHandler handler) {
        this.handler = handler;
    }

    @Override
    public TransportMetadata getTransportMetadata() {
        return getService().getTransportMetadata();
    }

    @Override
    public ResourceAddress getLocalAddress() {
        return localAddress;
    }

    @Override
    public ResourceAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public IoBufferAllocatorEx<?> getBufferAllocator() {
        return allocator;
    }

    @Override
    public Thread getIoThread() {
        return parent.getIoThread();
    }

    @Override
    public Executor getIoExecutor() {
        return parent.getIoExecutor();
    }

    /**
     * Reports the cause to the handler, then closes the session.
     */
    public void reset(Throwable cause) {
        filterChain.fireExceptionCaught(cause);
        closeNow();
    }

    /**
     * Where closeOnFlush ends, once the writes queued before it are flushed.
     */
    protected void doCloseOnFlush() {
        closeNow();
    }

    final class WriteQueue extends ConcurrentLinkedQueue<WriteRequest> implements WriteRequestQueue {
        private static final long serialVersionUID = 1L;

        @Override
        public WriteRequest poll(IoSession session) {
            WriteRequest request = poll();
            if (request == CLOSE_REQUEST) {
                doCloseOnFlush();
                return null;
            }
            return request;
        }

        @Override
        public void offer(IoSession session, WriteRequest request) {
            offer(request);
        }

        @Override
        public boolean isEmpty(IoSession session) {
            return isEmpty();
        }

        @Override
        public void clear(IoSession session) {
            clear();
        }

        @Override
        public void dispose(IoSession session) {
            clear();
        }
    }
}
