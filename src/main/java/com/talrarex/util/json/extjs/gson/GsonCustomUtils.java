package com.talrarex.util.json.extjs.gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrarex.util.json.extjs.objects.JsonStore;

/** JSON of ExtJS stores, through Gson. */
public class GsonCustomUtils {

	private final Gson gson = new Gson();

	/** The store as JSON: {"success":..,"message":..,"records":[..]}. */
	public String getJsonForExtJsonStore(JsonStore jsonStore) {
		return gson.toJson(jsonStore);
	}

	/**
	 * The records of a store's JSON (an array of objects) as maps of text values (a JSON null stays null);
	 * null for blank text.
	 */
	public List<Map<String, String>> getMapDataForExtJsonStore(String json) {
		if (StringUtils.isBlank(json)) {
			return null;
		}
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
			Map<String, String> record = new HashMap<String, String>();
			for (Map.Entry<String, JsonElement> field : ((JsonObject) element).entrySet()) {
				record.put(field.getKey(), field.getValue().isJsonNull() ? null : field.getValue().getAsString());
			}
			records.add(record);
		}
		return records;
	}
}
