// Stand-in for the outside HTTP client service: both factories over java.net.http. The cloud's
// sign-in is not rebuilt, so its clients are plain ones too.
package com.ge.dspmicro.httpclient.impl;

import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.osgi.service.component.annotations.Component;

/**
 * Serves both HTTP client factories. HTTPS trusts what the JVM's standard trust-store properties
 * name.
 */
@Component(service = { IHttpClientFactory.class, IPredixCloudHttpClientFactory.class })
public class HttpClientFactoryService implements IHttpClientFactory, IPredixCloudHttpClientFactory {

	/** A client over one java.net.http.HttpClient. */
	private static final class Client implements IHttpClient {
		/** The JDK client that does the work. */
		private final HttpClient http = HttpClient.newHttpClient();

		/** Set once the factory deleted this client. */
		private volatile boolean deleted;

		@Override
		public HttpResponse<byte[]> post(String uri, Map<String, String> headers, byte[] body)
				throws IOException, InterruptedException {
			if (deleted) {
				throw new IOException("HTTP client deleted");
			}
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(uri))
					.POST(HttpRequest.BodyPublishers.ofByteArray(body));
			headers.forEach(request::header);
			return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		}
	}

	@Override
	public IHttpClient createHttpClient() {
		return new Client();
	}

	@Override
	public IHttpClient createPredixCloudHttpClient() {
		return new Client();
	}

	@Override
	public void deleteHttpClient(IHttpClient httpClient) {
		((Client) httpClient).deleted = true;
	}
}
