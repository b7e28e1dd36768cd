/*
 * Opens logical mux sessions that share one underlying bridge connection per transport address.
 * connectInternal gets a parent connection from connectTransport, which caches that connection's
 * pending or completed ConnectFuture per thread in transportSessions. initializeParent installs
 * the codec and a MuxChannelGroup on each new parent and sends a handshake. Once the parent is
 * connected, newMuxSession assigns the next channel number on the parent's I/O thread and
 * registers the MuxSession in the group. bridgeHandler decodes the parent's frames and routes them
 * to sessions by channel number, while connectInit reconnects the parent with backed-off retries.
 */
package com.welnetia.gateway.transport.mux;

import com.welnetia.gateway.resource.address.mux.MuxResourceAddress;
import com.welnetia.gateway.transport.mux.message.MuxCloseMessage;
import com.welnetia.gateway.transport.mux.message.MuxDataMessage;
import com.welnetia.gateway.transport.mux.message.MuxErrorMessage;
import com.welnetia.gateway.transport.mux.message.MuxHandshakeMessage;
import com.welnetia.gateway.transport.mux.message.MuxMessage;
import com.welnetia.gateway.transport.mux.message.MuxOpenMessage;
import com.welnetia.gateway.transport.mux.message.MuxWindowMessage;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.DefaultConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.TransportMetadata;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionInitializer;
import org.welnetia.gateway.resource.address.Comparators;
import org.welnetia.gateway.resource.address.ResourceAddress;
import org.welnetia.gateway.resource.address.ResourceAddressFactory;
import org.welnetia.gateway.transport.AbstractBridgeConnector;
import org.welnetia.gateway.transport.BridgeConnector;
import org.welnetia.gateway.transport.BridgeServiceFactory;
import org.welnetia.gateway.transport.BridgeSession;
import org.welnetia.gateway.transport.DefaultIoSessionConfigEx;
import org.welnetia.gateway.transport.DefaultTransportMetadata;
import org.welnetia.gateway.transport.IoHandlerAdapter;
import org.welnetia.gateway.transport.LoggingUtils;
import org.welnetia.gateway.util.scheduler.SchedulerProvider;
import org.welnetia.mina.core.service.IoProcessorEx;
import org.welnetia.mina.core.session.IoSessionEx;

