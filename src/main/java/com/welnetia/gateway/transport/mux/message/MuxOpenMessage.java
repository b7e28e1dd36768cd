/*
 * Mux message of kind OPEN naming a channel, with an optional next protocol and an optional
 * transported URI.
 */
package com.welnetia.gateway.transport.mux.message;

public class MuxOpenMessage extends MuxMessage {

    private final long channel;
    private final String nextProtocol;
    private final String transportedURI;

    /**
     * Short form for an open that names only the channel, which leaves both optional strings null,
     * so callers of their getters must handle null.
     */
    public MuxOpenMessage(long channel) {
        this(channel, null, null);
    }

    public MuxOpenMessage(long channel, String nextProtocol, String transportedURI) {
        this.channel = channel;
        this.nextProtocol = nextProtocol;
        this.transportedURI = transportedURI;
    }

    @Override
    public Kind getKind() {
        return Kind.OPEN;
    }

    public long getChannel() {
        return channel;
    }

    public String getNextProtocol() {
        return nextProtocol;
    }
    
    public String getTransportedURI() {
        return transportedURI;
    }

}
