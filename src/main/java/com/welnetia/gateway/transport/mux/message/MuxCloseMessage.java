/*
 * Immutable mux message of kind CLOSE, carrying the number of the channel to close and an integer
 * code, both fixed at construction.
 */
package com.welnetia.gateway.transport.mux.message;

public class MuxCloseMessage extends MuxMessage {

    private final long channel;
    private final int code;

    public MuxCloseMessage(long channel, int code) {
        this.channel = channel;
        this.code = code;
    }

    @Override
    public Kind getKind() {
        return Kind.CLOSE;
    }

    public long getChannel() {
        return channel;
    }

    public int getCode() {
        return code;
    }

}
