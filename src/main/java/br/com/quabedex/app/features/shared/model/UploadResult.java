/*
 * Serializable holder for an uploaded file. content is transient, so it comes back null after
 * serialization, while contentByte, fileName and mimeType are kept.
 */
package br.com.quabedex.app.features.shared.model;

import br.com.quabedex.app.features.util.MimeType;

import java.io.InputStream;
import java.io.Serializable;

/**
 * A file confirmed in UploadFile: its content (as stream and bytes), name and MIME type.
 */
public class UploadResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A stream is used up once it has been read, so a second read has to use contentByte.
	 */
	private transient InputStream content;
	private byte[] contentByte;
	private String fileName;
	private MimeType mimeType;

	public InputStream getContent() {
		return content;
	}

	public void setContent(InputStream content) {
		this.content = content;
	}

	public byte[] getContentByte() {
		return contentByte;
	}

	public void setContentByte(byte[] contentByte) {
		this.contentByte = contentByte;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public MimeType getMimeType() {
		return mimeType;
	}

	public void setMimeType(MimeType mimeType) {
		this.mimeType = mimeType;
	}
}
