// Stand-in for the outside HTTP client API: only the calls the tunnel makes.
package com.ge.dspmicro.httpclient.api;

/**
 * Creates and deletes plain HTTP clients.
 */
public interface IHttpClientFactory {
	/** @return A new HTTP client. */
	IHttpClient createHttpClient();

	/** Deletes a client this factory created; it refuses to post afterwards. */
	void deleteHttpClient(IHttpClient httpClient);
}
