/*
 * Hashes the salt followed by the password with SHA-256 and returns 64 lower-case hex characters.
 * The same inputs always give the same string, so a stored value is checked by encoding the new
 * input again.
 */
package com.sample.drawpassword.geometry;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way encoding of a pattern password: the SHA-256 digest of salt and password, as hex.
 */
public class PasswordEncoder {
	public String encode(String password, String salt) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest((salt + password).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps a leading zero, so every byte gives two characters, e.g. 0x0a becomes
				// "0a".
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
