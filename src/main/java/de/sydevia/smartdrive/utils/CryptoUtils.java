package de.sydevia.smartdrive.utils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;
import android.util.Log;

/**
 * Encrypts the stored login. The same text always gives the same cipher text, so stored values can be
 * compared with freshly encrypted ones; the result is Base64 text for the preferences.
 */
public class CryptoUtils
{
	private static final String LOGTAG = CryptoUtils.class.getSimpleName();
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final String KEY_SEED = "de.sydevia.smartdrive.login";

	/**
	 * The key is the first 16 bytes of the SHA-256 of KEY_SEED, so it is AES-128 and the same on
	 * every call. Changing KEY_SEED or TRANSFORMATION leaves stored values undecryptable.
	 */
	private Cipher cipher(int mode) throws GeneralSecurityException
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes());
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"));
		return cipher;
	}

	/**
	 * On failure this gives "", never null. Even empty input encrypts to a full block, so "" means
	 * failure.
	 */
	public String encrypt(String plain)
	{
		try {
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8"));
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e(LOGTAG, "encrypt failed: " + e.getMessage());
			return "";
		}
	}

	/**
	 * Expects NO_WRAP Base64 as encrypt writes it. Damaged text or a padding error gives "".
	 */
	public String decrypt(String cipherText)
	{
		try {
			byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
			return new String(plain, "UTF-8");
		} catch (Exception e) {
			Log.e(LOGTAG, "decrypt failed: " + e.getMessage());
			return "";
		}
	}
}
