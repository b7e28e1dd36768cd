/*
 * Represents one logical channel carried over a parent session. It borrows the parent's buffer
 * allocator and allows traffic in both directions. It also keeps the channel number that the
 * processor stamps on every data and close message sent for this session.
 */
package com.welnetia.gateway.transport.mux;

import org.welnetia.gateway.resource.address.ResourceAddress;
import org.welnetia.gateway.transport.AbstractBridgeSession;
import org.welnetia.gateway.transport.Direction;
import org.welnetia.gateway.transport.bridge.CachingMessageEncoder;
import org.welnetia.mina.core.buffer.IoBufferEx;
import org.welnetia.mina.core.service.IoProcessorEx;
import org.welnetia.mina.core.service.IoServiceEx;
import org.welnetia.mina.core.session.IoSessionEx;

public class MuxSession extends AbstractBridgeSession<MuxSession, IoBufferEx> {
    /**
     * Fixed for the session's whole life; it tells this session apart from the others that share
     * the same parent.
     */
    private final long channel;

    public MuxSession(IoServiceEx service, IoProcessorEx<MuxSession> processor, ResourceAddress localAddress,
                      ResourceAddress remoteAddress, IoSessionEx parent, long channel) {
        super(service, processor, localAddress, remoteAddress, parent, parent.getBufferAllocator(), Direction.BOTH);
        this.channel = channel;
    }

    @Override
    public CachingMessageEncoder getMessageEncoder() {
        return CachingMessageEncoder.IO_MESSAGE_ENCODER;
    }

    public long getChannel() {
        return channel;
    }

    @Override
    protected void doCloseOnFlush() {
        super.doCloseOnFlush();
    }
}
