/*
 * Checks a round trip through UTFPassman: the command-line entry point stores a password for a
 * host, port and user, and a fresh UTFPassman instance opens the same store and decrypts it.
 * Before each test the user's home property is pointed at a JUnit temporary folder, and after each
 * test it is put back, so the store directory derived from it lands in a throwaway folder. The
 * last checks read the raw store file to confirm that the entry's key appears as text while the
 * password does not.
 */
package com.zallador.utf.profiler.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.webmethods.sc.security.passman.PasswordManager;

/**
 * The UTFPassman command stores a password for host, port and user in the store under the user's
 * home, encrypted, and a later UTFPassman reads it back.
 */
public class UTFPassmanTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String savedHome;

	@Before
	public void pointHomeAtTemporaryFolder() {
		// Saved so that restoreHome can put it back; without that, later tests in the same JVM
		// would see the deleted temporary path.
		savedHome = System.getProperty("user.home");
		System.setProperty("user.home", tmp.getRoot().getAbsolutePath());
	}

	@After
	public void restoreHome() {
		System.setProperty("user.home", savedHome);
	}

	@Test
	public void commandStoresPasswordsThatReadBack() throws Exception {
		UTFPassman.main(new String[] { "localhost", "5555", "Administrator", "s3cret-pw" });

		UTFPassman reader = new UTFPassman();
		// The store directory follows the home property, so it must resolve under the temporary
		// root.
		assertEquals(new File(tmp.getRoot(), UTFPassman.FILE_UTF_PASSMAN).getAbsolutePath(), reader.getPassmandir());
		PasswordManager store = reader.initPasswordManager(reader.getPassmandir(), reader.getFilename());
		assertEquals("s3cret-pw", reader.decrypt(store, UTFPassman.USERKEY, "localhost", "5555", "Administrator"));
		// the command also stores the user and password with "1" appended
		assertEquals("s3cret-pw1", reader.decrypt(store, UTFPassman.USERKEY, "localhost", "5555", "Administrator1"));

		// Entries are written as properties, so the lookup key appears as text, while each value
		// is the Base64 of a random IV followed by AES/GCM ciphertext.
		File storeFile = new File(reader.getPassmandir(), reader.getFilename() + ".ds");
		assertTrue(storeFile.isFile());
		String stored = new String(Files.readAllBytes(storeFile.toPath()), StandardCharsets.UTF_8);
		assertTrue(stored, stored.contains("IntegrationServer.password.user.localhost.5555.Administrator"));
		assertFalse(stored, stored.contains("s3cret-pw"));
	}
}
