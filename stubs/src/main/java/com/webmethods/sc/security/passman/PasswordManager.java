/*
 * Stand-in for the password store library's type
 * com.webmethods.sc.security.passman.PasswordManager: a small encrypted file store.
 */
package com.webmethods.sc.security.passman;

import com.webmethods.sc.WmSecureString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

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

	PasswordManager(String storeFile, String keyFile) {
		this.storeFile = Paths.get(storeFile);
		this.keyFile = Paths.get(keyFile);
	}

	/**
	 * Encrypts the password and stores it under the key, replacing an earlier entry.
	 */
	public synchronized void storePassword(String key, WmSecureString password) {
		try {
			byte[] iv = new byte[IV_BYTES];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new GCMParameterSpec(TAG_BITS, iv));
			byte[] sealed = cipher.doFinal(new String(password.getChars()).getBytes(StandardCharsets.UTF_8));
			byte[] entry = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
			Properties entries = load();
			entries.setProperty(key, Base64.getEncoder().encodeToString(entry));
			Files.createDirectories(storeFile.toAbsolutePath().getParent());
			try (OutputStream out = Files.newOutputStream(storeFile)) {
				entries.store(out, null);
			}
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("Cannot store the password for " + key, e);
		}
	}

	/**
	 * @return the password stored under the key, or null when there is none
	 */
	public synchronized WmSecureString retrievePassword(String key) {
		String value = load().getProperty(key);
		if (value == null) {
			return null;
		}
		try {
			byte[] entry = Base64.getDecoder().decode(value);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(TAG_BITS, entry, 0, IV_BYTES));
			byte[] plain = cipher.doFinal(entry, IV_BYTES, entry.length - IV_BYTES);
			return new WmSecureString(new String(plain, StandardCharsets.UTF_8));
		} catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
			throw new IllegalStateException("Cannot read the password for " + key, e);
		}
	}

	private SecretKey secretKey() throws GeneralSecurityException, IOException {
		if (!Files.exists(keyFile)) {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256, random);
			Files.createDirectories(keyFile.toAbsolutePath().getParent());
			Files.write(keyFile, Base64.getEncoder().encode(generator.generateKey().getEncoded()));
		}
		return new SecretKeySpec(Base64.getDecoder().decode(Files.readAllBytes(keyFile)), "AES");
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
}
