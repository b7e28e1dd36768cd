/*
 * Mux message of kind HANDSHAKE holding a single name string that is set once in the constructor.
 */
package com.welnetia.gateway.transport.mux.message;

public class MuxHandshakeMessage extends MuxMessage {

    private final String name;

    public MuxHandshakeMessage(String name) {
        this.name = name;
    }

    @Override
    public Kind getKind() {
        return Kind.HANDSHAKE;
    }

    public String getName() {
        return name;
    }

}
