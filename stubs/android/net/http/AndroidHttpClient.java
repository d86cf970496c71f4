/*
 * Stand-in for android.net.http.AndroidHttpClient, which SDK 35 no longer has. It hands each
 * request on to Apache HttpClient 4.5. The Android runtime still holds old org.apache.http.conn.ssl
 * classes that break HttpClient's own TLS factory, so https goes through the JDK's TLS sockets.
 */
package android.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient {
	private final CloseableHttpClient client;

	private AndroidHttpClient(String userAgent) {
		PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.register("https", new JdkTlsSocketFactory()).build());
		connections.setMaxTotal(20);
		connections.setDefaultMaxPerRoute(20);
		client = HttpClientBuilder.create().setUserAgent(userAgent).setConnectionManager(connections).build();
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	/** Sends the request and answers the response with its body read into memory. */
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request, new org.apache.http.client.ResponseHandler<HttpResponse>() {
			public HttpResponse handleResponse(HttpResponse response) throws IOException {
				if (response.getEntity() != null) {
					response.setEntity(new org.apache.http.entity.BufferedHttpEntity(response.getEntity()));
				}
				return response;
			}
		});
	}

	public void close() {
		try {
			client.close();
		} catch (IOException e) {
			// nothing left to release
		}
	}

	/** TLS over the JDK's default socket factory, with the host name checked. */
	private static final class JdkTlsSocketFactory implements LayeredConnectionSocketFactory {
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		public Socket connectSocket(int timeout, Socket sock, HttpHost host, InetSocketAddress remote,
				InetSocketAddress local, HttpContext context) throws IOException {
			Socket socket = sock != null ? sock : createSocket(context);
			if (local != null) {
				socket.bind(local);
			}
			socket.connect(remote, timeout);
			return createLayeredSocket(socket, host.getHostName(), remote.getPort(), context);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
					.createSocket(socket, target, port, true);
			SSLParameters params = tls.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			tls.setSSLParameters(params);
			tls.startHandshake();
			return tls;
		}
	}
}
