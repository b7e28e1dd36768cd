/*
 * Accepts multiplexed connections. Binding a mux address binds the underlying transport with an
 * internal handler that decodes mux frames and routes them by kind. A connection must first send a
 * handshake naming a logical endpoint that has a binding. That stores a MuxChannelGroup on the
 * connection, and later open, data and close frames use the group to create, feed and remove
 * sub-sessions keyed by channel number. Frames that arrive before a successful handshake close the
 * connection. When the connection closes, the group is detached and each remaining sub-session is
 * removed or reset.
 */
package com.welnetia.gateway.transport.mux;

import com.welnetia.gateway.transport.mux.message.MuxCloseMessage;
import com.welnetia.gateway.transport.mux.message.MuxDataMessage;
import com.welnetia.gateway.transport.mux.message.MuxErrorMessage;
import com.welnetia.gateway.transport.mux.message.MuxHandshakeMessage;
import com.welnetia.gateway.transport.mux.message.MuxMessage;
import com.welnetia.gateway.transport.mux.message.MuxOpenMessage;
import com.welnetia.gateway.transport.mux.message.MuxWindowMessage;

import java.net.URI;
import java.util.concurrent.Callable;

import javax.annotation.Resource;

import org.agrona.LangUtil;
import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.TransportMetadata;
import org.apache.mina.core.session.IdleStatus;
import org.welnetia.gateway.resource.address.Protocol;
import org.welnetia.gateway.resource.address.ResourceAddress;
import org.welnetia.gateway.resource.address.ResourceAddressFactory;
import org.welnetia.gateway.transport.AbstractBridgeAcceptor;
import org.welnetia.gateway.transport.Bindings;
import org.welnetia.gateway.transport.BridgeAcceptor;
import org.welnetia.gateway.transport.BridgeServiceFactory;
import org.welnetia.gateway.transport.BridgeSession;
import org.welnetia.gateway.transport.BridgeSessionInitializer;
import org.welnetia.gateway.transport.DefaultIoSessionConfigEx;
import org.welnetia.gateway.transport.DefaultTransportMetadata;
import org.welnetia.gateway.transport.IoHandlerAdapter;
import org.welnetia.gateway.transport.LoggingUtils;
import org.welnetia.gateway.transport.NextProtocolBindings;
import org.welnetia.mina.core.future.UnbindFuture;
import org.welnetia.mina.core.service.IoProcessorEx;
import org.welnetia.mina.core.session.IoSessionEx;

public class MuxAcceptor extends AbstractBridgeAcceptor<MuxSession, NextProtocolBindings.NextProtocolBinding>
{
    /**
     * Wraps the injected resource address factory; it is set by setResourceAddressFactory and is
     * needed before any handshake or open frame can be handled.
     */
    private MuxAddressFactory addressFactory;
    private BridgeServiceFactory bridgeServiceFactory;

    public MuxAcceptor()
    {
        super(new DefaultIoSessionConfigEx());
    }

    @Resource(name="bridgeServiceFactory")
    public void setBridgeServiceFactory(BridgeServiceFactory bridgeServiceFactory) {
        this.bridgeServiceFactory = bridgeServiceFactory;
    }

    @Resource(name = "resourceAddressFactory")
    public void setResourceAddressFactory(ResourceAddressFactory addressFactory)
    {
        this.addressFactory = new MuxAddressFactory(addressFactory);
    }

    @Override
    public TransportMetadata getTransportMetadata()
    {
        return new DefaultTransportMetadata("muxor");
    }

    @Override
    protected Bindings<NextProtocolBindings.NextProtocolBinding> initBindings()
    {
        return new NextProtocolBindings();
    }

    @Override
    protected IoProcessorEx<MuxSession> initProcessor()
    {
        return new MuxAcceptProcessor();
    }

    @Override
    public void addBridgeFilters(IoFilterChain filterChain)
    {
        // The codec turns raw transport bytes into MuxMessage objects, and doMessageReceived
        // depends on that when it casts every incoming message.
        filterChain.addLast(MuxNamedFilter.CODEC.filterName(), MuxNamedFilter.CODEC.filter());
    }

    @Override
    public void removeBridgeFilters(IoFilterChain filterChain)
    {
        removeFilter(filterChain, MuxNamedFilter.CODEC.filterName());
    }

    @Override
    protected boolean canBind(String transportName)
    {
        // Only a transport name of exactly "mux" is accepted; the comparison is case-sensitive,
        // and a null name gives false.
        return "mux".equals(transportName);
    }

