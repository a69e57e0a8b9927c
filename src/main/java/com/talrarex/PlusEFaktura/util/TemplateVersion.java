package com.talrarex.PlusEFaktura.util;

/** The PDF reader a template was written for, named by the root attribute "version" of the template XML. */
public enum TemplateVersion {

	PDFBOX_0_7_3("1.0"), PDFBOX_1_7_1("2.0"), UNKNOWN("");

	private final String name;

	private TemplateVersion(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The version of that attribute value; UNKNOWN for any other. */
	public static TemplateVersion getTemplateVersionByName(String name) {
		for (TemplateVersion version : values()) {
			if (version != UNKNOWN && version.name.equals(name)) {
				return version;
			}
		}
		return UNKNOWN;
	}
}
