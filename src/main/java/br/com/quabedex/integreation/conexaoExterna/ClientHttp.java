package br.com.quabedex.integreation.conexaoExterna;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;

public class ClientHttp {

	private CloseableHttpClient client;

	public CloseableHttpClient getHttpClient()
			throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		if (client == null) {
			return setDefaultHttpClient();
		}
		return client;
	}

	public CloseableHttpClient setDefault()
			throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		HostnameVerifier allowAllHosts = new NoopHostnameVerifier();
		return client = HttpClientBuilder.create().setRedirectStrategy(new LaxRedirectStrategy())
				.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy())
		        .setSSLSocketFactory(
		                new SSLConnectionSocketFactory(
		                		SSLContexts.custom()
		                        .loadTrustMaterial(null, new TrustSelfSignedStrategy())
		                        .build(), allowAllHosts))
		        .build();
	}

	public CloseableHttpClient setDefaultHttpClient()
			throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		SSLContext sslContext = SSLContext.getInstance("SSL");

		sslContext.init(null, new TrustManager[] { new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}
		} }, new SecureRandom());
		SSLConnectionSocketFactory sf = new SSLConnectionSocketFactory(sslContext);
		
		return client = HttpClientBuilder.create().setRedirectStrategy(new LaxRedirectStrategy())
				.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy())
				.setSSLSocketFactory(sf)
				.build();
	}

	public CloseableHttpClient setHttpClientWithDisableRedirect()
			throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		HostnameVerifier allowAllHosts = new NoopHostnameVerifier();
		return client = HttpClientBuilder.create().disableRedirectHandling()
                .setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy())
		        .setSSLSocketFactory(
		                new SSLConnectionSocketFactory(
		                		SSLContexts.custom()
		                        .loadTrustMaterial(null, new TrustSelfSignedStrategy())
		                        .build(), allowAllHosts))
		        .build();
	}
	
	public CloseableHttpClient setHttpClientWithCredentials(CredentialsProvider credentials)
			throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		HostnameVerifier allowAllHosts = new NoopHostnameVerifier();
		return client = HttpClientBuilder.create().setRedirectStrategy(new LaxRedirectStrategy())
				.setDefaultCredentialsProvider(credentials)
				.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy())
		        .setSSLSocketFactory(
		                new SSLConnectionSocketFactory(
		                		SSLContexts.custom()
		                        .loadTrustMaterial(null, new TrustSelfSignedStrategy())
		                        .build(), allowAllHosts))
		        .build();
	}
	

	public CloseableHttpClient setHttpClient(CloseableHttpClient client) {
		 this.client = client;
		 return client;
	}
	

	public HttpResponse execute(HttpUriRequest request,HttpContext context) throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		return getHttpClient().execute(request,context);
	}

	public HttpResponse execute(HttpHost target,HttpRequest request,HttpContext context) throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		return getHttpClient().execute(target, request, context);
	}
}
