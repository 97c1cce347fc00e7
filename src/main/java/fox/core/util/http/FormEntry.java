package fox.core.util.http;

import java.io.File;

/**
 * One part of a multipart/form-data request: a text field, or a file part (content type
 * "application/octet-stream") whose content is given as bytes.
 */
public class FormEntry {
	private String parameterName;
	private String text;
	private String fileName;
	private byte[] data;
	private String contentType;

	/**
	 * This is a text field, so fileName and data stay null.
	 */
	public FormEntry(String parameterName, String text, String contentType) {
		this.parameterName = parameterName;
		this.text = text;
		this.contentType = contentType;
	}

	/**
	 * This is a file part, so text stays null. The array is stored as given, not copied.
	 */
	public FormEntry(String parameterName, String fileName, byte[] data, String contentType) {
		this.parameterName = parameterName;
		this.fileName = fileName;
		this.data = data;
		this.contentType = contentType;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getText() {
		return text;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * This returns the stored array itself, so a caller's changes show in the entry.
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Parts carry their content as bytes, so there is no file to stream from.
	 */
	public File getFile() {
		return null;
	}

	public String getContentType() {
		return contentType;
	}
}
