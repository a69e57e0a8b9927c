package com.talrarex.PlusEFaktura.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** The tags of one index of a template, by tag name, in the template's order. */
public class IndexElement {

	private final Map<String, TagElement> tags = new LinkedHashMap<String, TagElement>();

	public void setOneTag(String name, TagElement tag) {
		tags.put(name, tag);
	}

	public TagElement getOneTag(String name) {
		return tags.get(name);
	}

	public Map<String, TagElement> getAll() {
		return tags;
	}
}
