/*
 * Installs a codec filter whose encoding and decoding are supplied by a new MuxCodecFactory.
 */
package com.welnetia.gateway.transport.mux.codec;

import org.welnetia.mina.filter.codec.ProtocolCodecFilter;

public final class MuxCodecFilter extends ProtocolCodecFilter
{
    public MuxCodecFilter()
    {
        super(new MuxCodecFactory());
    }
}
