/*
 * Encrypts and decrypts strings with AES-128 in CBC mode under one key per installation, which is
 * made on first construction and read back from private preferences after that. encrypt puts a
 * fresh random IV in front of the cipher text and Base64-encodes both, and decrypt splits them
 * apart again.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of stored strings. The key is made once per installation and kept in the app's
 * private preferences; each value gets its own IV, stored in front of the cipher text (Base64).
 */
public class StringCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public StringCipher(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(KeyValueStore.KEY_PREFIX + ".cipher", Context.MODE_PRIVATE);
        String stored = prefs.getString("key", null);
        byte[] raw;
        if (stored == null) {
            raw = new byte[16];
            random.nextBytes(raw);
            // commit() writes synchronously, so the key is stored before any value is sealed with
            // it. If the stored key is lost, a new one is made, and it does not read values sealed
            // earlier.
            prefs.edit().putString("key", Base64.encodeToString(raw, Base64.NO_WRAP)).commit();
        } else {
            raw = Base64.decode(stored, Base64.NO_WRAP);
        }
        key = new SecretKeySpec(raw, "AES");
    }

    public String encrypt(String plain) throws Exception {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(plain.getBytes("UTF-8"));
        // The output is the 16-byte IV followed by the cipher text. For "abc", 3 UTF-8 bytes pad
        // to one 16-byte block, so 32 bytes go out as 44 Base64 characters.
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String decrypt(String encoded) throws Exception {
        byte[] in = Base64.decode(encoded, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 16 bytes are the IV and the rest is cipher text; input shorter than 16 bytes
        // makes these calls throw.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
    }
}
