package com.adobe.fmdita.common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * The Class KeyBasedLock.
 */
public class KeyBasedLock
{
	/** The semaphore map. */
	private final Map<String, Semaphore> semaphoreMap;

	/**
	 * Instantiates a new key based lock.
	 */
	public KeyBasedLock()
	{
		semaphoreMap = new HashMap<>();
	}

	/**
	 * Gets the semaphore by key.
	 *
	 * @param key
	 *            the key
	 * @return the semaphore by key
	 */
	Semaphore getSemaphoreByKey(String key)
	{
		// The first lookup is unsynchronized; only creation is guarded, so a key never gets two
		// semaphores, one permit each.
		Semaphore ss = semaphoreMap.get(key);
		if (ss == null)
		{
			synchronized (semaphoreMap)
			{
				ss = semaphoreMap.computeIfAbsent(key, k->new Semaphore(1));
			}
		}
		return ss;
	}

	/**
	 * Gets the lock for key.
	 *
	 * @param key
	 *            the key
	 * @return the lock for key
	 * @throws InterruptedException
	 *             the interrupted exception
	 */
	public boolean getLockForKey(String key) throws InterruptedException
	{
		Semaphore ss = getSemaphoreByKey(key);
		ss.acquire();
		return true;
	}

	/**
	 * Release lock for key.
	 *
	 * @param key
	 *            the key
	 * @return true, if successful
	 */
	public boolean releaseLockForKey(String key)
	{
		// Release does not check that the caller holds the lock; releasing an unheld key adds a
		// permit and lets two holders in at once.
		Semaphore ss = getSemaphoreByKey(key);
		ss.release();
		return true;
	}
}
