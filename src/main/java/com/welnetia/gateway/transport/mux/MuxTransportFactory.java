/*
 * Registers the mux transport under the name and scheme "mux" and builds it only behind an
 * early-access feature switch read from the configuration map. isEnabled reports that switch so
 * the transport can be skipped. newTransport checks the switch again, passing its logger, before
 * creating a fresh MuxTransport on each call.
 */
package com.welnetia.gateway.transport.mux;

import com.welnetia.gateway.util.feature.EarlyAccessFeatures;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.welnetia.gateway.transport.Transport;
import org.welnetia.gateway.transport.TransportFactorySpi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SPI used to instantiate {@link MuxTransport} instances.
 */
public final class MuxTransportFactory extends TransportFactorySpi {
    private static final String TRANSPORT_NAME = "mux";
    /**
     * The logger name is built from the transport name, which gives "transport.mux".
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(String.format("transport.%s", TRANSPORT_NAME));
    private final static Collection<String> SCHEME_NAMES = Collections.singleton(TRANSPORT_NAME);

    @Override
    public boolean isEnabled(Map<String, ?> configuration) {
        return EarlyAccessFeatures.MUX_TRANSPORT.isEnabled(configuration);
    }

    @Override
    public String getTransportName() {
        return TRANSPORT_NAME;
    }

    @Override
    public Collection<String> getSchemeNames() {
        return SCHEME_NAMES;
    }

    @Override
    public Transport newTransport(Map<String, ?> configuration) {
        // early access features for MUX
        EarlyAccessFeatures.MUX_TRANSPORT.assertEnabled(configuration, LOGGER);

        return new MuxTransport();
    }
}
