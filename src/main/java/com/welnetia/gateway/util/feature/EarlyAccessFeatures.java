package com.welnetia.gateway.util.feature;

import java.util.Map;

import org.slf4j.Logger;

/**
 * Features that are off unless the gateway's configuration turns them on, by setting the feature's
 * property to true.
 */
public enum EarlyAccessFeatures {
    MUX_TRANSPORT("feature.mux.transport");

    private final String propertyName;

    EarlyAccessFeatures(String propertyName) {
        this.propertyName = propertyName;
    }

    public boolean isEnabled(Map<String, ?> configuration) {
        // A missing key becomes the string "null", which parses as false. Only "true", in any
        // case, or Boolean.TRUE turns a feature on.
        return Boolean.parseBoolean(String.valueOf(configuration.get(propertyName)));
    }

    /**
     * Logs before throwing, so the refusal is on record even if the caller catches the exception.
     */
    public void assertEnabled(Map<String, ?> configuration, Logger logger) {
        if (!isEnabled(configuration)) {
            String message = String.format("Early access feature %s is off: set %s to true to turn it on", this, propertyName);
            logger.error(message);
            throw new UnsupportedOperationException(message);
        }
    }
}
