/*
 * Stand-in for the host framework's IoServiceEx.
 */
package org.welnetia.mina.core.service;

import org.apache.mina.core.service.IoService;

public interface IoServiceEx extends IoService {
}
