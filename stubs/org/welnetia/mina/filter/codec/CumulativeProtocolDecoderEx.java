/*
 * Stand-in for the host framework's cumulative decoder: keeps the bytes of an unfinished frame
 * between reads and calls doDecode while it returns true and bytes remain.
 */
package org.welnetia.mina.filter.codec;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderAdapter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.welnetia.mina.core.buffer.IoBufferAllocatorEx;
import org.welnetia.mina.core.buffer.IoBufferEx;

public abstract class CumulativeProtocolDecoderEx extends ProtocolDecoderAdapter {

    private final IoBufferAllocatorEx<?> allocator;
    private IoBufferEx pending;

    protected CumulativeProtocolDecoderEx(IoBufferAllocatorEx<?> allocator) {
        this.allocator = allocator;
    }

    @Override
    public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        // Each read gets a new buffer, so slices handed out by earlier reads never change.
        int kept = (pending != null) ? pending.remaining() : 0;
        IoBufferEx buf = allocator.wrap(allocator.allocate(kept + in.remaining()), 0);
        if (pending != null) {
            buf.put(pending);
            pending = null;
        }
        buf.put(in);
        buf.flip();

        while (buf.hasRemaining()) {
            if (!doDecode(session, buf, out)) {
                // Kept from where doDecode left the buffer, which must be the unfinished frame's start.
                pending = buf;
                break;
            }
        }
    }

    protected abstract boolean doDecode(IoSession session, IoBufferEx in, ProtocolDecoderOutput out)
            throws Exception;
}
