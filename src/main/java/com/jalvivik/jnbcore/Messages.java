package com.jalvivik.jnbcore;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the user-visible messages from the bundle com/jalvivik/jnbcore/messages.properties.
 */
public class Messages {
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.jalvivik.jnbcore.messages");

	private Messages() {
	}

	/**
	 * Returns the message for the key, or "!key!" when the bundle has no such key.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
