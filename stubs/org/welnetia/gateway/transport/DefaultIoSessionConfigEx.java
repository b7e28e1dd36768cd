/*
 * Stand-in for the host gateway's session configuration: MINA's defaults.
 */
package org.welnetia.gateway.transport;

import org.apache.mina.core.session.AbstractIoSessionConfig;

public class DefaultIoSessionConfigEx extends AbstractIoSessionConfig {
}
