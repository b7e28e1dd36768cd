/*
 * When a connecting mux sub-session is added, writes an open message on the parent connection and
 * then hands the session to the base processor. The message carries the channel number, plus the
 * next protocol and transported URI read from the session's remote address.
 */
package com.welnetia.gateway.transport.mux;

import com.welnetia.gateway.transport.mux.message.MuxOpenMessage;

import java.net.URI;

import org.welnetia.gateway.resource.address.ResourceAddress;
import org.welnetia.mina.core.session.IoSessionEx;

public final class MuxConnectProcessor extends MuxProcessor
{
    @Override
    protected void add0(
        MuxSession session)
    {
        IoSessionEx parent = session.getParent();
        long channel = session.getChannel();

        // subchannel open
        ResourceAddress remoteAddress = session.getRemoteAddress();
        String nextProtocol = remoteAddress.getOption(ResourceAddress.NEXT_PROTOCOL);
        URI transportedURI = remoteAddress.getOption(ResourceAddress.TRANSPORTED_URI);
        // A missing transported URI is sent as null rather than failing.
        String transported = transportedURI != null ? transportedURI.toString() : null;
        MuxOpenMessage message = new MuxOpenMessage(channel, nextProtocol, transported);

        parent.write(message);

        super.add0(session);
    }
}
