/*
 * Reads an input stream fully into memory and wraps the bytes in a Vaadin StreamResource whose
 * serializable factory returns a fresh ByteArrayInputStream on each request.
 */
package br.com.quabedex.commons;

import com.vaadin.flow.server.InputStreamFactory;
import com.vaadin.flow.server.StreamResource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.commons.io.IOUtils;

public class StreamResourceUtil {
	
	public static StreamResource getStream(InputStream is, String nomeArquivo) throws Exception {
		final byte[] bytes = IOUtils.toByteArray(is);
		return new StreamResource(nomeArquivo, (InputStreamFactory & Serializable) () -> {
			return new ByteArrayInputStream(bytes);
		});
	}
}
