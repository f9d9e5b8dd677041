package app.security;

import android.text.TextWatcher;

/**
 * What PasswordEncryptor's keyboard watcher and its encrypt share for one password field.
 */
public class EncryptParams {

    /**
     * Sent inside the ciphertext. Given by the caller (the server's timestamp), or set by the
     * watcher to the moment the input was completed; when still null, encrypt uses the current
     * time.
     */
    public String timestamp;

    /** The watcher watchKeyboard put on the field, so a second call replaces it. */
    public TextWatcher watcher;
}
