package br.com.quabedex.app.features.util;

/**
 * MIME types of uploaded files; getByValue maps a MIME string to its constant.
 */
public enum MimeType {

	CSV("text/csv"),
	TXT("text/plain"),
	PDF("application/pdf"),
	ZIP("application/zip"),
	XLS("application/vnd.ms-excel"),
	XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
	DOC("application/msword"),
	DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
	JPEG("image/jpeg"),
	PNG("image/png");

	private final String value;

	MimeType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Throws IllegalArgumentException for an unknown or null value.
	 */
	public static MimeType getByValue(String value) {
		for (MimeType mimeType : values()) {
			if (mimeType.value.equalsIgnoreCase(value)) {
				return mimeType;
			}
		}
		throw new IllegalArgumentException("Tipo de arquivo desconhecido: " + value);
	}
}
