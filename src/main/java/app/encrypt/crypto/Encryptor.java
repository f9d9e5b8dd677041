/*
 * Builds an RSA public key from a hex modulus and the fixed exponent 65537, then encrypts a single
 * block that EncryptionPadding fills with value and timestamp, using raw RSA because the padding
 * is already done. blockSize, the modulus length in bytes, is fixed at construction and passed to
 * pad, so the padded block and the ciphertext both have that length and encrypt always returns
 * 2*blockSize hex digits.
 */
package app.encrypt.crypto;

import app.encrypt.exception.EncryptionException;
import app.encrypt.padding.EncryptionPadding;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption (public exponent 65537) of a value and its timestamp, padded into one block by
 * an {@link EncryptionPadding}. The ciphertext is written as upper-case hex, two digits per byte
 * of the modulus.
 */
public class Encryptor {

    /** The shared encryptor for the password modulus, made on first use. */
    public static Encryptor instance;

    private static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537);
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final PublicKey publicKey;
    /**
     * Modulus length in whole bytes, rounded up: a 1024-bit modulus gives (1024+7)/8 = 128, a
     * 1025-bit one gives 129.
     */
    private final int blockSize;
    private final EncryptionPadding padding;

    /**
     * @param modulusHex the RSA modulus in hex
     * @throws EncryptionException when modulusHex is no usable modulus
     */
    public Encryptor(String modulusHex, EncryptionPadding padding) throws EncryptionException {
        if (modulusHex == null || modulusHex.isEmpty()) {
            throw new EncryptionException("no RSA modulus");
        }
        try {
            // Any parse or key failure, such as non-hex digits, is wrapped in EncryptionException,
            // so callers handle one exception type.
            BigInteger modulus = new BigInteger(modulusHex, 16);
            this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, PUBLIC_EXPONENT));
            this.blockSize = (modulus.bitLength() + 7) / 8;
        } catch (Exception e) {
            throw new EncryptionException("bad RSA modulus: " + e.getMessage(), e);
        }
        this.padding = padding;
    }

    public String encrypt(String value, String timestamp) throws EncryptionException {
        // pad throws when value and timestamp do not fit, before the cipher is touched.
        byte[] block = padding.pad(value, timestamp, blockSize);
        byte[] encrypted;
        try {
            // NoPadding because the block is already padded and exactly blockSize bytes long.
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            encrypted = cipher.doFinal(block);
        } catch (Exception e) {
            throw new EncryptionException("RSA failed: " + e.getMessage(), e);
        }
        char[] hex = new char[blockSize * 2];
        // The cipher's output may be shorter than the block when it starts with zero bytes.
        int offset = blockSize - encrypted.length;
        for (int i = 0; i < hex.length; i++) {
            // Left-pads with zero digits: with blockSize 128 and a 127-byte result, offset is 1,
            // so hex digits 0 and 1 are 0 and digit 2 takes the high nibble of encrypted[0].
            int byteIndex = i / 2 - offset;
            int b = byteIndex < 0 ? 0 : encrypted[byteIndex] & 0xFF;
            // Even positions take the high nibble and odd ones the low nibble, in upper case.
            hex[i] = HEX[i % 2 == 0 ? b >> 4 : b & 0xF];
        }
        return new String(hex);
    }
}
