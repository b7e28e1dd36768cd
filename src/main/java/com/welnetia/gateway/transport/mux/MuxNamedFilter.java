package com.welnetia.gateway.transport.mux;

import com.welnetia.gateway.transport.mux.codec.MuxCodecFilter;

import org.apache.mina.core.filterchain.IoFilter;

/**
 * The filters the mux acceptor and connector add to a parent connection's chain, each under its
 * name.
 */
public enum MuxNamedFilter
{
    /**
     * This one MuxCodecFilter instance is added to every chain that uses CODEC, always under the
     * name "mux#codec".
     */
    CODEC("mux#codec", new MuxCodecFilter());

    private final String filterName;
    private final IoFilter filter;

    MuxNamedFilter(
        String filterName,
        IoFilter filter)
    {
        this.filterName = filterName;
        this.filter = filter;
    }

    public String filterName()
    {
        return filterName;
    }

    public IoFilter filter()
    {
        return filter;
    }
}
