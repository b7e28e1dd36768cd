/*
 * Serializes outbound mux messages into the frames MuxDecoder parses: a one-byte message id
 * followed by that kind's fields. encode casts each message and passes it to doEncode. doEncode
 * either sends it through the caching encoder, with doEncodeMux as the callback that produces
 * bytes, or calls doEncodeMux directly. doEncodeMux picks a per-kind writer by message kind. Each
 * writer sizes a buffer, writes the frame, and returns it flipped and positioned at the frame
 * start. String fields share one UTF-8 encoder; they are sized up front with maxBytes and written
 * with a length prefix.
 */
package com.welnetia.gateway.transport.mux.codec;

import com.welnetia.gateway.transport.mux.message.MuxCloseMessage;
import com.welnetia.gateway.transport.mux.message.MuxDataMessage;
import com.welnetia.gateway.transport.mux.message.MuxErrorMessage;
import com.welnetia.gateway.transport.mux.message.MuxHandshakeMessage;
import com.welnetia.gateway.transport.mux.message.MuxMessage;
import com.welnetia.gateway.transport.mux.message.MuxOpenMessage;
import com.welnetia.gateway.transport.mux.message.MuxWindowMessage;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;

import org.agrona.LangUtil;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.welnetia.gateway.transport.bridge.CachingMessageEncoder;
import org.welnetia.mina.core.buffer.IoBufferAllocatorEx;
import org.welnetia.mina.core.buffer.IoBufferEx;

