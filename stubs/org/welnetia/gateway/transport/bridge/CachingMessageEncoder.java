/*
 * Stand-in for the host gateway's CachingMessageEncoder. Messages here carry no cache (see Message),
 * so each one is encoded by the given encoder.
 */
package org.welnetia.gateway.transport.bridge;

import org.welnetia.mina.core.buffer.IoBufferAllocatorEx;
import org.welnetia.mina.core.buffer.IoBufferEx;

public class CachingMessageEncoder {

    public static final CachingMessageEncoder IO_MESSAGE_ENCODER = new CachingMessageEncoder();

    public <T extends Message> IoBufferEx encode(MessageEncoder<T> encoder, T message,
                                                 IoBufferAllocatorEx<?> allocator, int flags) {
        return encoder.encode(allocator, message, flags);
    }

    public interface MessageEncoder<T extends Message> {
        IoBufferEx encode(IoBufferAllocatorEx<?> allocator, T message, int flags);
    }
}
