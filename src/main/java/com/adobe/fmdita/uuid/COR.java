package com.adobe.fmdita.uuid;

/**
 * One link of a chain of responsibility: each link does its work on the shared context and then
 * hands it on to the next link.
 *
 * @param <T> the context passed along the chain
 */
public interface COR<T> {

    /**
     * Does this link's work on the context, then (normally) runs the next link.
     */
    void execute(T t) throws Exception;

    /**
     * Sets the link that runs after this one and returns that link, so that chains can be built as
     * start.setNextCOR(a).setNextCOR(b)...
     */
    COR<T> setNextCOR(COR<T> cor);
}
