/*
 * Stand-in for the password store library's type
 * com.webmethods.sc.security.passman.PasswordManager: a small encrypted file store.
 */
package com.webmethods.sc.security.passman;

import com.webmethods.sc.WmSecureString;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

/**
 * Keeps passwords under names in a properties file, each one encrypted with AES/GCM and its own
 * random IV. The AES key lives in a second file, made on first use. Entries stay in the file
 * between runs. I/O and crypto failures are thrown as IllegalStateException.
 */
public class PasswordManager {
	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_BYTES = 12;
	private static final int TAG_BITS = 128;

	private final Path storeFile;
	private final Path keyFile;
	private final SecureRandom random = new SecureRandom();
	private SecretKey secretKey;

	PasswordManager(String storeFile, String keyFile) {
		this.storeFile = Paths.get(storeFile).toAbsolutePath();
		this.keyFile = Paths.get(keyFile).toAbsolutePath();
	}

	/**
	 * Encrypts the secret and saves it under this name, replacing what was there.
	 *
	 * @throws IllegalStateException when the files cannot be read or written, or encryption fails
	 */
	public synchronized void storePassword(String key, WmSecureString password) {
		byte[] plain = toBytes(password.getChars());
		try {
			byte[] iv = new byte[IV_BYTES];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new GCMParameterSpec(TAG_BITS, iv));
			cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
			byte[] sealed = cipher.doFinal(plain);
			byte[] entry = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();

			Properties entries = load();
			entries.setProperty(key, Base64.getEncoder().encodeToString(entry));
			save(entries);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot encrypt the password for " + key, e);
		} finally {
			Arrays.fill(plain, (byte) 0);
		}
	}

	/**
	 * Reads and decrypts the secret saved under this name.
	 *
	 * @return the secret, or null when nothing is saved under the name
	 * @throws IllegalStateException when the files cannot be read, or the entry does not decrypt
	 *             with the current key
	 */
	public synchronized WmSecureString retrievePassword(String key) {
		String value = load().getProperty(key);
		if (value == null) {
			return null;
		}
		byte[] plain = null;
		try {
			byte[] entry = Base64.getDecoder().decode(value);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(TAG_BITS, entry, 0, IV_BYTES));
			cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
			plain = cipher.doFinal(entry, IV_BYTES, entry.length - IV_BYTES);
			return new WmSecureString(new String(plain, StandardCharsets.UTF_8));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IllegalStateException("Cannot decrypt the password for " + key, e);
		} finally {
			if (plain != null) {
				Arrays.fill(plain, (byte) 0);
			}
		}
	}

	/** Reads the key file, or makes a new key and writes it there when the file is missing. */
	private SecretKey secretKey() throws GeneralSecurityException {
		if (secretKey != null) {
			return secretKey;
		}
		try {
			if (!Files.exists(keyFile)) {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(256, random);
				byte[] encoded = Base64.getEncoder().encode(generator.generateKey().getEncoded());
				createParent(keyFile);
				Path temp = Files.createTempFile(keyFile.getParent(), keyFile.getFileName().toString(), ".tmp");
				ownerOnly(temp);
				Files.write(temp, encoded);
				try {
					Files.move(temp, keyFile);
				} catch (FileAlreadyExistsException e) {
					// Another process made the key meanwhile; its key is used.
				} finally {
					Files.deleteIfExists(temp);
				}
			}
			byte[] raw = Base64.getDecoder().decode(new String(Files.readAllBytes(keyFile), StandardCharsets.US_ASCII).trim());
			secretKey = new SecretKeySpec(raw, "AES");
			return secretKey;
		} catch (IOException | IllegalArgumentException e) {
			throw new IllegalStateException("Cannot read or create the key file " + keyFile, e);
		}
	}

	private Properties load() {
		Properties entries = new Properties();
		if (Files.exists(storeFile)) {
			try (InputStream in = Files.newInputStream(storeFile)) {
				entries.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read the password file " + storeFile, e);
			}
		}
		return entries;
	}

	/** Writes a temporary file next to the store and moves it over the store. */
	private void save(Properties entries) {
		try {
			createParent(storeFile);
			Path temp = Files.createTempFile(storeFile.getParent(), storeFile.getFileName().toString(), ".tmp");
			try {
				ownerOnly(temp);
				try (OutputStream out = Files.newOutputStream(temp)) {
					entries.store(out, null);
				}
				Files.move(temp, storeFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} finally {
				Files.deleteIfExists(temp);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write the password file " + storeFile, e);
		}
	}

	private static void createParent(Path file) throws IOException {
		if (file.getParent() != null) {
			Files.createDirectories(file.getParent());
		}
	}

	/** Limits the file to its owner where the file system has POSIX permissions. */
	private static void ownerOnly(Path file) throws IOException {
		try {
			Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
		} catch (UnsupportedOperationException e) {
			// Not a POSIX file system: keep the default permissions.
		}
	}

	private static byte[] toBytes(char[] chars) {
		ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
		byte[] bytes = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
		Arrays.fill(buffer.array(), (byte) 0);
		Arrays.fill(chars, '\0');
		return bytes;
	}
}
