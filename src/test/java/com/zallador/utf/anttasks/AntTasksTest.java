package com.zallador.utf.anttasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The two Ant tasks run inside an Ant project: UTFRunnerPropWatcher writes the runner's property
 * file and names it in a property; AddToPath adds the jars under the last directory of a path.
 */
public class AntTasksTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Project project;

	@Before
	public void setUp() {
		project = new Project();
		project.init();
		// The base directory decides where the property file is written.
		project.setBaseDir(tmp.getRoot());
	}

	@Test
	public void watcherWritesEveryKeyAndNamesTheFile() throws Exception {
		// Only two runner keys are set; the rest stay unset.
		project.setProperty("webMethods.integrationServer.name", "localhost");
		project.setProperty("webMethods.test.setup.location", "example/project");
		UTFRunnerPropWatcher task = new UTFRunnerPropWatcher();
		task.setProject(project);
		task.execute();

		String fileName = project.getProperty(UTFRunnerPropWatcher.UTFRUNNER_PROPERTY_WATCHER);
		File file = new File(fileName);
		assertTrue(fileName, file.isFile());
		// Canonical files let the two paths compare equal despite symbolic links.
		assertEquals(tmp.getRoot().getCanonicalFile(), file.getParentFile().getCanonicalFile());
		Properties written = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			written.load(in);
		}
		assertEquals("localhost", written.getProperty("webMethods.integrationServer.name"));
		assertEquals("example/project", written.getProperty("webMethods.test.setup.location"));
		// unset keys are written as empty strings, so the runner finds every key
		assertEquals("", written.getProperty("webMethods.integrationServer.port"));
		assertEquals("", written.getProperty("http.nonProxyHosts"));
		// 22 runner keys plus the base path make 23.
		assertEquals("22 runner keys and the base path", 23, written.size());
		assertEquals(tmp.getRoot().getAbsolutePath(), written.getProperty(UTFRunnerPropWatcher.UTFRUNNER_BASEPATH));
	}

	@Test
	public void addToPathAddsTheJarsUnderTheLastDirectory() throws Exception {
		File lib = tmp.newFolder("lib");
		File a = new File(lib, "a.jar");
		a.createNewFile();
		// A non-jar file, which must not be added.
		new File(lib, "notes.txt").createNewFile();
		// A jar one level down, which must be found.
		File b = new File(tmp.newFolder("lib", "sub"), "b.jar");
		b.createNewFile();
		File other = tmp.newFile("first.jar");

		// The directory searched is the last entry, lib; first.jar comes before it.
		Path path = new Path(project, other.getAbsolutePath());
		path.add(new Path(project, lib.getAbsolutePath()));
		project.addReference("cp", path);
		runAddToPath("cp");

		List<String> entries = Arrays.asList(((Path) project.getReference("cp")).list());
		// the path keeps its entries and gains the jars at any depth, not other files
		assertEquals(Arrays.asList(other.getAbsolutePath(), lib.getAbsolutePath()), entries.subList(0, 2));
		// Compared as sets, since the order the jars are found in is not fixed.
		assertEquals(new HashSet<String>(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath())),
				new HashSet<String>(entries.subList(2, entries.size())));
	}

	@Test
	public void addToPathLooksOnlyAtTheLastEntry() throws Exception {
		File lib = tmp.newFolder("lib");
		new File(lib, "a.jar").createNewFile();
		File last = tmp.newFile("last.jar");

		// a directory that is not last is not searched
		Path path = new Path(project, lib.getAbsolutePath());
		path.add(new Path(project, last.getAbsolutePath()));
		project.addReference("cp", path);
		runAddToPath("cp");
		// Only the two original entries remain, since the last entry is a jar file and not a
		// directory.
		assertEquals(2, ((Path) project.getReference("cp")).list().length);

		// an unknown id gets an empty path of its own
		runAddToPath("fresh");
		assertEquals(0, ((Path) project.getReference("fresh")).list().length);
	}

	private void runAddToPath(String refId) {
		AddToPath task = new AddToPath();
		task.setProject(project);
		task.setRefId(refId);
		task.execute();
	}
}
