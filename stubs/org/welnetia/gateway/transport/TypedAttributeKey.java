/*
 * Stand-in for the host gateway's TypedAttributeKey: a session attribute of one type.
 */
package org.welnetia.gateway.transport;

import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;

public class TypedAttributeKey<T> {

    private final AttributeKey key;

    public TypedAttributeKey(Class<?> source, String name) {
        this.key = new AttributeKey(source, name);
    }

    @SuppressWarnings("unchecked")
    public T get(IoSession session) {
        return (T) session.getAttribute(key);
    }

    public void set(IoSession session, T value) {
        session.setAttribute(key, value);
    }

    @SuppressWarnings("unchecked")
    public T remove(IoSession session) {
        return (T) session.removeAttribute(key);
    }

    public boolean exists(IoSession session) {
        return session.containsAttribute(key);
    }
}