    @Override
    protected <T extends IoFuture> void bindInternal(
            ResourceAddress address,
            IoHandler handler,
            BridgeSessionInitializer<T> initializer)
    {
        // The mux address is layered on a transport address, and the transport address is what
        // actually gets bound.
        ResourceAddress transport = address.getTransport();
        URI transportURI = transport.getResource();
        Protocol transportProtocol = bridgeServiceFactory.getTransportFactory().getProtocol(transportURI.getScheme());
        // The given initializer applies to the mux layer, so its parent initializer for the
        // transport's protocol is passed down; with no initializer, null is passed.
        BridgeSessionInitializer<T> transportInitializer = (initializer != null) ? initializer.getParentInitializer(transportProtocol)
                : null;

        BridgeAcceptor acceptor = bridgeServiceFactory.newBridgeAcceptor(transport);
        // The transport is bound with bridgeHandler, not with the caller's handler, so every frame
        // first passes through the demultiplexing below. The caller's handler is reached later
        // through getHandler when a sub-session opens.
        acceptor.bind(transport, bridgeHandler, transportInitializer);
    }

    @Override
    protected UnbindFuture unbindInternal(ResourceAddress address, IoHandler handler, BridgeSessionInitializer<? extends IoFuture> initializer)
    {
        ResourceAddress transport = address.getTransport();
        // Unbinding derives the acceptor from the transport address alone; the handler and
        // initializer arguments are not used.
        BridgeAcceptor acceptor = bridgeServiceFactory.newBridgeAcceptor(transport);
        return acceptor.unbind(transport);
    }

