/*
 * Checked exception thrown by Encryptor, EncryptionPadding and PasswordEncryptor, keeping the
 * cause when it wraps a library failure.
 */
package app.encrypt.exception;

/**
 * A value could not be encrypted (bad key, value too long, no cipher).
 */
public class EncryptionException extends Exception {

    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
