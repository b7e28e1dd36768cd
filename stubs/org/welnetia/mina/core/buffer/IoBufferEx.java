/*
 * Stand-in for the host framework's IoBufferEx: a MINA IoBuffer whose duplicates and slices are IoBufferEx too.
 */
package org.welnetia.mina.core.buffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.buffer.IoBufferWrapper;

public class IoBufferEx extends IoBufferWrapper {

    public IoBufferEx(IoBuffer buf) {
        super(buf);
    }

    @Override
    public IoBufferEx duplicate() {
        return new IoBufferEx(super.duplicate());
    }

    @Override
    public IoBufferEx getSlice(int length) {
        return new IoBufferEx(super.getSlice(length));
    }
}
