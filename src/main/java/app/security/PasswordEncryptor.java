/*
 * encrypt turns a PridaTorText field's input into the password ciphertext. On first use it creates
 * the shared Encryptor.instance from the configured PASSWORD_MODULUS; it then optionally hashes
 * the input, builds the stamp and formats the result. watchKeyboard sets EncryptParams.timestamp
 * when the input reaches full length, so an encrypt called from its action sends that moment. One
 * params object per field carries this state between the two methods.
 */
package app.security;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;

import app.encrypt.crypto.Encryptor;
import app.encrypt.exception.EncryptionException;
import app.encrypt.padding.EncryptionPadding;

import cn.jalsavo.vplus.core.app.ConfigKeys;
import cn.jalsavo.vplus.core.app.ViewPlus;

import com.lorvatix.mobile.logging.FileLogger;
import com.lorvatix.mobile.pridator.PridaTorText;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Encrypts a password field's input for the bank, and watches a field for its input to be done.
 */
public final class PasswordEncryptor {

    private PasswordEncryptor() {
    }

    /**
     * The field's input (or its SHA-256 digest, for CIPHER_TYPE_RSA_SHA256) RSA-encrypted through
     * {@link Encryptor} with PASSWORD_MODULUS, together with the stamp
     * {@code timestamp} or {@code timestamp,serverRandom} (when the field has a server random);
     * written as hex, or Base64 for OUTPUT_VALUE_BASE64. Failures are also written to the
     * keyboard's log file.
     */
    public static String encrypt(PridaTorText field, EncryptParams params, Context context) throws EncryptionException {
        try {
            // Created on first use only; later calls reuse it with the modulus it was built with.
            if (Encryptor.instance == null) {
                String modulus = ViewPlus.getConfiguration(ConfigKeys.PASSWORD_MODULUS);
                // A missing modulus makes the constructor throw, which is logged below and
                // rethrown; Encryptor.instance then stays null, so the next call tries again.
                Encryptor.instance = new Encryptor(modulus, new EncryptionPadding());
            }
            String value = field.getInputValue();
            if (field.getCipherType() == PridaTorText.CIPHER_TYPE_RSA_SHA256) {
                // The digest is always 64 lower-case hex characters, so the encrypted value has a
                // fixed length whatever the password length.
                value = sha256Hex(value);
            }
            // Without a stamped time the current epoch milliseconds are used; with server random r
            // the stamp becomes "<millis>,r".
            String stamp = params.timestamp != null ? params.timestamp : String.valueOf(System.currentTimeMillis());
            if (!TextUtils.isEmpty(field.getServerRandom())) {
                stamp = stamp + "," + field.getServerRandom();
            }
            String hex = Encryptor.instance.encrypt(value, stamp);
            if (field.getOutputValueType() == PridaTorText.OUTPUT_VALUE_BASE64) {
                // Base64 of the same ciphertext bytes: the hex is decoded back and encoded without
                // line breaks.
                return Base64.encodeToString(hexToBytes(hex), Base64.NO_WRAP);
            }
            return hex;
        } catch (EncryptionException e) {
            FileLogger.getInstance(context).error("PasswordEncryptor", e.getMessage());
            throw e;
        }
    }

    /**
     * Runs action each time the field's input reaches its maximum length, stamping params with
     * that moment. A second call with the same params replaces the first watcher.
     */
    public static void watchKeyboard(final PridaTorText field, final EncryptParams params, final Runnable action) {
        // Removing the old watcher first keeps one watcher per params; e.g. after two calls with
        // different actions, only the second action runs.
        if (params.watcher != null) {
            field.removeTextChangedListener(params.watcher);
        }
        params.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only growth counts: masking a shown character keeps the length.
                if (count > before && field.getInputLength() >= field.getPasswordMaxLength()) {
                    // Fires on every growth at or past the maximum, so re-filling after a delete
                    // fires again; the stamp is set before action runs, so an encrypt inside the
                    // action sends this moment.
                    params.timestamp = String.valueOf(System.currentTimeMillis());
                    action.run();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        field.addTextChangedListener(params.watcher);
    }

    private static String sha256Hex(String value) throws EncryptionException {
        try {
            // Lower-case hex of the SHA-256 of the UTF-8 bytes: 32 bytes become 64 characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new EncryptionException("SHA-256 failed: " + e.getMessage(), e);
        }
    }

    private static byte[] hexToBytes(String hex) {
        // Expects an even-length hex string, as Encryptor.encrypt always returns 2*blockSize
        // digits; each pair of digits becomes one byte, e.g. "FF" gives -1.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
