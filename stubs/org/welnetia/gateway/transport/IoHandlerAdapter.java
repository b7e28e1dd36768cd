/*
 * Stand-in for the host gateway's typed IoHandlerAdapter: each event goes to a do* method, a no-op
 * unless overridden.
 */
package org.welnetia.gateway.transport;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

@SuppressWarnings("unchecked")
public class IoHandlerAdapter<S extends IoSession> extends org.apache.mina.core.service.IoHandlerAdapter {

    @Override
    public final void sessionCreated(IoSession session) throws Exception {
        doSessionCreated((S) session);
    }

    @Override
    public final void sessionOpened(IoSession session) throws Exception {
        doSessionOpened((S) session);
    }

    @Override
    public final void sessionClosed(IoSession session) throws Exception {
        doSessionClosed((S) session);
    }

    @Override
    public final void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        doSessionIdle((S) session, status);
    }

    @Override
    public final void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        doExceptionCaught((S) session, cause);
    }

    @Override
    public final void messageReceived(IoSession session, Object message) throws Exception {
        doMessageReceived((S) session, message);
    }

    @Override
    public final void messageSent(IoSession session, Object message) throws Exception {
        doMessageSent((S) session, message);
    }

    protected void doSessionCreated(S session) throws Exception {
    }

    protected void doSessionOpened(S session) throws Exception {
    }

    protected void doSessionClosed(S session) throws Exception {
    }

    protected void doSessionIdle(S session, IdleStatus status) throws Exception {
    }

    protected void doExceptionCaught(S session, Throwable cause) throws Exception {
    }

    protected void doMessageReceived(S session, Object message) throws Exception {
    }

    protected void doMessageSent(S session, Object message) throws Exception {
    }
}
