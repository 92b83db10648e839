// Stand-in for the outside HTTP client API: only the calls the tunnel makes.
package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

/**
 * Creates and deletes HTTP clients for the cloud variant of the tunnel server.
 */
public interface IPredixCloudHttpClientFactory {
	/** @return A new HTTP client for the cloud. */
	IHttpClient createPredixCloudHttpClient() throws ConfigurationException;

	/** Deletes a client this factory created; it refuses to post afterwards. */
	void deleteHttpClient(IHttpClient httpClient);
}
