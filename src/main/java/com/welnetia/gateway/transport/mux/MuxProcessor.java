/*
 * Turns a multiplexed child session's writes and removal into framed messages on the shared parent
 * connection. Outgoing buffers are wrapped in data messages tagged with the session's channel
 * number. Removing a session first sends a close message for that channel. Only then does it
 * decide whether the inherited removal should also run.
 */
package com.welnetia.gateway.transport.mux;

import com.welnetia.gateway.transport.mux.message.MuxCloseMessage;
import com.welnetia.gateway.transport.mux.message.MuxDataMessage;
import com.welnetia.gateway.transport.mux.message.MuxMessage;

import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoProcessor;
import org.apache.mina.core.write.WriteRequest;
import org.welnetia.gateway.transport.BridgeAcceptProcessor;
import org.welnetia.mina.core.buffer.IoBufferEx;
import org.welnetia.mina.core.session.IoSessionEx;

public abstract class MuxProcessor extends BridgeAcceptProcessor<MuxSession> implements IoProcessor<MuxSession> {

    @SuppressWarnings("boxing")
    @Override
    protected void removeInternal(MuxSession session) {
        IoSessionEx parent = session.getParent();
        long channel = session.getChannel();
        // The close is written before the group check, so the peer hears that this channel ended
        // even while other channels keep the parent open.
        MuxMessage message = new MuxCloseMessage(channel, 0);
        parent.write(message);
        MuxChannelGroup channelGroup = MuxChannelGroup.KEY.get(parent);
        // The inherited removal runs only when no channel group is attached to the parent or the
        // group holds no sessions; otherwise it is skipped.
        if ((channelGroup == null) || channelGroup.sessions.isEmpty()) {
            super.removeInternal(session);
        }
    }

    @Override
    protected WriteFuture flushNow(MuxSession session, IoSessionEx parent, IoBufferEx buf, IoFilterChain filterChain,
            WriteRequest request) {
        long channel = session.getChannel();
        MuxMessage message = new MuxDataMessage(channel, buf);
        return flushNowInternal(parent, message, buf, filterChain, request);
    }
}
