/*
 * Types six digits into a secure-keyboard field and checks what PasswordEncryptor makes of them.
 * The watcher's callback fires once the input is complete and stamps EncryptParams with the time.
 * encrypt then returns a ciphertext that PasswordCipher opens back to the digits and that stamp.
 * Changing the field's output and cipher types turns the result into Base64 over a SHA-256 digest.
 */
package app.security;

import static com.lorvatix.mobile.pridator.KeyTouches.idle;
import static com.lorvatix.mobile.pridator.KeyTouches.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.encrypt.crypto.Encryptor;
import app.ssl.SslManager;
import bankstandin.PasswordCipher;

import com.lorvatix.mobile.pridator.PridaTorText;
import com.lorvatix.mobile.sipkeyboard.SIPKeyboardType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;

/** The sign-up page's use: watch the field until its input is done, then encrypt it for the bank. */
@RunWith(RobolectricTestRunner.class)
public class PasswordEncryptionTest {

    @Test
    public void watcherFiresWhenTheInputIsDoneAndTheCipherAndOutputTypesApply() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Static flags are reset so the set-up and the encryptor are not carried over from an
        // earlier test in the same process.
        SslManager.configInitialized = false;
        SslManager.initConfigurator(activity); // PASSWORD_MODULUS: SslManager's literal + mbp_rpsp
        Encryptor.instance = null;
        PridaTorText field = new PridaTorText(activity);
        activity.setContentView(field);
        field.setSipKeyBoardType(SIPKeyboardType.NUMBER_KEYBOARD);
        EncryptParams params = new EncryptParams();
        int[] done = {0};
        PasswordEncryptor.watchKeyboard(field, params, () -> done[0]++);
        PasswordEncryptor.watchKeyboard(field, params, () -> done[0]++); // replaces the first
        field.showSecurityKeyBoard();
        idle(0);
        type(field, "12345");
        // Five digits are not yet done and the sixth completes the entry; the count is then 1
        // rather than 2 because only the latest watcher is kept.
        assertEquals(0, done[0]);
        type(field, "6");
        assertEquals(1, done[0]);
        // The stamp is a decimal millisecond time taken when the entry completed, so it must lie
        // within a minute of now.
        assertTrue(Math.abs(Long.parseLong(params.timestamp) - System.currentTimeMillis()) < 60_000);

        String hex = PasswordEncryptor.encrypt(field, params, activity);
        // 256 upper-case hex digits, that is a 128-byte ciphertext.
        assertTrue(hex.matches("[0-9A-F]{256}"));
        assertArrayEquals(new String[]{"123456", params.timestamp}, PasswordCipher.decryptWithStamp(hex));

        field.setOutputValueType(PridaTorText.OUTPUT_VALUE_BASE64);
        field.setCipherType(PridaTorText.CIPHER_TYPE_RSA_SHA256);
        String base64 = PasswordEncryptor.encrypt(field, params, activity);
        // Base64 of the same 128 bytes: ceil(128/3)*4 = 172 characters, the last two allowing
        // padding.
        assertTrue(base64.matches("[A-Za-z0-9+/]{170}[A-Za-z0-9+/=]{2}"));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("123456".getBytes("UTF-8"));
        // %064x gives the digest as 64 zero-padded lower-case hex digits, which is what the
        // RSA_SHA256 type encrypts in place of the raw digits.
        assertEquals(String.format("%064x", new BigInteger(1, digest)), PasswordCipher.decrypt(base64));
    }
}
