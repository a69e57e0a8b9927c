package com.talrarex.PO.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The PO module's configurations read so far, by the path of their file, shared by all requests. */
public class ConfigurationHolder {

	private static final ConfigurationHolder instance = new ConfigurationHolder();

	private final Map<String, Configuration> configurations = new ConcurrentHashMap<String, Configuration>();

	public static ConfigurationHolder getInstance() {
		return instance;
	}

	public void set(String confFilePath, Configuration conf) {
		configurations.put(confFilePath, conf);
	}

	/** The configuration read from the file, or null when none was read. */
	public Configuration get(String confFilePath) {
		return confFilePath == null ? null : configurations.get(confFilePath);
	}
}
