/*
 * Looks up the WebDAV host that belongs to a web front-end URL, using a fixed table filled once
 * when the class loads.
 */
package de.sydevia.smartdrive.utils;

import java.util.HashMap;
import java.util.Map;

public class WebdavBackendMapper {

	/**
	 * Keys are full front-end URLs with scheme and trailing slash; several keys can map to the
	 * same host.
	 */
	private static final Map<String, String> mapping = new HashMap<String, String>();
	
	static {
		mapping.put("https://smartdrive.web.de/", "webdav.smartdrive.web.de");
		
		mapping.put("https://mc.gmx.net/", "webdav.mc.gmx.net");
		
		mapping.put("https://storage-eu.gmx.com/", "storage-file-eu.gmx.com");
		mapping.put("https://storage-eu.gmx.fr/", "storage-file-eu.gmx.com");
		mapping.put("https://storage-eu.gmx.es/", "storage-file-eu.gmx.com");
		mapping.put("https://storage-eu.gmx.co.uk/", "storage-file-eu.gmx.com");
		mapping.put("https://storage-eu.mail.com/", "storage-file-eu.mail.com");
		
		mapping.put("https://storage-us.gmx.com/", "storage-file-us.gmx.com");
		mapping.put("https://storage-us.mail.com/", "storage-file-us.mail.com");
		
		mapping.put("https://office.1und1.de/", "webdav.office.1und1.de");
		mapping.put("https://osfepre.1und1.de/", "webdav.office.1und1.de");
		
		mapping.put("https://office.1and1.co.uk/", "webdav.office.1and1.co.uk");
		mapping.put("https://office.1and1.es/", "webdav.office.1and1.es");
		mapping.put("https://office.1and1.fr/", "webdav.office.1and1.fr");
		mapping.put("https://office.1and1.pl/", "webdav.office.1and1.pl");
		mapping.put("https://office.1and1.com/", "webdav.office.1and1.com");
		mapping.put("https://office.1and1.ca/", "webdav.office.1and1.ca");
		
		mapping.put("https://sd2.1und1.de/", "sd2dav.1und1.de");
	}

	/**
	 * Matching is exact string equality, so the same URL without its trailing slash or with
	 * different letter case finds nothing. An unknown URL throws IllegalArgumentException naming
	 * that URL instead of returning null.
	 */
	public static String getWebdavHostForFrontendUrl(String frontendUrl) {
		String host = mapping.get(frontendUrl);
		
		if (host == null) throw new IllegalArgumentException("no mapping exists for: " + frontendUrl);
		
		return host;
	}

}
