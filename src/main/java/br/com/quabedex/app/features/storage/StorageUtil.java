/*
 * Static helpers over one lazily created Google Cloud Storage client shared by every caller.
 * getStorage builds the client on first use: from the default configuration, or, when STORAGE_HOST
 * is set, pointed at that host with a fixed project id and no credentials. The client is cached,
 * so that choice holds for the life of the class, while getUrlSign checks STORAGE_HOST again on
 * each call. Uploads, reads, existence checks, deletes and download resources use BUCKET unless a
 * bucket is passed; templates are read from the classpath.
 */
package br.com.quabedex.app.features.storage;

import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.model.UrlSign;
import br.com.quabedex.commons.enviroment.EnvironmentVariables;

import com.google.cloud.NoCredentials;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.vaadin.flow.server.StreamResource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Object storage on Google Cloud Storage (default bucket bucket-neosales). With STORAGE_HOST set,
 * the client goes to that host without credentials (the local stand-in). Export templates are read
 * from the classpath folder modelos/.
 */
public class StorageUtil {

	public static final String BUCKET = "bucket-neosales";
	private static final String PROJECT_ID = "neosales";
	private static final String MODELOS = "modelos/";
	private static final long URL_SIGN_HORAS = 24;
	private static final Logger LOG = Logger.getLogger(StorageUtil.class.getName());

	/**
	 * Set once, under the class lock, in getStorage and never reset.
	 */
	private static Storage storage;

	private StorageUtil() {
	}

	private static String getHost() {
		String host = EnvironmentVariables.getValue("STORAGE_HOST");
		return host == null || host.isBlank() ? null : host.replaceAll("/+$", "");
	}

	/**
	 * synchronized so that concurrent first calls build only one client; later calls still take
	 * the lock.
	 */
	private static synchronized Storage getStorage() {
		if (storage == null) {
			String host = getHost();
			if (host == null) {
				storage = StorageOptions.getDefaultInstance().getService();
			} else {
				storage = StorageOptions.newBuilder().setHost(host).setProjectId(PROJECT_ID)
						.setCredentials(NoCredentials.getInstance()).build().getService();
			}
		}
		return storage;
	}

	/* ==== UPLOAD: each returns the key it was given ==== */

	public static String uploadObjectInputStream(String key, InputStream is) {
		return uploadObjectInputStream(BUCKET, key, null, is);
	}

	public static String uploadObjectInputStream(String key, String contentType, InputStream is) {
		return uploadObjectInputStream(BUCKET, key, contentType, is);
	}

	public static String uploadObjectInputStream(String bucket, String key, String contentType, InputStream is) {
		try {
			// Reads the whole stream into memory before the upload; the stream is not closed here.
			return upload(bucket, key, contentType, is.readAllBytes());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String uploadObjectByteArray(String key, byte[] content) {
		return upload(BUCKET, key, null, content);
	}

	public static String uploadObjectByteArray(String key, String contentType, byte[] content) {
		return upload(BUCKET, key, contentType, content);
	}

	/**
	 * A blank content type is left unset. Gzip content handling is turned off for the write, and
	 * an existing object with the same key is overwritten.
	 */
	private static String upload(String bucket, String key, String contentType, byte[] content) {
		BlobInfo.Builder info = BlobInfo.newBuilder(BlobId.of(bucket, key));
		if (contentType != null && !contentType.isBlank()) {
			info.setContentType(contentType);
		}
		getStorage().create(info.build(), content, Storage.BlobTargetOption.disableGzipContent());
		return key;
	}

	/* ==== READ ==== */

	public static InputStream getObject(String key) {
		// Downloads the whole object into memory and wraps it in a stream.
		return new ByteArrayInputStream(getStorage().readAllBytes(BlobId.of(BUCKET, key)));
	}

	/**
	 * An export template shipped with the program (src/main/resources/modelos/name).
	 */
	public static InputStream getObjectModelo(String name) {
		// Loaded through the class loader, so name is relative to modelos/ at the classpath root;
		// the caller must close the stream.
		InputStream is = StorageUtil.class.getClassLoader().getResourceAsStream(MODELOS + name);
		if (is == null) {
			throw new BusinessException("Modelo não encontrado: " + name);
		}
		return is;
	}

	public static boolean haveObject(String key) {
		// Storage.get returns null for a missing object, so this checks existence without
		// downloading.
		return getStorage().get(BlobId.of(BUCKET, key)) != null;
	}

	/* ==== DELETE ==== */

	public static void deleteObject(String key) {
		deleteObject(key, BUCKET);
	}

	public static void deleteObject(String key, String bucket) {
		// The boolean that delete returns is ignored, so deleting a missing key passes silently.
		getStorage().delete(BlobId.of(bucket, key));
	}

	/* ==== DOWNLOAD ==== */

	public static StreamResource getStreamResource(String key, String fileName) {
		return getStreamResource(key, fileName, BUCKET);
	}

	/**
	 * Reads the object at once (so it may be deleted afterwards); null when it cannot be read.
	 */
	public static StreamResource getStreamResource(String key, String fileName, String bucket) {
		try {
			final byte[] content = getStorage().readAllBytes(BlobId.of(bucket, key));
			// The lambda gives each request a fresh stream over the same array, so the resource
			// can be served more than once.
			return new StreamResource(fileName, () -> new ByteArrayInputStream(content));
		} catch (RuntimeException e) {
			// Only RuntimeException is caught, which covers the client's storage errors; callers
			// must handle the null result.
			LOG.log(Level.WARNING, "Storage: falha ao ler " + bucket + "/" + key, e);
			return null;
		}
	}

	/**
	 * A V4 signed URL valid for 24 hours; with STORAGE_HOST, the stand-in's download URL.
	 */
	public static UrlSign getUrlSign(String key, String bucket) {
		UrlSign urlSign = new UrlSign();
		String host = getHost();
		if (host != null) {
			// URLEncoder writes spaces as +, which a path segment would read as a literal plus, so
			// they become %20. Slashes are encoded as well, so "a b/c.pdf" becomes
			// "a%20b%2Fc.pdf".
			String encodedKey = URLEncoder.encode(key, StandardCharsets.UTF_8).replace("+", "%20");
			urlSign.setUrl(host + "/download/storage/v1/b/" + bucket + "/o/" + encodedKey + "?alt=media");
		} else {
			// Signing needs credentials that can sign; the URL expires after URL_SIGN_HORAS hours.
			urlSign.setUrl(getStorage().signUrl(BlobInfo.newBuilder(BlobId.of(bucket, key)).build(), URL_SIGN_HORAS,
					TimeUnit.HOURS, Storage.SignUrlOption.withV4Signature()).toString());
		}
		return urlSign;
	}
}
