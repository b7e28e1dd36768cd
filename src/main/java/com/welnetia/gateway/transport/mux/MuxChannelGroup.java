/*
 * Holds the per-connection state of an accepted mux link. That state is the logical name agreed in
 * the handshake and the map from channel number to sub-session, kept on the parent session under
 * KEY.
 */
package com.welnetia.gateway.transport.mux;

import java.io.IOException;
import java.util.Objects;

import org.agrona.collections.Long2ObjectHashMap;
import org.welnetia.gateway.transport.TypedAttributeKey;

class MuxChannelGroup
{
    static final TypedAttributeKey<MuxChannelGroup> KEY = new TypedAttributeKey<>(MuxChannelGroup.class, "channelGroup");

    final String logicalName;
    final Long2ObjectHashMap<MuxSession> sessions;
    long channel;

    MuxChannelGroup(
        String logicalName)
    {
        this.logicalName = Objects.requireNonNull(logicalName);
        this.sessions = new Long2ObjectHashMap<MuxSession>();
    }

    /**
     * Called when the parent connection closes. Sub-sessions that are already closing are just
     * removed from their processor, and the rest are reset with an IOException reporting early
     * termination. The map itself is not cleared.
     */
    void close()
    {
        for (MuxSession muxSession : sessions.values())
        {
            if (muxSession.isClosing())
            {
                muxSession.getProcessor().remove(muxSession);
            }
            else
            {
                Throwable exception = new IOException("Early termination of IO session").fillInStackTrace();
                muxSession.reset(exception);
            }
        }
    }
}
