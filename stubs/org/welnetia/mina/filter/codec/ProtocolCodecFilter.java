/*
 * Stand-in for the host framework's ProtocolCodecFilter: MINA's own.
 */
package org.welnetia.mina.filter.codec;

import org.apache.mina.filter.codec.ProtocolCodecFactory;

public class ProtocolCodecFilter extends org.apache.mina.filter.codec.ProtocolCodecFilter {

    public ProtocolCodecFilter(ProtocolCodecFactory factory) {
        super(factory);
    }
}
