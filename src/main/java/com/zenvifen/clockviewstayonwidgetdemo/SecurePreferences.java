/*
 * Decrypts values from a private SharedPreferences file. The constructor builds one AES encrypt
 * cipher and one decrypt cipher from the UTF-8 bytes of secureKey, and keeps both as fields so
 * every get reuses them. get derives the stored key name, encrypting it with the writer when
 * encryptKeys is set, then decrypts the Base64 value with the reader.
 */
package com.zenvifen.clockviewstayonwidgetdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads a SharedPreferences file whose values, and keys when encryptKeys is true, are kept
 * AES-encrypted with secureKey as Base64 text.
 */
public class SecurePreferences {
	private final SharedPreferences preferences;
	private final boolean encryptKeys;
	private final Cipher writer;
	private final Cipher reader;

	public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
		preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		this.encryptKeys = encryptKeys;
		try {
			// The key length must suit AES (16, 24 or 32 UTF-8 bytes), or init throws a
			// GeneralSecurityException that the constructor rethrows as IllegalArgumentException.
			SecretKeySpec key = new SecretKeySpec(secureKey.getBytes(StandardCharsets.UTF_8), "AES");
			writer = Cipher.getInstance("AES/ECB/PKCS5Padding");
			writer.init(Cipher.ENCRYPT_MODE, key);
			reader = Cipher.getInstance("AES/ECB/PKCS5Padding");
			reader.init(Cipher.DECRYPT_MODE, key);
		}
		catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Returns the decrypted value, or null when the key is absent.
	 */
	public String get(String key) {
		try {
			// ECB uses no IV, so the same key text always encrypts to the same bytes. Its NO_WRAP
			// Base64 form therefore matches the name under which the entry was written.
			String storedKey = encryptKeys ? Base64.encodeToString(writer.doFinal(key.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP) : key;
			String value = preferences.getString(storedKey, null);
			if (value == null) return null;
			// A wrong key or damaged padding throws a GeneralSecurityException, which is rethrown
			// as IllegalStateException. Text that is not Base64 makes decode throw
			// IllegalArgumentException.
			return new String(reader.doFinal(Base64.decode(value, Base64.NO_WRAP)), StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
