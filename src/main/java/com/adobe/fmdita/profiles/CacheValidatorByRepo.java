/*
 * Decides whether a caller's cached timestamp is still current against a date property on a
 * repository node, and records a new timestamp in that property. Both methods act only when
 * Environment.isCLOUD() is true; otherwise isCacheValid reports valid and updateTimeStamp returns
 * at once.
 */
package com.adobe.fmdita.profiles;

import com.adobe.fmdita.common.Environment;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheValidatorByRepo {
	private static final Logger log = LoggerFactory.getLogger(CacheValidatorByRepo.class);

	public static Boolean isCacheValid(Session session, String absPath, String property,Calendar cachedTimestamp)
			throws RepositoryException
	{
		if(Environment.isCLOUD() == false){
			return true;	
		}
		if (cachedTimestamp != null) {
			log.debug("Cache valid check HIT with absPath : {}, cachedTimeStamp : {}", absPath,cachedTimestamp.getTime());
		}else
		{
			log.debug("Cache valid check HIT with absPath : {}, cachedTimeStamp : null",absPath);
		}
		
		if (session.nodeExists(absPath) && session.getNode(absPath).hasProperty(property))
		{
			// Calendar.compareTo returns -1, 0 or 1, so the cache counts as stale only when the
			// repository timestamp is later than cachedTimestamp. A null cachedTimestamp means
			// nothing is cached, so the cache is not valid.
			return (cachedTimestamp != null && session.getNode(absPath).getProperty(property).getDate().compareTo(cachedTimestamp)!=1);
		}
		// Reached when the node or its property is absent: with no repository date to compare, the
		// cache is taken as valid.
		return true;
	}
	public static void updateTimeStamp(Session session, String absPath, String property,Calendar cachedTimestamp)throws RepositoryException

	{
		if(Environment.isCLOUD() == false){
			return;	
		}
		if (cachedTimestamp != null) {
			log.debug("Cache valid check HIT with absPath : {}, cachedTimeStamp : {}", absPath,cachedTimestamp.getTime());
		}else
		{
			log.debug("Cache valid check HIT with absPath : {}, cachedTimeStamp : null",absPath);
		}
		// getNode throws RepositoryException when absPath does not exist, and the new value is not
		// saved here, so it persists only when the session is saved elsewhere.
		Node flagNode= session.getNode(absPath);
		flagNode.setProperty(property,cachedTimestamp);		
	}
}
