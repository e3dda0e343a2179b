package com.adobe.fmdita.postprocess;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the post-processing observation handlers: the launcher toggle, the logger and the
 * worker threads that the handler starts and stops.
 */
public abstract class PostProcessObservationBase {

	/**
	 * Named after the concrete subclass through getClass, not after this base class.
	 */
	protected final Logger log = LoggerFactory.getLogger(this.getClass());

	/** Whether post-processing launchers are on (postprocess.enablelaunchers). */
	protected boolean isEnabled = true;

	/** Starts the worker threads. */
	public abstract void initThreads();

	/** Stops the worker threads and waits for them to end. */
	public abstract void deinitThreads();
}