    /**
     * Handles the transport connection that carries mux frames, as distinct from the per-channel
     * MuxSession objects created from it.
     */
    private final IoHandlerAdapter<IoSessionEx> bridgeHandler = new IoHandlerAdapter<IoSessionEx>()
    {
        @Override
        protected void doSessionOpened(
            IoSessionEx session) throws Exception
        {
            IoFilterChain filterChain = session.getFilterChain();
            // Installs the codec on each new connection so that every later message arrives
            // already decoded.
            addBridgeFilters(filterChain);
        }

        @Override
        protected void doExceptionCaught(
            IoSessionEx session,
            Throwable cause) throws Exception
        {
            String message = String.format("Error on MUX connection, closing connection: %s", cause);
            LoggingUtils.log(session, logger, message, cause);
            // close(true) closes at once without waiting for pending writes to flush.
            session.close(true);
        }

        @Override
        protected void doMessageReceived(
            IoSessionEx session,
            Object message) throws Exception
        {
            // Each known kind is cast to its own message class; a kind with no case here is
            // silently ignored.
            MuxMessage muxMessage = (MuxMessage) message;
            switch (muxMessage.getKind())
            {
            case HANDSHAKE:
                doHandshakeReceived(session, (MuxHandshakeMessage) muxMessage);
                break;
            case OPEN:
                doOpenReceived(session, (MuxOpenMessage) muxMessage);
                break;
            case DATA:
                doDataReceived(session, (MuxDataMessage) muxMessage);
                break;
            case CLOSE:
                doCloseReceived(session, (MuxCloseMessage) muxMessage);
                break;
            case WINDOW:
                doWindowReceived(session, (MuxWindowMessage) muxMessage);
                break;
            }
        }

        @Override
        protected void doSessionClosed(
            IoSessionEx session) throws Exception
        {
            // Detaching the group first means that close then disposes of every sub-session still
            // in its map. A connection that never completed a handshake has no group, so only the
            // filters are removed.
            MuxChannelGroup channelGroup = MuxChannelGroup.KEY.remove(session);
            if (channelGroup != null)
            {
                channelGroup.close();
            }

            IoFilterChain filterChain = session.getFilterChain();
            // Undoes the addBridgeFilters call made in doSessionOpened.
            removeBridgeFilters(filterChain);
        }

        @Override
        protected void doSessionIdle(IoSessionEx session, IdleStatus status)
                throws Exception
        {
            // idle events are ignored
            return;
        }

        private void doHandshakeReceived(
            IoSessionEx session,
            MuxHandshakeMessage handshake)
        {
            String name = handshake.getName();

            if (name.isEmpty())
            {
                MuxMessage message = new MuxErrorMessage(1);
                session.write(message);
                session.close(false);
            }
            else {
                ResourceAddress localAddress = addressFactory.newAddress(name, BridgeSession.LOCAL_ADDRESS.get(session));

                if (!bindings.hasAnyBinding(localAddress) || MuxChannelGroup.KEY.exists(session)) {
                    session.close(true);
                } else {
                    MuxChannelGroup.KEY.set(session, new MuxChannelGroup(name));

                    // The unchanged handshake is echoed back as the acknowledgement.
                    session.write(handshake);
                }
            }
        }

        // An open frame for a channel already in use is refused with close code 1, and the
        // existing sub-session is left untouched. An open frame that arrives before a handshake
        // closes the whole connection.
        private void doOpenReceived(
            IoSessionEx session,
            MuxOpenMessage message)
        {
            MuxChannelGroup channelGroup = MuxChannelGroup.KEY.get(session);
            if (channelGroup != null)
            {
                long channel = message.getChannel();
                MuxSession muxSession = channelGroup.sessions.get(channel);
                if (muxSession != null)
                {
                    doSendClose(session, channel, 1);
                }
                else
                {
                    String nextProtocol = message.getNextProtocol();
                    MuxSession newMuxSession = newMuxSession(channelGroup.logicalName, nextProtocol, session, channel);
                    // The session is mapped only after newMuxSession returns; if creation throws,
                    // the channel stays free.
                    channelGroup.sessions.put(channel, newMuxSession);
                }
            }
            else
            {
                session.close(true);
            }
        }

        // The payload goes up the matching sub-session's filter chain. Data for an unknown channel
        // gets a close frame with code 1, and data that arrives before a handshake closes the
        // connection.
        private void doDataReceived(
            IoSessionEx session,
            MuxDataMessage message)
        {
            MuxChannelGroup channelGroup = MuxChannelGroup.KEY.get(session);
            if (channelGroup != null)
            {
                long channel = message.getChannel();
                MuxSession muxSession = channelGroup.sessions.get(channel);
                if (muxSession != null)
                {
                    IoFilterChain filterChain = muxSession.getFilterChain();
                    filterChain.fireMessageReceived(message.getPayload());
                }
                else
                {
                    doSendClose(session, channel, 1);
                }
            }
            else
            {
                session.close(true);
            }
        }

        // The sub-session is removed from the map before any reply is sent, so any later frame for
        // that channel is treated as unknown.
        private void doCloseReceived(IoSessionEx session,
                MuxCloseMessage message)
        {
            MuxChannelGroup channelGroup = MuxChannelGroup.KEY.get(session);
            if (channelGroup != null)
            {
                long channel = message.getChannel();
                int code = message.getCode();
                MuxSession muxSession = channelGroup.sessions.remove(channel);
                if (muxSession != null)
                {
                    // A sub-session that is already closing gets no second close frame. For
                    // example, a close with code 0 on open, non-closing channel 5 writes close (5,
                    // 0) back and then fires session-destroyed.
                    if (!muxSession.isClosing())
                    {
                        doSendClose(session, channel, code);
                    }

                    // Listeners are told the sub-session is gone whether or not a reply was
                    // written.
                    getListeners().fireSessionDestroyed(muxSession);
                }
                else
                {
                    // An unknown channel still gets a close frame that echoes the received code.
                    doSendClose(session, channel, code);
                }
            }
            else
            {
                session.close(true);
            }
        }

        private void doWindowReceived(
            IoSessionEx session,
            MuxWindowMessage message)
        {
        }

        // Closes one channel only; the parent connection stays open.
        private void doSendClose(
            IoSessionEx session,
            long channel,
            int code)
        {
            MuxCloseMessage message = new MuxCloseMessage(channel, code);
            session.write(message);
        }

        private MuxSession newMuxSession(
            String logicalName,
            String nextProtocol,
            IoSessionEx parent,
            long channel)
        {
            try
            {
                Callable<MuxSession> factory = () ->
                {
                    ResourceAddress localAddress = addressFactory.newAddress(logicalName, nextProtocol, BridgeSession.LOCAL_ADDRESS.get(parent));
                    ResourceAddress remoteAddress = addressFactory.newAddress(logicalName, nextProtocol, BridgeSession.REMOTE_ADDRESS.get(parent));
                    MuxSession newSession = new MuxSession(MuxAcceptor.this, getProcessor(), localAddress, remoteAddress, parent, channel);

                    // The handler is the one registered for this local address, next protocol
                    // included.
                    IoHandler handler = getHandler(localAddress);
                    newSession.setHandler(handler);

                    return newSession;
                };
                return newSession(null, factory);
            }
            catch (Exception ex)
            {
                LangUtil.rethrowUnchecked(ex);
                // Never reached, because rethrowUnchecked always throws.
                return null;
            }
        }
    };
}
