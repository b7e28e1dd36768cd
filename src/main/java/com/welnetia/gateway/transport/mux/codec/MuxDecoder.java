package com.welnetia.gateway.transport.mux.codec;

import com.welnetia.gateway.transport.mux.message.MuxCloseMessage;
import com.welnetia.gateway.transport.mux.message.MuxDataMessage;
import com.welnetia.gateway.transport.mux.message.MuxErrorMessage;
import com.welnetia.gateway.transport.mux.message.MuxHandshakeMessage;
import com.welnetia.gateway.transport.mux.message.MuxOpenMessage;
import com.welnetia.gateway.transport.mux.message.MuxWindowMessage;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;

import org.agrona.LangUtil;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.welnetia.mina.core.buffer.IoBufferAllocatorEx;
import org.welnetia.mina.core.buffer.IoBufferEx;
import org.welnetia.mina.filter.codec.CumulativeProtocolDecoderEx;

/**
 * Decodes mux frames, each a one-byte message id followed by a body whose layout depends on the
 * id. Body decoders return false to wait for more input and leave the buffer where it stood, so a
 * frame is never half consumed.
 */
final class MuxDecoder extends CumulativeProtocolDecoderEx
{
    private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();

    public MuxDecoder(IoBufferAllocatorEx<?> allocator)
    {
        super(allocator);
    }

    @Override
    protected boolean doDecode(
        IoSession session,
        IoBufferEx buf,
        ProtocolDecoderOutput out)
        throws Exception
    {
        if (buf.remaining() < 1)      // [ubyte messageId]
        {
            return false;             // await further input
        }

        // Marks the frame start, id byte included, so every body decoder's early return can
        // rewind to it.
        buf.mark();

        // get() returns a signed byte, so ids of 0x80 and above come out negative and fall into
        // the default branch.
        final int messageId = buf.get();
        switch (messageId)
        {
        case 0x00:
            return doDecodeHandshake(buf, out);
        case 0x01:
            return doDecodeError(buf, out);
        case 0x11:
            return doDecodeOpen(buf, out);
        case 0x12:
            return doDecodeData(buf, out);
        case 0x13:
            return doDecodeClose(buf, out);
        case 0x14:
            return doDecodeWindow(buf, out);
        // Unknown ids consume only the id byte and return true, so decoding resumes at the next
        // byte, which may be body data from the skipped frame.
        default:
            // skip messages with unrecognized identifiers
            break;
        }

        return true;
    }

    private boolean doDecodeHandshake(
        IoBufferEx buf,
        ProtocolDecoderOutput out)
    {
        if (buf.remaining() < 1)      // [ubyte nameSize]
        {
            buf.reset();
            return false;             // await further input
        }

        // Peeks at the size without moving position, so doDecodeString can read the prefix itself.
        int nameSize = buf.getUnsigned(buf.position());

        if (buf.remaining() < 1 + nameSize)
        {                             // [ubyte nameSize][byte[nameSize] name]
            buf.reset();
            return false;             // await further input
        }

        // [ubyte nameSize][byte[nameSize] name]
        String name = doDecodeString(buf, 1);

        Object message = new MuxHandshakeMessage(name);

        out.write(message);

        return true;
    }

    private boolean doDecodeError(
        IoBufferEx buf,
        ProtocolDecoderOutput out)
    {
        // Only two fixed bytes follow, so a single length check covers the whole body.
        if (buf.remaining() < 2       // [ushort code]
            )
        {
            buf.reset();
            return false;             // await further input
        }

        // [ushort code]
        int code = buf.getUnsignedShort();

        Object message = new MuxErrorMessage(code);

        out.write(message);

        return true;
    }

