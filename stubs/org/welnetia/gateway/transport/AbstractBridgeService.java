/*
 * Stand-in for what the host gateway's bridge acceptors and connectors share: a MINA service whose
 * sessions are made, initialised, added to their processor and then announced to its listeners.
 */
package org.welnetia.gateway.transport;

import java.util.concurrent.Callable;

import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.service.AbstractIoService;
import org.apache.mina.core.session.DefaultIoSessionDataStructureFactory;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.core.session.IoSessionInitializer;
import org.apache.mina.core.write.WriteRequestQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.welnetia.mina.core.service.IoProcessorEx;
import org.welnetia.mina.core.service.IoServiceEx;

public abstract class AbstractBridgeService<S extends AbstractBridgeSession<S, ?>> extends AbstractIoService
        implements IoServiceEx {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private final IoProcessorEx<S> processor = initProcessor();

    protected AbstractBridgeService(IoSessionConfig sessionConfig) {
        super(sessionConfig, Runnable::run);
        setSessionDataStructureFactory(new DefaultIoSessionDataStructureFactory() {
            @Override
            public WriteRequestQueue getWriteRequestQueue(IoSession session) {
                return ((AbstractBridgeSession<?, ?>) session).new WriteQueue();
            }
        });
    }

    protected abstract IoProcessorEx<S> initProcessor();

    public abstract void addBridgeFilters(IoFilterChain filterChain);

    public abstract void removeBridgeFilters(IoFilterChain filterChain);

    @Override
    public IoSessionConfig getSessionConfig() {
        return sessionConfig;
    }

    protected IoProcessorEx<S> getProcessor() {
        return processor;
    }

    protected void removeFilter(IoFilterChain filterChain, String name) {
        if (filterChain.contains(name)) {
            filterChain.remove(name);
        }
    }

    protected S newSession(IoSessionInitializer<? extends IoFuture> initializer, Callable<S> creator) throws Exception {
        return newSession(initializer, null, creator);
    }

    /**
     * A ConnectFuture given here is completed with the session once it is opened.
     */
    protected S newSession(IoSessionInitializer<? extends IoFuture> initializer, IoFuture future, Callable<S> creator)
            throws Exception {
        S session = creator.call();
        initSession(session, future, initializer);
        processor.add(session);
        getListeners().fireSessionCreated(session);
        return session;
    }

    @Override
    protected void dispose0() {
        processor.dispose();
    }
}
