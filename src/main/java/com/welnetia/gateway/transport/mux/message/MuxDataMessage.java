/*
 * Mux message of kind DATA that pairs a channel number with a payload buffer, both set once in the
 * constructor.
 */
package com.welnetia.gateway.transport.mux.message;

import org.welnetia.mina.core.buffer.IoBufferEx;

public class MuxDataMessage extends MuxMessage {

    private final long channel;
    private final IoBufferEx payload;

    public MuxDataMessage(long channel, IoBufferEx payload) {
        this.channel = channel;
        // The buffer reference is stored as passed, so changes to that buffer show through
        // getPayload.
        this.payload = payload;
    }

    @Override
    public Kind getKind() {
        return Kind.DATA;
    }

    public long getChannel() {
        return channel;
    }

    public IoBufferEx getPayload() {
        return payload;
    }

}
