// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.mailer;

/** Gives the gateway that sends messages of a type. */
public interface MessageGatewayService {

    <T> MessageGateway<T> getGateway(Class<T> type);
}
