/*
 * Ant task that copies a fixed set of project properties into a temporary properties file in the
 * project base directory, together with that directory's absolute path. The copied properties
 * cover server connection, test setup and reporting, and proxy settings. The file's absolute path
 * is then published as a project property. If the write fails, the partial file is removed and the
 * build fails.
 */
package com.zallador.utf.anttasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class UTFRunnerPropWatcher extends Task {
	public static final String CONST_WEB_METHODS_HOME = "webMethods.home";
	public static final String UTFRUNNER_PROPERTY_WATCHER = "webMethods.test.runner.property.watcher";
	public static final String UTFRUNNER_BASEPATH = "webMethods.test.runner.basePath";
	public static final String WATCHR_FILE_PREFIX = "utfrunnerpropwatcher";
	public static final String PROPERTIES_FILE_SUFFIX = ".properties";

	@Override
	public void execute() throws BuildException {

		Properties properties = new Properties();
		
		load(properties,"webMethods.integrationServer.name");
		load(properties,"webMethods.integrationServer.port");
		load(properties,"webMethods.integrationServer.userid");
		load(properties,"webMethods.integrationServer.password");
		load(properties,"webMethods.integrationServer.ssl");
		load(properties,"webMethods.home");
		load(properties, "webMethods.test.setup.location");
		load(properties, "webMethods.test.setup.profile.mode");
		load(properties, "webMethods.test.scope.packages");
		load(properties, "webMethods.test.setup.external.classpath.layout");
		load(properties, "webMethods.test.profile.result.location");
		load(properties, "webMethods.test.profile.result.includeExecutionModelReport");
		load(properties, "webMethods.test.profile.result.includeServiceLevelReport");
		load(properties, "watt.net.proxyHost");
		load(properties, "watt.net.proxyPort");
		load(properties, "watt.net.proxyUser");
		load(properties, "watt.net.proxyPass");
		load(properties, "watt.net.secureProxyHost");
		load(properties, "watt.net.secureProxyPort");
		load(properties, "watt.net.secureProxyUser");
		load(properties, "watt.net.secureProxyPass");
		load(properties, "http.nonProxyHosts");
		// Set after the loads, so basePath holds the absolute base directory.
		properties.put(UTFRUNNER_BASEPATH, getProject().getBaseDir().getAbsolutePath());
		createTempFile(properties);
	}

	private void createTempFile(Properties properties) {
		File tempFile = null;
		try {
			// The file is created in the base directory and marked for deletion when the JVM
			// exits, so it lasts only as long as the build process.
			tempFile = File.createTempFile(WATCHR_FILE_PREFIX, PROPERTIES_FILE_SUFFIX, getProject().getBaseDir());
			tempFile.deleteOnExit();
			try(FileOutputStream fileOutputStream = new FileOutputStream(tempFile);) {
				properties.store(fileOutputStream, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
			//Best effort to delete
			try {
				if(tempFile != null && tempFile.exists()){
					Files.deleteIfExists(tempFile.toPath());
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Thrown after cleanup, so the build stops rather than continuing without the watcher
			// property.
			throw new BuildException("The runner's property file could not be written", e);
		}
		// Reached only after a successful write, and later tasks find the file through this
		// property.
		getProject().setProperty(UTFRUNNER_PROPERTY_WATCHER, tempFile.getAbsolutePath());
	}

	private void load(Properties properties, String propName) {
		String value = getProject().getProperty(propName);
		// Unset properties are stored as empty strings, so every listed key appears in the file,
		// and Properties would reject a null value.
		properties.setProperty(propName,value == null ? "": value);
	}
}