    private boolean doDecodeOpen(
        IoBufferEx buf,
        ProtocolDecoderOutput out)
    {
        if (buf.remaining() < 8      // [ulong channel]
            )
        {
            buf.reset();
            return false;            // await further input
        }

        // [ulong channel]
        long channel = buf.getLong();

        if (buf.remaining() < 1)     // [ubyte options]
        {
            buf.reset();
            return false;            // await further input
        }

        // Bit 0x01 flags a nextProtocol string and bit 0x02 flags a transportedURI string. Any
        // other bits are read and ignored.
        int options = buf.get();     // [ubyte options 0x0f=optional propertries]

        String nextProtocol = null;

        // optional bit indicating if nextProtocol is present
        if ((options & 0x01) != 0)
        {
            if (buf.remaining() < 1)    // [ubyte nextProtocolSize]
            {
                buf.reset();
                return false;           // await further input
            }

            // Same unsigned peek as the handshake name size. The byte stays in place for
            // doDecodeString.
            int nextProtocolSize = buf.getUnsigned(buf.position());

            if (buf.remaining() < 1 + nextProtocolSize)
            {                           // [ubyte nextProtocolSize][byte[nextProtocolSize] nextProtocol]
                buf.reset();
                return false;           // await further input
            }

            // [ubyte nextProtocolSize][byte[nextProtocolSize] nextProtocol]
            nextProtocol = doDecodeString(buf, 1);
        }

        String transportedURI = null;

        // optional bit indicating if transportedURI is present
        if ((options & 0x02) != 0)
        {
            if (buf.remaining() < 2)    // [ushort transportedURISize]
            {
                buf.reset();
                return false;           // await further input
            }

            // Unsigned two-byte peek, so sizes run from 0 to 65535. Position is left in place for
            // doDecodeString.
            int transportedURISize = buf.getUnsignedShort(buf.position());

            // Example: a 5-byte URI needs 2 + 5 = 7 bytes remaining.
            if (buf.remaining() < 2 + transportedURISize)
            {                           // [ushort transportedURISize][byte[transportedURISize] transportedURI]
                buf.reset();
                return false;           // await further input
            }

            // [ushort transportedURISize][byte[transportedURISize] transportedURI]
            transportedURI = doDecodeString(buf, 2);
        }

        Object message = new MuxOpenMessage(channel, nextProtocol, transportedURI);

        out.write(message);

        return true;
    }

    private boolean doDecodeData(
        IoBufferEx buf,
        ProtocolDecoderOutput out)
    {
        if (buf.remaining() < 8)      // [ulong channel]
        {
            buf.reset();
            return false;             // await further input
        }

        // [ulong channel]
        long channel = buf.getLong();

        if (buf.remaining() < 2)      // [ushort payloadSize]
        {
            buf.reset();
            return false;             // await further input
        }

        // Unsigned, so a payload holds at most 65535 bytes.
        int payloadSize = buf.getUnsignedShort();

        if (buf.remaining() < payloadSize)
        {                             // [ulong channel][ushort payloadSize][ubyte[payloadSize] payload]
            buf.reset();
            return false;             // await further input
        }

        // [ulong channel][ushort payloadSize][ubyte[payloadSize] payload]
        IoBufferEx payload = buf.getSlice(payloadSize);

        Object message = new MuxDataMessage(channel, payload);

        out.write(message);

        return true;
    }

    private boolean doDecodeClose(
        IoBufferEx buf,
        ProtocolDecoderOutput out)
    {
        if (buf.remaining() < 8)      // [ulong channel]
        {
            buf.reset();
            return false;             // await further input
        }

        // [ulong channel]
        long channel = buf.getLong();

        if (buf.remaining() < 2       // [ushort code]
            )
        {
            buf.reset();
            return false;             // await further input
        }

        // [ushort code]
        int code = buf.getUnsignedShort();

        Object message = new MuxCloseMessage(channel, code);

        out.write(message);

        return true;
    }

    private boolean doDecodeWindow(
        IoBufferEx buf,
        ProtocolDecoderOutput out)
    {
        if (buf.remaining() < 8)      // [ulong channel]
        {
            buf.reset();
            return false;             // await further input
        }

        // [ulong channel]
        long channel = buf.getLong();

        // Window update is a four-byte field, read below into a signed int.
        if (buf.remaining() < 4       // [uint update]
            )
        {
            buf.reset();
            return false;             // await further input
        }

        // [uint update]
        int update = buf.getInt();

        Object message = new MuxWindowMessage(channel, update);

        out.write(message);

        return true;
    }

    /**
     * Reads a length prefix of prefixSize bytes, then that many UTF-8 bytes. Malformed UTF-8 is
     * rethrown unchecked, which aborts decoding of the frame.
     */
    private String doDecodeString(
        IoBufferEx buf,
        int prefixSize)
    {
        try
        {
            return buf.getPrefixedString(prefixSize, decoder);
        }
        catch (CharacterCodingException ex)
        {
            LangUtil.rethrowUnchecked(ex);
            // Unreachable, because rethrowUnchecked always throws. It exists only to satisfy the
            // compiler.
            return null;
        }
    }
}
