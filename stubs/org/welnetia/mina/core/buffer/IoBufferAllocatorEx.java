/*
 * Stand-in for the host framework's buffer allocator.
 */
package org.welnetia.mina.core.buffer;

import java.nio.ByteBuffer;

public interface IoBufferAllocatorEx<T extends IoBufferEx> {

    ByteBuffer allocate(int capacity);

    T wrap(ByteBuffer nioBuffer, int flags);
}