public class MuxConnector extends AbstractBridgeConnector<MuxSession> {

private BridgeServiceFactory bridgeServiceFactory;
private MuxAddressFactory addressFactory;
/**
 * Keyed by a comparator on resource location and transport protocol stack, so addresses equal
 * under it share one entry, and each entry holds a separate parent future per thread. The
 * synchronized wrapper serializes map calls on one lock.
 */
private SortedMap<ResourceAddress, ThreadLocal<ConnectFuture>> transportSessions;
private SchedulerProvider schedulerProvider;
/**
 * Delays in milliseconds for retry attempts 1 and 2; later attempts double from 2000 ms.
 */
private static final int[] RETRY_INTERVALS = new int[] {500, 1000}; 

public MuxConnector() {
    super(new DefaultIoSessionConfigEx());

    transportSessions = Collections.synchronizedSortedMap(new TreeMap<>(Comparators.compareResourceLocationAndTransportProtocolStack()));
}

@Resource(name = "resourceAddressFactory")
public void setResourceAddressFactory(ResourceAddressFactory addressFactory) {
    this.addressFactory = new MuxAddressFactory(addressFactory);
}

@Resource(name = "bridgeServiceFactory")
public void setBridgeServiceFactory(BridgeServiceFactory bridgeServiceFactory) {
    this.bridgeServiceFactory = bridgeServiceFactory;
}

@Resource(name = "schedulerProvider")
public void setSchedulerProvider(SchedulerProvider provider) {
    schedulerProvider = provider;
}

@Override
public TransportMetadata getTransportMetadata() {
    return new DefaultTransportMetadata("muxor");
}

@Override
protected IoProcessorEx<MuxSession> initProcessor() {
    return new MuxConnectProcessor();
}

@Override
public void addBridgeFilters(IoFilterChain filterChain) {
    filterChain.addLast(MuxNamedFilter.CODEC.filterName(), MuxNamedFilter.CODEC.filter());
}

@Override
public void removeBridgeFilters(IoFilterChain filterChain) {
    removeFilter(filterChain, MuxNamedFilter.CODEC.filterName());
}

@Override
protected boolean canConnect(String transportName) {
    return transportName.equals("mux");
}

@Override
protected <T extends ConnectFuture> ConnectFuture connectInternal(ResourceAddress remoteAddress,
                                                                    IoHandler handler,
                                                                    IoSessionInitializer<T> initializer) {
    // A reused parent may already be done, and then the mux session is created during this call;
    // otherwise creation waits for the parent's completion listener.
    ConnectFuture parentFuture = connectTransport(remoteAddress);

    ConnectFuture future = new DefaultConnectFuture();
    if (parentFuture.isDone()) {
        processTransportFuture(parentFuture, future, remoteAddress, handler, initializer);
    }
    else {
        parentFuture.addListener(f -> processTransportFuture(parentFuture, future, remoteAddress, handler, initializer));
    }
    return future;
}

private ConnectFuture connectTransport(ResourceAddress remoteAddress) {
    ResourceAddress transport = remoteAddress.getTransport();
    // Creates an empty per-thread slot the first time a transport address is seen.
    ThreadLocal<ConnectFuture> state =
            transportSessions.computeIfAbsent(transport, r -> new ThreadLocal<>());

    ConnectFuture parentFuture = state.get();
    // Connect only if this thread has no parent future yet, or its parent failed or is closing;
    // otherwise reuse it, pending or connected.
    if (parentFuture == null || parentFuture.isDone()
            && (!parentFuture.isConnected() || parentFuture.getSession().isClosing())) {
        // The host of the mux address is the logical name sent in the handshake and checked
        // against the peer's reply.
        String logicalName = remoteAddress.getResource().getHost();
        BridgeConnector connector = bridgeServiceFactory.newBridgeConnector(transport);
        IoSessionInitializer<? extends ConnectFuture> initializeParent =
                (s,f) -> initializeParent(s, f, logicalName);
        // The parent uses bridgeHandler, so its frames are decoded and dispatched there. The
        // future is stored before returning, so later calls from this thread reuse it while it is
        // pending.
        parentFuture = connector.connect(remoteAddress.getTransport(), bridgeHandler, initializeParent);
        state.set(parentFuture);
    }
    return parentFuture;
}

public void connectInit(ResourceAddress remoteAddress) {
    Integer maxDelay = remoteAddress.getOption(MuxResourceAddress.CONNECTION_RETRY_MAXIMUM_INTERVAL);
    // A negative maximum retry interval turns the reconnect loop off; zero or more starts it at
    // attempt 0.
    if (maxDelay > -1) {
        connectInit0(remoteAddress, 0);
    }
}

public void connectInit0(ResourceAddress remoteAddress, int attempt) {
    Integer maxDelay = remoteAddress.getOption(MuxResourceAddress.CONNECTION_RETRY_MAXIMUM_INTERVAL);
    ConnectFuture parentFuture = connectTransport(remoteAddress);
   
    // Each completion drives the next step. Failure schedules a retry, and success arms a close
    // listener that restarts at attempt 0, so the transport is reconnected whenever it closes.
    parentFuture.addListener(f -> {
        if (!parentFuture.isConnected()) {
           
            // connection failed, thread will resubmit connection
            schedulerProvider.getScheduler("ReconnectThread", false).schedule(
                    () -> connectInit0(remoteAddress, attempt + 1), 
                    getDelayInSeconds(attempt, maxDelay), 
                    TimeUnit.SECONDS);
        }
        else {
            parentFuture.getSession().getCloseFuture().addListener( cf -> {
                connectInit0(remoteAddress, 0);
            });
        }
    });
}

/**
 * Gives the delay before the retry that follows a failure at this attempt. Traced: attempt 0 gives
 * 0; attempt 1 gives 500 ms, which toSeconds truncates to 0 s; attempt 2 gives 1 s; attempt 3
 * gives 1000*2^1 = 2000 ms = 2 s; attempts 4 and 5 give 4 s and 8 s. Each value is capped by
 * maximumRetryInterval, so with a cap of 5, attempt 5 waits 5 s.
 */
public Integer getDelayInSeconds(int attempt, int maximumRetryInterval) {
    if (attempt == 0) {
        return 0; 
    }
    
    // 500 ms, 1000 ms, 2000ms, 4000 ms ... 2^n
    int milliSecondsToWait = attempt < 3? RETRY_INTERVALS[attempt-1] : (int)(1000 * Math.pow(2,attempt-2)); 
    
    // after all the exponential increasing, if the value is larger than the set by the user, 
    // then use the end user value.
    return Math.min((int) TimeUnit.MILLISECONDS.toSeconds(milliSecondsToWait), maximumRetryInterval); 
}

private void initializeParent(IoSession parent, ConnectFuture future, String logicalName) {
    ResourceAddress remoteAddress = BridgeSession.REMOTE_ADDRESS.get(parent);
    // Looks up the slot by the parent's remote address, which connectTransport created under the
    // same comparator before connecting.
    ThreadLocal<ConnectFuture> state = transportSessions.get(remoteAddress);
    assert state != null;

    ConnectFuture previous = state.get();
    // If the slot, as seen by the thread running this initializer, already holds a connected
    // future, the new parent is closed with close(false), which lets queued writes flush.
    // Otherwise the new parent becomes that thread's parent.
    if (previous == null || !previous.isConnected()) {
        state.set(future);

        CloseFuture closeFuture = parent.getCloseFuture();
        // On close, this clears the closing thread's entry; other threads' entries are dropped by
        // connectTransport once it sees the parent closing.
        closeFuture.addListener(f -> transportSessions.get(BridgeSession.REMOTE_ADDRESS.get(f.getSession())).remove());

        // The channel group is set before the handshake is written, so the frame handlers find it
        // instead of closing the parent.
        MuxChannelGroup.KEY.set(parent, new MuxChannelGroup(logicalName));
        addBridgeFilters(parent.getFilterChain());

        MuxHandshakeMessage message = new MuxHandshakeMessage(logicalName);
        parent.write(message);
    }
    else {
        parent.close(false);
    }
}

private void processTransportFuture(
        ConnectFuture parentFuture,
        ConnectFuture future,
        ResourceAddress remoteAddress,
        IoHandler handler,
        IoSessionInitializer<? extends IoFuture> initializer)
{
    // Passes on the parent's outcome: cancellation cancels the mux future, failure passes on the
    // same exception, and only a connected parent yields a mux session.
    if (parentFuture.isCanceled()) {
        future.cancel();
    }
    else if (!parentFuture.isConnected()) {
        future.setException(parentFuture.getException());
    }
    else {
        IoSessionEx parent = (IoSessionEx) parentFuture.getSession();
        newMuxSession(parent, future, remoteAddress, handler, initializer);
    }
}

private void newMuxSession(IoSessionEx parent,
        ConnectFuture future,
        ResourceAddress remoteAddress,
        IoHandler handler,
        IoSessionInitializer<? extends IoFuture> initializer) {
    // Runs inline when already on the parent's I/O thread and otherwise queues onto its I/O
    // executor. This keeps newMuxSession0's assertion true and makes the channel counter and the
    // sessions map change on that thread.
    if (Thread.currentThread() == parent.getIoThread()) {
        newMuxSession0(parent, future, remoteAddress, handler, initializer);
    }
    else {
        parent.getIoExecutor().execute(() ->
            newMuxSession0(parent, future, remoteAddress, handler, initializer));
    }
}

private void newMuxSession0(IoSessionEx parent,
        ConnectFuture future,
        ResourceAddress remoteAddress,
        IoHandler handler,
        IoSessionInitializer<? extends IoFuture> initializer)
{
    try {
        assert Thread.currentThread() == parent.getIoThread();

        newSession(initializer, future, () -> {
            MuxChannelGroup channelGroup = MuxChannelGroup.KEY.get(parent);

            // Post-increment: this session takes the group's current counter value, and the next
            // session gets one more.
            long channel = channelGroup.channel++;
            String logicalName = remoteAddress.getResource().getHost();
            String nextProtocol = remoteAddress.getOption(ResourceAddress.NEXT_PROTOCOL);
            // The local address combines the logical name and next protocol with the parent's
            // local address.
            ResourceAddress localAddress = addressFactory.newAddress(logicalName, nextProtocol, BridgeSession.LOCAL_ADDRESS.get(parent));
            MuxSession newSession = new MuxSession(this, getProcessor(), localAddress, remoteAddress, parent, channel);
            newSession.setHandler(handler);

            // Registering the session lets bridgeHandler route DATA and CLOSE frames for this
            // channel to it.
            channelGroup.sessions.put(channel, newSession);
            return newSession;
        });
    } catch (Exception ex) {
        // Any exception thrown while building the session fails the returned future and is not
        // rethrown.
        future.setException(ex);
    }
}

private final IoHandler bridgeHandler =
        new IoHandlerAdapter<IoSessionEx>() {

    @Override
    protected void doExceptionCaught(IoSessionEx session, Throwable cause) throws Exception {
        String message = String.format("Error on MUX connection, closing connection: %s", cause);
        LoggingUtils.log(session, logger, message, cause);

        // close(true) drops pending writes; doSessionClosed then tears down the channel group.
        session.close(true);
    }

    @Override
    protected void doMessageReceived(IoSessionEx session, Object message) throws Exception {
        MuxMessage muxMessage = (MuxMessage) message;
        // A kind with no case here matches no branch and is dropped.
        switch (muxMessage.getKind()) {
            case HANDSHAKE:
                doHandshakeReceived(session, (MuxHandshakeMessage) muxMessage);
                break;

            case ERROR:
                doErrorReceived(session, (MuxErrorMessage) muxMessage);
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
    protected void doSessionClosed(IoSessionEx session) throws Exception {
        // Once the group is removed, any later frame handler finds no group and closes the
        // session.
        MuxChannelGroup channelGroup = MuxChannelGroup.KEY.remove(session);
        if (channelGroup != null) {
            channelGroup.close();
        }

        IoFilterChain filterChain = session.getFilterChain();
        removeBridgeFilters(filterChain);
    }

    @Override
    protected void doSessionIdle(IoSessionEx session, IdleStatus status) throws Exception {
        // default no-op
    }

    private void doHandshakeReceived(IoSessionEx session, MuxHandshakeMessage message) {
        MuxChannelGroup channelGroup = MuxChannelGroup.KEY.get(session);
        if (channelGroup != null) {
            // A peer that answers with a different logical name gets error code 1; a matching name
            // needs no reply.
            if (!channelGroup.logicalName.equals(message.getName())) {
                doSendError(session, 1);
            }
        }
        else {
            // A handshake on a parent with no channel group closes the parent at once; the open,
            // data and close handlers below do the same.
            session.close(true);
        }
    }

    private void doErrorReceived(IoSessionEx session, MuxErrorMessage message) {
        session.close(true);
    }

    private void doOpenReceived(IoSessionEx session, MuxOpenMessage message) {
        MuxChannelGroup channelGroup = MuxChannelGroup.KEY.get(session);
        if (channelGroup != null) {
            long channel = message.getChannel();
            MuxSession muxSession = channelGroup.sessions.get(channel);
            // An OPEN for a channel this side already created needs no action; an unknown channel
            // is refused with close code 1.
            if (muxSession == null) {
                doSendClose(session, channel, 1);
            }
        }
        else {
            session.close(true);
        }
    }

    private void doDataReceived(IoSessionEx session, MuxDataMessage message) {
        MuxChannelGroup channelGroup = MuxChannelGroup.KEY.get(session);
        if (channelGroup != null) {
            long channel = message.getChannel();
            MuxSession muxSession = channelGroup.sessions.get(channel);
            if (muxSession != null) {
                IoFilterChain filterChain = muxSession.getFilterChain();
                // The payload enters the mux session's own filter chain, so that session's handler
                // receives it as a message.
                filterChain.fireMessageReceived(message.getPayload());
            }
            else {
                doSendClose(session, channel, 1);
            }
        }
        else {
            session.close(true);
        }
    }

    private void doCloseReceived(IoSessionEx session, MuxCloseMessage message) {
        MuxChannelGroup channelGroup = MuxChannelGroup.KEY.get(session);
        if (channelGroup != null) {
            long channel = message.getChannel();
            int code = message.getCode();
            MuxSession muxSession = channelGroup.sessions.remove(channel);
            if (muxSession != null) {
                // Echoes the close with the peer's code unless the local session is already
                // closing, then tells listeners the session is destroyed. Removing it from the map
                // means later frames for this channel get a close reply.
                if (!muxSession.isClosing()) {
                    doSendClose(session, channel, code);
                }
                getListeners().fireSessionDestroyed(muxSession);
            }
            else {
                // session already closed, send again
                doSendClose(session, channel, code);
            }
        }
        else {
            session.close(true);
        }
    }

    private void doWindowReceived(IoSessionEx session, MuxWindowMessage message) {
        // window adjustments are ignored
    }

    private void doSendError(IoSessionEx session, int code) {
        MuxErrorMessage message = new MuxErrorMessage(code);
        session.write(message);
    }

    private void doSendClose(IoSessionEx session, long channel, int code) {
        MuxCloseMessage message = new MuxCloseMessage(channel, code);
        session.write(message);
    }
};
}
