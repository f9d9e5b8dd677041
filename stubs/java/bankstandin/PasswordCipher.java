/*
 * Part of the bank server stand-in (stubs/, not the bank's code): the server's side of the
 * password and parameter encryption, so the stand-in can read what the app encrypts.
 *
 * The app (app.encrypt.crypto.Encryptor, app.security.PasswordEncryptor) RSA-encrypts with the
 * public modulus PASSWORD_MODULUS; the private half is in stubs/bank/password-key.properties
 * (modulus, privateExponent in hex). The key file is read from the folder given by the system
 * property "bankstandin.dir", else from stubs/bank under the working directory.
 *
 * API:
 *   String   PasswordCipher.decrypt(String ciphertext)
 *            the plain value: a password field's input (or its SHA-256 hex digest, when the field
 *            uses CIPHER_TYPE_RSA_SHA256), or a parameter encrypted by CypherEvent.
 *   String[] PasswordCipher.decryptWithStamp(String ciphertext)
 *            {value, stamp}; stamp is the timestamp the app sent ("" when none), for a password
 *            field with a server random "timestamp,serverRandom".
 * ciphertext: hex (as the app writes by default) or Base64 (OUTPUT_VALUE_BASE64).
 * Both throw IllegalArgumentException for a ciphertext that is not one of ours.
 */
package bankstandin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Properties;

public final class PasswordCipher {

    private static BigInteger modulus;
    private static BigInteger privateExponent;

    private PasswordCipher() {
    }

    public static String decrypt(String ciphertext) {
        return decryptWithStamp(ciphertext)[0];
    }

    public static String[] decryptWithStamp(String ciphertext) {
        loadKey();
        int size = (modulus.bitLength() + 7) / 8;
        byte[] bytes = decode(ciphertext, size);
        BigInteger c = new BigInteger(1, bytes);
        if (c.compareTo(modulus) >= 0) {
            throw new IllegalArgumentException("ciphertext out of range");
        }
        byte[] m = c.modPow(privateExponent, modulus).toByteArray();
        // The padded block, left-filled with zeros to the key's size.
        byte[] block = new byte[size];
        int copy = Math.min(m.length, size);
        System.arraycopy(m, m.length - copy, block, size - copy, copy);
        // 00 02 | non-zero random bytes | 00 | value length (2 bytes) | value | stamp
        if (block[0] != 0 || block[1] != 2) {
            throw new IllegalArgumentException("not an encrypted value of the app");
        }
        int p = 2;
        while (p < size && block[p] != 0) {
            p++;
        }
        if (p - 2 < 8 || p + 3 > size) {
            throw new IllegalArgumentException("bad padding");
        }
        p++;
        int valueLength = ((block[p] & 0xFF) << 8) | (block[p + 1] & 0xFF);
        p += 2;
        if (p + valueLength > size) {
            throw new IllegalArgumentException("bad value length");
        }
        Charset utf8 = Charset.forName("UTF-8");
        String value = new String(block, p, valueLength, utf8);
        String stamp = new String(block, p + valueLength, size - p - valueLength, utf8);
        return new String[]{value, stamp};
    }

    private static byte[] decode(String ciphertext, int size) {
        if (ciphertext == null) {
            throw new IllegalArgumentException("no ciphertext");
        }
        String text = ciphertext.trim();
        if (text.length() == size * 2 && text.matches("[0-9A-Fa-f]+")) {
            return new BigInteger(text, 16).toByteArray();
        }
        try {
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("ciphertext is neither hex nor Base64", e);
        }
    }

    private static synchronized void loadKey() {
        if (modulus != null) {
            return;
        }
        File dir = new File(System.getProperty("bankstandin.dir", "stubs/bank"));
        Properties key = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "password-key.properties"))) {
            key.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the password key in " + dir.getAbsolutePath(), e);
        }
        privateExponent = new BigInteger(key.getProperty("privateExponent").trim(), 16);
        modulus = new BigInteger(key.getProperty("modulus").trim(), 16);
    }
}