final class MuxEncoder
    extends ProtocolEncoderAdapter
{
    private final IoBufferAllocatorEx<?> allocator;
    private final CachingMessageEncoder cachingEncoder;
    /**
     * CharsetEncoder keeps coding state, so each encoder instance holds its own; string writes and
     * maxBytes both use it.
     */
    private final CharsetEncoder utf8Encoder;

    /**
     * Falls back to the shared IO_MESSAGE_ENCODER as the cache strategy.
     */
    public MuxEncoder(IoBufferAllocatorEx<?> allocator)
    {
        this(allocator, CachingMessageEncoder.IO_MESSAGE_ENCODER);
    }

    public MuxEncoder(
        IoBufferAllocatorEx<?> allocator,
        CachingMessageEncoder cachingEncoder)
    {
        this.allocator = allocator;
        this.cachingEncoder = cachingEncoder;
        this.utf8Encoder = StandardCharsets.UTF_8.newEncoder();
    }

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
    {
        // Anything that is not a MuxMessage fails here with a ClassCastException before any bytes
        // are allocated.
        doEncode(session, (MuxMessage) message, out);
    }

    private void doEncode(
        IoSession session,
        MuxMessage message,
        ProtocolEncoderOutput out)
        throws Exception
    {
        // buffer flags: 14 for cached encoding, 8 for direct encoding
        if (message.hasCache())
        {
            // The caching encoder receives doEncodeMux as a function rather than bytes, so it
            // decides when the frame is actually produced.
            IoBufferEx buf = cachingEncoder.encode(this::doEncodeMux, message, allocator, 14);
            out.write(buf);
        }
        else
        {
            IoBufferEx buf = doEncodeMux(allocator, message, 8);
            out.write(buf);
        }
    }

    private IoBufferEx doEncodeMux(
            IoBufferAllocatorEx<?> allocator,
            MuxMessage message,
            int flags)
    {
        try
        {
            // Each case casts to the subclass matching the kind, so a kind paired with the wrong
            // message class fails with a ClassCastException.
            switch (message.getKind())
            {
            case HANDSHAKE:
                return doEncodeMuxHandshake(allocator, (MuxHandshakeMessage) message, flags);
            case ERROR:
                return doEncodeMuxError(allocator, (MuxErrorMessage) message, flags);
            case OPEN:
                return doEncodeMuxOpen(allocator, (MuxOpenMessage) message, flags);
            case DATA:
                return doEncodeMuxData(allocator, (MuxDataMessage) message, flags);
            case CLOSE:
                return doEncodeMuxClose(allocator, (MuxCloseMessage) message, flags);
            case WINDOW:
                return doEncodeMuxWindow(allocator, (MuxWindowMessage) message, flags);
            default:
                throw new IllegalArgumentException("Unexpected message kind: " + message.getKind());
            }
        }
        catch (CharacterCodingException ex)
        {
            // String writers declare the checked CharacterCodingException; it is rethrown
            // unchecked, so the return below is never reached and exists only to satisfy the
            // compiler.
            LangUtil.rethrowUnchecked(ex);
            return null;
        }
    }

    private IoBufferEx doEncodeMuxHandshake(
        IoBufferAllocatorEx<?> allocator,
        MuxHandshakeMessage message,
        int flags)
        throws CharacterCodingException
    {
        String name = message.getName();

        // Reserves the worst case for the name. For example, "mux" reserves 1 + 1 + 9 = 11 bytes
        // but writes only 5.
        int sizeof = 1                // [ubyte messageId]
            + (1                      // [ubyte nameSize]
                + maxBytes(name))     // [byte[nameSize] name]
            ;

        ByteBuffer nioBuf = allocator.allocate(sizeof);
        IoBufferEx buf = allocator.wrap(nioBuf, flags);

        int index = buf.position();
        buf.put((byte) 0x00);         // [ubyte messageId 0x00=handshake]
        // Writes a one-byte length and then the UTF-8 bytes, matching doDecodeHandshake's unsigned
        // byte peek and doDecodeString(buf, 1).
        buf.putPrefixedString(name, 1, utf8Encoder);
        // flip sets the limit to the bytes actually written, so the unused worst-case space
        // reserved by maxBytes is not sent.
        buf.flip();
        // After flip the position is zero; moving it back to index makes the readable range start
        // exactly at the message id.
        buf.position(index);

        return buf;
    }

    private IoBufferEx doEncodeMuxError(
        IoBufferAllocatorEx<?> allocator,
        MuxErrorMessage message,
        int flags)
    {
        int code = message.getCode();

        int sizeof = 1                // [ubyte messageId]
            + 8                       // extra space, not written
            + 2                       // [ushort code]
            ;

        ByteBuffer nioBuf = allocator.allocate(sizeof);
        IoBufferEx buf = allocator.wrap(nioBuf, flags);

        int index = buf.position();
        buf.put((byte) 0x01);         // [ubyte messageId 0x01=error]
        buf.putShort((short) code);   // [ushort code]
        buf.flip();
        buf.position(index);

        return buf;
    }

    private IoBufferEx doEncodeMuxOpen(
        IoBufferAllocatorEx<?> allocator,
        MuxOpenMessage message,
        int flags)
        throws CharacterCodingException
    {
        long channel = message.getChannel();
        String nextProtocol = message.getNextProtocol();
        String transportedURI = message.getTransportedURI();

        // Tracks which optional fields are present; the decoder reads the same bits to decide
        // which length-prefixed strings follow.
        int options = 0;
        int sizeof = 1                // [ubyte messageId]
            + 8                       // [ulong channel]
            + 1                       // [ubyte options 0x0f=optional propertries]
            ;

        if (nextProtocol != null)
        {                             // optional bit indicating if nextProtocol is present
            options |= 0x01;

            // The size prefix is a single byte, which the decoder reads unsigned.
            sizeof += 1               // [ubyte nextProtocolSize]
                + maxBytes(nextProtocol) // [byte[nextProtocolSize] nextProtocol]
                ;
        }

        if (transportedURI != null)
        {                             // optional bit indicating if transportedURI is present
            options |= 0x02;

            // The URI size prefix is two bytes, matching the decoder's unsigned short peek and
            // doDecodeString(buf, 2).
            sizeof += 2               // [ushort transportedURISize]
                + maxBytes(transportedURI) // [byte[transportedURISize] transportedURI]
                ;
        }

        // With neither optional field set the frame is 10 bytes: the id, the channel, and options
        // 0.
        ByteBuffer nioBuf = allocator.allocate(sizeof);
        IoBufferEx buf = allocator.wrap(nioBuf, flags);

        int index = buf.position();
        buf.put((byte) 0x11);         // [ubyte messageId 0x11=open]
        buf.putLong(channel);         // [ulong channel]
        buf.put((byte) options);      // [ubyte options 0x0f=optional propertries]

        // optional bit indicating if nextProtocol is present
        if ((options & 0x01) != 0)
        {                             // [ubyte nextProtocolSize][byte[nextProtocolSize] nextProtocol]
            buf.putPrefixedString(nextProtocol, 1, utf8Encoder);
        }

        // optional bit indicating if transportedURI is present
        if ((options & 0x02) != 0)    // [ushort transportedURISize][byte[transportedURISize] transportedURI]
        {
            buf.putPrefixedString(transportedURI, 2, utf8Encoder);
        }

        buf.flip();
        buf.position(index);

        return buf;
    }

    private IoBufferEx doEncodeMuxData(
        IoBufferAllocatorEx<?> allocator,
        MuxDataMessage message,
        int flags)
    {
        long channel = message.getChannel();
        IoBufferEx payload = message.getPayload();

        // A 100-byte payload yields a 1 + 8 + 2 + 100 = 111-byte frame, exactly what doDecodeData
        // slices back out.
        int sizeof = 1                // [ubyte messageId]
            + 8                       // [ulong channel]
            + 2                       // [ushort payloadSize]
            + payload.remaining()     // [ubyte[payloadSize] payload]
            ;

        ByteBuffer nioBuf = allocator.allocate(sizeof);
        IoBufferEx buf = allocator.wrap(nioBuf, flags);

        int index = buf.position();
        buf.put((byte) 0x12);         // [ubyte messageId 0x12=data]
        buf.putLong(channel);         // [ulong channel]
        buf.putShort((short) payload.remaining()); // [ushort payloadSize]
        // duplicate gives an independent position, so copying the bytes leaves the message's
        // payload position unchanged. Both remaining() calls above therefore see the same count.
        buf.put(payload.duplicate()); // [ubyte[payloadSize] payload]
        buf.flip();
        buf.position(index);

        return buf;
    }

    private IoBufferEx doEncodeMuxClose(
        IoBufferAllocatorEx<?> allocator,
        MuxCloseMessage message,
        int flags)
    {
        long channel = message.getChannel();
        int code = message.getCode();

        // Fixed 11-byte frame; doDecodeClose reads the channel and then an unsigned short code.
        int sizeof = 1                // [ubyte messageId]
            + 8                       // [ulong channel]
            + 2                       // [ushort code]
            ;

        ByteBuffer nioBuf = allocator.allocate(sizeof);
        IoBufferEx buf = allocator.wrap(nioBuf, flags);

        int index = buf.position();
        buf.put((byte) 0x13);         // [ubyte messageId 0x13=close]
        buf.putLong(channel);         // [ulong channel]
        buf.putShort((short) code);   // [ushort code]
        buf.flip();
        buf.position(index);

        return buf;
    }

    private IoBufferEx doEncodeMuxWindow(
        IoBufferAllocatorEx<?> allocator,
        MuxWindowMessage message,
        int flags)
    {
        long channel = message.getChannel();
        int update = message.getUpdate();

        // Fixed 13-byte frame; doDecodeWindow reads the four-byte update back with getInt.
        int sizeof = 1                // [ubyte messageId]
            + 8                       // [ulong channel]
            + 4                       // [uint update]
            ;

        ByteBuffer nioBuf = allocator.allocate(sizeof);
        IoBufferEx buf = allocator.wrap(nioBuf, flags);

        int index = buf.position();
        buf.put((byte) 0x14);         // [ubyte messageId 0x14=window]
        buf.putLong(channel);         // [ulong channel]
        buf.putInt(update);           // [uint update]
        buf.flip();
        buf.position(index);

        return buf;
    }

    /**
     * Gives an upper bound on the encoded size so the buffer is allocated once, before writing.
     * UTF-8's maxBytesPerChar is 3.0, so a 5-char string reserves 15 bytes. A surrogate pair
     * counts as two chars, so its 4 encoded bytes fit within the 6 reserved.
     */
    private int maxBytes(
        String value)
    {
        return (int) Math.ceil(utf8Encoder.maxBytesPerChar() * value.length());
    }
}
