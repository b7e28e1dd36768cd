/*
 * Stand-in for the host framework's IoProcessorEx.
 */
package org.welnetia.mina.core.service;

import org.apache.mina.core.service.IoProcessor;
import org.apache.mina.core.session.IoSession;

public interface IoProcessorEx<S extends IoSession> extends IoProcessor<S> {
}
