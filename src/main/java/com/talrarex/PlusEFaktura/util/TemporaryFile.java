package com.talrarex.PlusEFaktura.util;

import java.io.File;

/** A file saved from an attachment, with the extension it is archived under. */
public class TemporaryFile {

	private File file;
	private String extension;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}
}
