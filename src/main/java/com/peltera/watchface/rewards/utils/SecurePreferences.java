package com.peltera.watchface.rewards.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A SharedPreferences file whose values (and keys, when asked) are stored AES-encrypted, with the
 * same cipher scheme as PelteraData: a SHA-256 hash of the secret as the key, CBC for values and
 * ECB for keys, so that a key always encrypts to the same name and can be looked up.
 */
public class SecurePreferences {
    private final String TAG = "SecurePreferences";
    private static final String CHARSET = "UTF-8";
    private static final String IV = "fldsjfodasjifudslfjdsaofshaufihadsf";

    private final SharedPreferences preferences;
    private final boolean encryptKeys;
    private final Cipher writer;
    private final Cipher reader;
    private final Cipher keyWriter;

    public SecurePreferences(Context context, String preferenceName, String secretKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        try {
            SecretKeySpec key = new SecretKeySpec(
                    MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(CHARSET)), "AES");
            IvParameterSpec iv = new IvParameterSpec(Arrays.copyOf(IV.getBytes(CHARSET), 16));
            writer = Cipher.getInstance("AES/CBC/PKCS5Padding");
            reader = Cipher.getInstance("AES/CBC/PKCS5Padding");
            keyWriter = Cipher.getInstance("AES/ECB/PKCS5Padding");
            writer.init(Cipher.ENCRYPT_MODE, key, iv);
            reader.init(Cipher.DECRYPT_MODE, key, iv);
            keyWriter.init(Cipher.ENCRYPT_MODE, key);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void put(String key, String value) {
        preferences.edit().putString(toKey(key), encrypt(value, writer)).apply();
    }

    /**
     * Gives "" for a missing key or a value that does not decrypt with this secret, since callers
     * call contains() on the result.
     */
    public synchronized String getString(String key) {
        String stored = preferences.getString(toKey(key), null);
        if (stored == null) {
            return "";
        }
        try {
            return new String(reader.doFinal(Base64.decode(stored, Base64.NO_WRAP)), CHARSET);
        } catch (Exception e) {
            Log.d(TAG, "getString: cannot decrypt " + key + ": " + e);
            return "";
        }
    }

    private String toKey(String key) {
        return encryptKeys ? encrypt(key, keyWriter) : key;
    }

    private String encrypt(String plainText, Cipher cipher) {
        try {
            return Base64.encodeToString(cipher.doFinal(plainText.getBytes(CHARSET)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
