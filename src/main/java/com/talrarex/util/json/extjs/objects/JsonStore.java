package com.talrarex.util.json.extjs.objects;

import java.util.List;
import java.util.Map;

/** The answer that an ExtJS JSON store reads: success, message and the records. */
public class JsonStore {

	private boolean success;
	private String message;
	private List<Map<String, String>> records;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Map<String, String>> getRecords() {
		return records;
	}

	public void setRecords(List<Map<String, String>> records) {
		this.records = records;
	}
}
