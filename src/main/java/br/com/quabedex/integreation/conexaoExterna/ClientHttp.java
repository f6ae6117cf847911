/*
 * Builds and holds one Apache HttpClient, using one of several builder setups: redirect-following
 * clients that trust the JVM's default certificates, a client with a custom SSL context whose
 * server check defers to the platform trust manager, a variant that does not follow redirects, and
 * one that carries a credentials provider. Each setter stores the new client in the shared field
 * as well as returning it, so the most recent setter decides which client every later execute call
 * uses. If no setter has run, getHttpClient builds the custom-SSL client on first use.
 */
package br.com.quabedex.integreation.conexaoExterna;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;

public class ClientHttp {

	private CloseableHttpClient client;

	/**
	 * When the field is null this calls setDefaultHttpClient, which assigns the field, so the
	 * first call builds the client and later calls return that same instance.
	 */
	public CloseableHttpClient getHttpClient()
			throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		if (client == null) {
			return setDefaultHttpClient();
		}
		return client;
	}

	/**
	 * LaxRedirectStrategy also follows redirects for POST. Loading trust material with a null key
	 * store and a null strategy keeps the JVM's default trusted certificates, and the default
	 * hostname verifier checks the certificate against the host name.
	 */
	public CloseableHttpClient setDefault()
			throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
		return client = HttpClientBuilder.create().setRedirectStrategy(new LaxRedirectStrategy())
				.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy())
		        .setSSLSocketFactory(
		                new SSLConnectionSocketFactory(
		                		SSLContexts.custom()
		                        .loadTrustMaterial((KeyStore) null, null)
		                        .build(), hostnameVerifier))
		        .build();
	}

	public CloseableHttpClient setDefaultHttpClient()
			throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		// The null first argument to init means the context presents no client key material. The
		// trust manager defined inline is the only one it uses.
		SSLContext sslContext = SSLContext.getInstance("SSL");

		sslContext.init(null, new TrustManager[] { new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				// A fresh platform default trust manager checks each server chain, so a chain that
				// manager rejects makes the handshake fail with CertificateException.
				defaultTrustManager().checkServerTrusted(certs, authType);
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

	/**
	 * A factory initialised with a null key store uses the JVM's default trust store, and the
	 * first X509 manager it offers is returned. Lookup failures are rethrown as
	 * CertificateException so they surface from checkServerTrusted, and a factory with no X509
	 * manager also ends in CertificateException.
	 */
	private static X509TrustManager defaultTrustManager() throws CertificateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509TrustManager available");
	}

	/**
	 * Uses the same trust setup as setDefault, but redirect handling is disabled, so a 3xx
	 * response reaches the caller without being followed.
	 */
	public CloseableHttpClient setHttpClientWithDisableRedirect()
			throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
		return client = HttpClientBuilder.create().disableRedirectHandling()
                .setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy())
		        .setSSLSocketFactory(
		                new SSLConnectionSocketFactory(
		                		SSLContexts.custom()
		                        .loadTrustMaterial((KeyStore) null, null)
		                        .build(), hostnameVerifier))
		        .build();
	}
	
	/**
	 * Same as setDefault, plus a default credentials provider that the client consults when a
	 * server or proxy asks for authentication in a matching scope.
	 */
	public CloseableHttpClient setHttpClientWithCredentials(CredentialsProvider credentials)
			throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
		return client = HttpClientBuilder.create().setRedirectStrategy(new LaxRedirectStrategy())
				.setDefaultCredentialsProvider(credentials)
				.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy())
		        .setSSLSocketFactory(
		                new SSLConnectionSocketFactory(
		                		SSLContexts.custom()
		                        .loadTrustMaterial((KeyStore) null, null)
		                        .build(), hostnameVerifier))
		        .build();
	}
	

	/**
	 * Passing null here makes the next getHttpClient call rebuild the custom-SSL client.
	 */
	public CloseableHttpClient setHttpClient(CloseableHttpClient client) {
		 this.client = client;
		 return client;
	}
	

	/**
	 * Both execute overloads get the client through getHttpClient, so a client always exists
	 * before the request runs. They pass the caller's context, so cookies held in it carry across
	 * requests.
	 */
	public HttpResponse execute(HttpUriRequest request,HttpContext context) throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		return getHttpClient().execute(request,context);
	}

	public HttpResponse execute(HttpHost target,HttpRequest request,HttpContext context) throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		return getHttpClient().execute(target, request, context);
	}
}
