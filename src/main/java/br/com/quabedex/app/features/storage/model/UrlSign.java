package br.com.quabedex.app.features.storage.model;

import java.io.Serializable;

/**
 * A URL that gives temporary read access to a stored object.
 */
public class UrlSign implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
