/*
 * Looks up the local host name once and caches it; synchronization keeps concurrent first calls
 * from both querying.
 */
package com.dalvefen.plugin;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalHost {
	private static final Logger m_log = LogManager.getLogger(LocalHost.class);
	private static String name;

	/**
	 * Returns hostname of local host.
	 * 
	 * @return returns name of local host
	 */
	public static synchronized String getName() {
		if (LocalHost.name == null)
			try {
				InetAddress localhost = InetAddress.getLocalHost();
				if (localhost != null)
					name = localhost.getHostName();
			} catch (UnknownHostException uhe) {
				// The fallback is cached as well, so a failed lookup is not retried.
				name = "unknown";
				m_log.error("Failed to query local hostname, using \"unknown\"", uhe);
			}
		return LocalHost.name;
	}
}
