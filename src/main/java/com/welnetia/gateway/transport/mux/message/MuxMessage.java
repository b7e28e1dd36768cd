/*
 * Abstract base of the mux message types, in which each concrete subclass returns a fixed Kind
 * naming which one it is.
 */
package com.welnetia.gateway.transport.mux.message;

import org.welnetia.gateway.transport.bridge.Message;

public abstract class MuxMessage extends Message {

    public static enum Kind {
        HANDSHAKE,
        ERROR,
        OPEN,
        DATA,
        CLOSE,
        WINDOW,
    }

    public abstract Kind getKind();

}
