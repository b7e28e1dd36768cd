/*
 * Stand-in for the host framework's IoSessionEx: a MINA IoSession with its allocator and IO thread.
 */
package org.welnetia.mina.core.session;

import java.util.concurrent.Executor;

import org.apache.mina.core.session.IoSession;
import org.welnetia.mina.core.buffer.IoBufferAllocatorEx;

public interface IoSessionEx extends IoSession {

    IoBufferAllocatorEx<?> getBufferAllocator();

    Thread getIoThread();

    Executor getIoExecutor();
}
