/*
 * Stand-in for the integration server's client library type com.wm.lang.ns.NSName: a service
 * name of the form "folder:node".
 */
package com.wm.lang.ns;

import java.io.Serializable;

/**
 * A namespace name: a dot-separated folder and a node name.
 */
public class NSName implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String folder;
	private final String node;

	private NSName(String folder, String node) {
		this.folder = folder;
		this.node = node;
	}

	/** @param fullName "folder:node"; a name without a colon is a node alone */
	public static NSName create(String fullName) {
		int colon = fullName.indexOf(':');
		return colon < 0 ? new NSName("", fullName) : new NSName(fullName.substring(0, colon), fullName.substring(colon + 1));
	}

	public static NSName create(String folder, String node) {
		return new NSName(folder, node);
	}

	/** @return "folder:node" */
	public String getFullName() {
		return folder + ":" + node;
	}

	public String getNodeName() {
		return node;
	}

	/**
	 * @return null when the name is a valid "folder:node" (folder: dot-separated Java identifiers;
	 *         node: an identifier), else a short reason
	 */
	public static String validateName(String name) {
		if (name == null) {
			return "name is missing";
		}
		int colon = name.indexOf(':');
		if (colon < 0) {
			return "name has no ':' between folder and node";
		}
		for (String part : name.substring(0, colon).split("\\.", -1)) {
			if (!isIdentifier(part)) {
				return "folder '" + name.substring(0, colon) + "' is not valid";
			}
		}
		return isIdentifier(name.substring(colon + 1)) ? null : "node '" + name.substring(colon + 1) + "' is not valid";
	}

	private static boolean isIdentifier(String text) {
		if (text.isEmpty() || !Character.isJavaIdentifierStart(text.charAt(0))) {
			return false;
		}
		return text.chars().allMatch(Character::isJavaIdentifierPart);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof NSName && getFullName().equals(((NSName) other).getFullName());
	}

	@Override
	public int hashCode() {
		return getFullName().hashCode();
	}

	@Override
	public String toString() {
		return getFullName();
	}
}
