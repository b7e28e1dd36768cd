/*
 * Gives MINA's codec filter an encoder and a decoder cached as attributes of the session, creating
 * each one on first request from that session's buffer allocator. Both getters share one lookup
 * helper and differ only in key and constructor, so repeated calls on a session return the same
 * instances.
 */
package com.welnetia.gateway.transport.mux.codec;

import java.util.function.Function;

import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.welnetia.mina.core.buffer.IoBufferAllocatorEx;
import org.welnetia.mina.core.session.IoSessionEx;

/**
 * Gives each session its own MuxEncoder and MuxDecoder over that session's buffer allocator, since
 * both keep state between calls.
 */
final class MuxCodecFactory implements ProtocolCodecFactory
{
    private static final AttributeKey ENCODER = new AttributeKey(MuxCodecFactory.class, "encoder");
    private static final AttributeKey DECODER = new AttributeKey(MuxCodecFactory.class, "decoder");

    @Override
    public ProtocolEncoder getEncoder(IoSession session)
    {
        return codec(session, ENCODER, MuxEncoder::new);
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session)
    {
        return codec(session, DECODER, MuxDecoder::new);
    }

    @SuppressWarnings("unchecked")
    private static <T> T codec(
        IoSession session,
        AttributeKey key,
        Function<IoBufferAllocatorEx<?>, T> factory)
    {
        T codec = (T) session.getAttribute(key);
        // The first call for a session creates the codec. The session must be an IoSessionEx, or
        // the cast below fails with ClassCastException.
        if (codec == null)
        {
            codec = factory.apply(((IoSessionEx) session).getBufferAllocator());
            session.setAttribute(key, codec);
        }
        return codec;
    }
}
