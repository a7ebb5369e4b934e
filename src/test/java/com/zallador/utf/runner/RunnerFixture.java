package com.zallador.utf.runner;

import com.wm.app.b2b.client.Context;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.manipulation.Filter;

import standin.HostServer;

/**
 * Starts the host stand-in with the sample services and runs the example project through the
 * runner, as the example's build file does: a watcher property file named by a system property.
 */
class RunnerFixture {
	/**
	 * Resolved against the working directory when the class loads, so the tests must run from the
	 * folder that holds example.
	 */
	static final File EXAMPLE = Paths.get("example").toAbsolutePath().toFile();

	final HostServer host;
	final Properties runnerProperties = new Properties();

	RunnerFixture(String profileMode, File resultLocation) throws Exception {
		// The real port is read back with getPort below, so nothing here depends on a fixed port.
		host = HostServer.start(0, "sample.math");
		runnerProperties.setProperty("webMethods.integrationServer.name", "localhost");
		runnerProperties.setProperty("webMethods.integrationServer.port", String.valueOf(host.getPort()));
		runnerProperties.setProperty("webMethods.integrationServer.userid", "Administrator");
		// The same user and password that invoke uses to connect.
		runnerProperties.setProperty("webMethods.integrationServer.password", "manage");
		runnerProperties.setProperty("webMethods.integrationServer.ssl", "false");
		runnerProperties.setProperty("webMethods.test.setup.location", new File(EXAMPLE, "project").getPath());
		// These tests pass "none" or "COVERAGE".
		runnerProperties.setProperty("webMethods.test.setup.profile.mode", profileMode);
		runnerProperties.setProperty("webMethods.test.scope.packages", "sample");
		runnerProperties.setProperty("webMethods.test.profile.result.location", resultLocation.getPath());
		runnerProperties.setProperty("webMethods.test.profile.result.includeServiceLevelReport", "true");
		runnerProperties.setProperty("webMethods.test.profile.result.includeExecutionModelReport", "true");
	}

	/** Writes the watcher file into the folder and runs the composite runner on it. */
	Result run(File folder) throws IOException {
		return run(folder, Filter.ALL);
	}

	/** As run(folder), with only the tests the filter keeps. */
	Result run(File folder, Filter filter) throws IOException {
		// The properties are written only when run is called, so changes made after construction,
		// such as RunnerIdeModeTest's wrong password, take effect.
		File watcher = new File(folder, "watcher.properties");
		try (OutputStream out = new FileOutputStream(watcher)) {
			runnerProperties.store(out, null);
		}
		// The runner finds the watcher file only through this system property, which stays set for
		// later tests in the same JVM.
		System.setProperty("webMethods.test.runner.property.watcher", watcher.getPath());
		// filterWith drops tests before the run starts. Filter.ALL keeps them all.
		return new JUnitCore().run(Request.aClass(UTFSuiteCompositeRunner.init.class).filterWith(filter));
	}

	/** Invokes a sample service on the host. */
	IData invoke(String service, IData input) throws Exception {
		Context context = new Context();
		context.connect("localhost:" + host.getPort(), "Administrator", "manage");
		try {
			return context.invoke(NSName.create(service), input);
		} finally {
			context.disconnect();
		}
	}

	/**
	 * The sample services take their numbers as strings. For example, subtractInts with "2" and
	 * "3" gives "-1".
	 */
	static IData numbers(String num1, String num2) {
		IData input = IDataFactory.create();
		IDataUtil.put(input.getCursor(), "num1", num1);
		IDataUtil.put(input.getCursor(), "num2", num2);
		return input;
	}
}
