/*
 * Stand-in for the host framework's UnbindFuture.
 */
package org.welnetia.mina.core.future;

import org.apache.mina.core.future.IoFuture;

public interface UnbindFuture extends IoFuture {
}
