/*
 * Stand-in for the password store library's type
 * com.webmethods.sc.security.passman.PasswordManagerFactory.
 */
package com.webmethods.sc.security.passman;

import java.util.Properties;

/**
 * Creates password managers from store settings.
 */
public class PasswordManagerFactory {
	private static final String STORE_FILE = "com.webmethods.sc.security.passman.ds.field.fileName";
	private static final String KEY_FILE = "com.webmethods.sc.security.passman.mpw.field.fileName";

	/**
	 * Opens a store. Only two properties are read: the store file and the file holding its key.
	 * Neither file has to exist yet.
	 *
	 * @param name the name of the store; not used here
	 * @param properties the store settings
	 * @return a manager over the store file
	 * @throws IllegalArgumentException when one of the two file properties is missing
	 */
	public static PasswordManager createPasswordManager(String name, Properties properties) {
		String storeFile = properties.getProperty(STORE_FILE);
		String keyFile = properties.getProperty(KEY_FILE);
		if (storeFile == null || keyFile == null) {
			throw new IllegalArgumentException("The properties " + STORE_FILE + " and " + KEY_FILE + " are required");
		}
		return new PasswordManager(storeFile, keyFile);
	}
}
