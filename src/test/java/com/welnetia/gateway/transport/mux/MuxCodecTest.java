/*
 * Runs the mux codec filter on an in-memory session with no network. A filter ahead of the codec
 * copies the bytes of every write, and those bytes are fed back into the chain as input, so the
 * handler collects the decoded messages. Equality is judged on a text built by reflection from
 * each message's declared fields, so the messages need no equals method.
 */
package com.welnetia.gateway.transport.mux;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welnetia.gateway.transport.mux.message.MuxCloseMessage;
import com.welnetia.gateway.transport.mux.message.MuxDataMessage;
import com.welnetia.gateway.transport.mux.message.MuxErrorMessage;
import com.welnetia.gateway.transport.mux.message.MuxHandshakeMessage;
import com.welnetia.gateway.transport.mux.message.MuxMessage;
import com.welnetia.gateway.transport.mux.message.MuxOpenMessage;
import com.welnetia.gateway.transport.mux.message.MuxWindowMessage;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.welnetia.mina.core.buffer.IoBufferAllocatorEx;
import org.welnetia.mina.core.buffer.IoBufferEx;
import org.welnetia.mina.core.session.IoSessionEx;

/**
 * J7: the codec that MuxNamedFilter.CODEC installs turns each frame kind into bytes and back.
 */
class MuxCodecTest
{
    /**
     * Each entry holds the bytes of one write as they left the codec, in write order.
     */
    private final List<byte[]> written = new ArrayList<>();
    private final List<Object> received = new ArrayList<>();
    private final CodecSession session = new CodecSession();

    @BeforeEach
    void installCodec()
    {
        // Writes run through the chain from last to first, so this filter, added first, sees each
        // message after the codec has encoded it.
        session.getFilterChain().addFirst("bytes", new IoFilterAdapter()
        {
            @Override
            public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest request)
            {
                // Reading from a duplicate leaves the position of the buffer passed on unchanged.
                IoBuffer buf = ((IoBuffer) request.getMessage()).duplicate();
                byte[] bytes = new byte[buf.remaining()];
                buf.get(bytes);
                written.add(bytes);
                nextFilter.filterWrite(session, request);
            }
        });
        session.getFilterChain().addLast(MuxNamedFilter.CODEC.filterName(), MuxNamedFilter.CODEC.filter());
        session.setHandler(new IoHandlerAdapter()
        {
            @Override
            public void messageReceived(IoSession session, Object message)
            {
                received.add(message);
            }
        });
    }

    @Test
    void framesOfEachKindDecodeBackToEqualMessages() throws Exception
    {
        List<MuxMessage> messages = List.of(new MuxHandshakeMessage("echo"), new MuxErrorMessage(1),
            new MuxOpenMessage(2, "echo/1", "http://localhost/echo"), new MuxDataMessage(3, Peer.buffer("hello")),
            new MuxCloseMessage(4, 1), new MuxWindowMessage(5, -1));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (MuxMessage message : messages)
        {
            session.write(message);
            // The newest entry is this message's encoded frame; all the frames are joined into one
            // byte stream.
            bytes.write(written.get(written.size() - 1));
        }

        // Feeding all the frames in a single buffer checks that the decoder separates frames that
        // arrive back to back.
        read(bytes.toByteArray());

        assertEquals(describe(messages), describe(received));
    }

    @Test
    void aSplitFrameDecodesOnceItsLastByteHasCome() throws Exception
    {
        // A 200-byte name still fits a one-byte length read as unsigned (up to 255), but not one
        // read as signed (up to 127).
        String longName = "n".repeat(200);
        for (MuxMessage message : List.of(new MuxDataMessage(7, Peer.buffer("split")),
            new MuxHandshakeMessage(longName), new MuxOpenMessage(8, longName, null)))
        {
            received.clear();
            session.write(message);
            byte[] frame = written.get(written.size() - 1);

            // The frame arrives as its first byte, its middle and its last byte. The decoder must
            // keep partial input between calls and emit nothing until the last byte comes.
            read(Arrays.copyOfRange(frame, 0, 1));
            read(Arrays.copyOfRange(frame, 1, frame.length - 1));
            assertEquals(0, received.size());

            read(Arrays.copyOfRange(frame, frame.length - 1, frame.length));
            assertEquals(describe(List.of(message)), describe(received));
        }
    }

    private void read(byte[] bytes)
    {
        // The input enters at the head of the chain, passes the byte-copying filter and reaches
        // the codec, whose decoded messages go to the handler.
        session.getFilterChain().fireMessageReceived(IoBuffer.wrap(bytes));
    }

    private static String describe(List<?> messages) throws ReflectiveOperationException
    {
        StringBuilder description = new StringBuilder();
        for (Object message : messages)
        {
            description.append(message.getClass().getSimpleName());
            for (Field field : message.getClass().getDeclaredFields())
            {
                field.setAccessible(true);
                Object value = field.get(message);
                // Buffers are compared by hex dump of their content, and any other value by its
                // string form. Only fields declared on the message's own class are included, not
                // inherited ones.
                description.append(' ').append((value instanceof IoBuffer) ? ((IoBuffer) value).getHexDump() : value);
            }
            description.append('\n');
        }
        return description.toString();
    }

    /**
     * DummySession provides a session without a network, and this subclass adds the IoSessionEx
     * members that the codec factory and filter call.
     */
    private static final class CodecSession extends DummySession implements IoSessionEx
    {
        @Override
        public IoBufferAllocatorEx<IoBufferEx> getBufferAllocator()
        {
            // A new allocator is built on every call, but the codec factory caches its codecs per
            // session, so only the first one is used.
            return new IoBufferAllocatorEx<IoBufferEx>()
            {
                @Override
                public ByteBuffer allocate(int capacity)
                {
                    return ByteBuffer.allocate(capacity);
                }

                @Override
                public IoBufferEx wrap(ByteBuffer nioBuffer, int flags)
                {
                    return new IoBufferEx(IoBuffer.wrap(nioBuffer));
                }
            };
        }

        @Override
        public Thread getIoThread()
        {
            // The caller counts as the I/O thread and the executor runs tasks inline, so encoding
            // and decoding finish before write or read returns.
            return Thread.currentThread();
        }

        @Override
        public Executor getIoExecutor()
        {
            return Runnable::run;
        }
    }
}
