/* Stand-in for the U8 SDK framework (not on any registry): the SDK settings (u8_config.properties). */
package com.u8.sdk;

import java.util.Properties;

public class SDKParams {
	private final Properties props;

	SDKParams(Properties props) {
		this.props = props;
	}

	/** null when the key is missing. */
	public String getString(String key) {
		return props.getProperty(key);
	}

	public int getInt(String key) {
		return Integer.parseInt(getString(key).trim());
	}

	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(getString(key));
	}
}
