/*
 * Stand-in for the host gateway's BridgeAcceptProcessor: each buffer written to a bridge session
 * is written on its parent session.
 */
package org.welnetia.gateway.transport;

import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.AbstractIoService;
import org.apache.mina.core.write.WriteRequest;
import org.welnetia.mina.core.buffer.IoBufferEx;
import org.welnetia.mina.core.service.IoProcessorEx;
import org.welnetia.mina.core.session.IoSessionEx;

public class BridgeAcceptProcessor<S extends AbstractBridgeSession<S, ?>> implements IoProcessorEx<S> {

    private volatile boolean disposed;

    @Override
    public void add(S session) {
        add0(session);
    }

    /**
     * Called as a session is added, before it is opened; nothing more is needed by default.
     */
    protected void add0(S session) {
    }

    @Override
    public void remove(S session) {
        removeInternal(session);
    }

    /**
     * Destroys the session: its service's listeners fire sessionDestroyed, so its handler sees
     * sessionClosed.
     */
    protected void removeInternal(S session) {
        ((AbstractIoService) session.getService()).getListeners().fireSessionDestroyed(session);
    }

    @Override
    public void write(S session, WriteRequest request) {
        session.getWriteRequestQueue().offer(session, request);
        flush(session);
    }

    @Override
    public void flush(S session) {
        for (WriteRequest request; (request = session.getWriteRequestQueue().poll(session)) != null; ) {
            flushNow(session, session.getParent(), (IoBufferEx) request.getMessage(), session.getFilterChain(), request);
        }
    }

    protected WriteFuture flushNow(S session, IoSessionEx parent, IoBufferEx buf, IoFilterChain filterChain,
                                   WriteRequest request) {
        return flushNowInternal(parent, buf, buf, filterChain, request);
    }

    protected WriteFuture flushNowInternal(IoSessionEx parent, Object message, IoBufferEx buf,
                                           IoFilterChain filterChain, WriteRequest request) {
        WriteFuture future = parent.write(message);
        filterChain.fireMessageSent(request);
        return future;
    }

    @Override
    public void updateTrafficControl(S session) {
        // reads and writes are never suspended on bridge sessions here
    }

    @Override
    public void dispose() {
        disposed = true;
    }

    @Override
    public boolean isDisposing() {
        return disposed;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
