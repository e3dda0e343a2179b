// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.mailer;

/** Sends messages of one type. */
public interface MessageGateway<T> {

    void send(T message);
}
