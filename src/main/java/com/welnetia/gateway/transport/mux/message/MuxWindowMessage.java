/*
 * Mux message of kind WINDOW carrying a channel number and an integer update amount, both fixed at
 * construction.
 */
package com.welnetia.gateway.transport.mux.message;

public class MuxWindowMessage extends MuxMessage {

    private final long channel;
    private final int update;

    public MuxWindowMessage(long channel, int update) {
        this.channel = channel;
        this.update = update;
    }

    @Override
    public Kind getKind() {
        return Kind.WINDOW;
    }

    public long getChannel() {
        return channel;
    }

    public int getUpdate() {
        return update;
    }

}
