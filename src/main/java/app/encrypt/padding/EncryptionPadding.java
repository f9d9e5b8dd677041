/*
 * Builds one blockSize-byte array to be RSA-encrypted with no further padding, laid out so that
 * value and timestamp end exactly at the block's last byte.
 */
package app.encrypt.padding;

import app.encrypt.exception.EncryptionException;

import java.nio.charset.Charset;
import java.security.SecureRandom;

/**
 * Fills one RSA block with a value and its timestamp, PKCS#1 v1.5 style (block type 2):
 * <pre>
 * 00 02 | random non-zero bytes (at least 8) | 00 | value length (2 bytes, big-endian) | value | timestamp
 * </pre>
 * value and timestamp in UTF-8; a null timestamp is empty. The random bytes make every
 * ciphertext of the same value different.
 */
public class EncryptionPadding {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int MIN_RANDOM = 8;
    private final SecureRandom random = new SecureRandom();

    public byte[] pad(String value, String timestamp, int blockSize) throws EncryptionException {
        byte[] v = value.getBytes(UTF8);
        byte[] t = timestamp == null ? new byte[0] : timestamp.getBytes(UTF8);
        int dataLength = 2 + v.length + t.length;
        // Three bytes go to 00, 02 and the separator; with a 128-byte block, a 4-byte value and a
        // 13-byte timestamp leave 128-3-19 = 106 random bytes.
        int randomLength = blockSize - 3 - dataLength;
        if (randomLength < MIN_RANDOM) {
            // The reported limit is the largest combined UTF-8 size that still leaves 8 random
            // bytes: 128-3-8-2 = 115 for a 128-byte block.
            throw new EncryptionException(String.format("value and timestamp too long: %d bytes, at most %d",
                    v.length + t.length, blockSize - 3 - MIN_RANDOM - 2));
        }
        byte[] block = new byte[blockSize];
        // block[0] stays 0 from allocation, and block[2+randomLength] stays 0 as the separator
        // because the loop stops just before it.
        block[1] = 2;
        for (int i = 2; i < 2 + randomLength; i++) {
            byte b;
            do {
                // Redrawn until non-zero, so no random byte can be mistaken for the separator.
                b = (byte) random.nextInt(256);
            } while (b == 0);
            block[i] = b;
        }
        int p = 3 + randomLength;
        // Length in two bytes, high byte first; e.g. a 300-byte value gives 0x01, 0x2C.
        block[p++] = (byte) (v.length >> 8);
        block[p++] = (byte) v.length;
        System.arraycopy(v, 0, block, p, v.length);
        // The timestamp ends exactly at the block's end: it starts at 5+randomLength+v.length, and
        // randomLength was sized to fill the rest.
        System.arraycopy(t, 0, block, p + v.length, t.length);
        return block;
    }
}
