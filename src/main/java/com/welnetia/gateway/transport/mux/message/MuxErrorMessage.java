/*
 * Mux message of kind ERROR carrying only an integer code and no channel, fixed at construction.
 */
package com.welnetia.gateway.transport.mux.message;

public class MuxErrorMessage extends MuxMessage {

    private final int code;

    public MuxErrorMessage(int code) {
        this.code = code;
    }

    @Override
    public Kind getKind() {
        return Kind.ERROR;
    }

    public int getCode() {
        return code;
    }

}
