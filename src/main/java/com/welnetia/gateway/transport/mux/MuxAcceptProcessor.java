/*
 * Announces each accepted mux sub-session to the peer by writing an open message for its channel
 * on the parent connection, then hands it to the base processor.
 */
package com.welnetia.gateway.transport.mux;

import com.welnetia.gateway.transport.mux.message.MuxOpenMessage;

import org.welnetia.mina.core.session.IoSessionEx;

public final class MuxAcceptProcessor extends MuxProcessor
{
    @Override
    protected void add0(
        MuxSession session)
    {
        IoSessionEx parent = session.getParent();
        long channel = session.getChannel();

        MuxOpenMessage message = new MuxOpenMessage(channel);
        parent.write(message);

        super.add0(session);
    }
}
