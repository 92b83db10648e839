// Stand-in for the outside HTTP client API: only the call the tunnel makes.
package com.ge.dspmicro.httpclient.api;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * An HTTP client that posts requests.
 */
public interface IHttpClient {
	/** @return The reply, with status, headers and body, to a body posted with headers to the URI. */
	HttpResponse<byte[]> post(String uri, Map<String, String> headers, byte[] body) throws IOException, InterruptedException;
}
