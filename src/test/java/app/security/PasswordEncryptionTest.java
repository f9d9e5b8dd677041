package app.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;

import app.encrypt.crypto.Encryptor;
import app.encrypt.exception.EncryptionException;
import app.encrypt.padding.EncryptionPadding;
import bankstandin.PasswordCipher;

import cn.jalsavo.vplus.core.app.ViewPlus;

import com.lorvatix.mobile.pridator.PridaTorText;
import com.lorvatix.mobile.sipkeyboard.SIPKeyboardType;
import com.melvitix.ynrcc.openapi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Properties;

/** J15 / J26: what the app encrypts, the bank stand-in decrypts back. */
@RunWith(RobolectricTestRunner.class)
public class PasswordEncryptionTest {
    private Activity activity;
    private String modulus;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Properties key = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/bank/password-key.properties")) {
            key.load(in);
        }
        modulus = key.getProperty("modulus");
        // PASSWORD_MODULUS is SslManager's literal followed by mbp_rpsp: a 1024-bit modulus.
        assertTrue(modulus.endsWith(activity.getString(R.string.mbp_rpsp)));
        assertEquals(1024, new BigInteger(modulus, 16).bitLength());
        ViewPlus.getConfigurator().withPasswordModulus(modulus);
        Encryptor.instance = null;
    }

    @Test
    public void encryptorOutputIsRandomizedAndDecryptsToValueAndTimestamp() throws Exception {
        Encryptor encryptor = new Encryptor(modulus, new EncryptionPadding());
        String c1 = encryptor.encrypt("6222 0212 卡号", "20240102103000");
        String c2 = encryptor.encrypt("6222 0212 卡号", "20240102103000");
        assertNotEquals(c1, c2);
        assertTrue(c1.matches("[0-9A-F]{256}"));
        assertArrayEquals(new String[]{"6222 0212 卡号", "20240102103000"}, PasswordCipher.decryptWithStamp(c1));
        assertEquals("6222 0212 卡号", PasswordCipher.decrypt(c2));
        try {
            encryptor.encrypt(new String(new char[110]).replace('\0', 'x'), "20240102103000");
            fail("a value longer than the block was encrypted");
        } catch (EncryptionException expected) {
        }
    }

    private static void type(PridaTorText field, String chars) {
        for (char c : chars.toCharArray()) {
            Rect b = field.keyboardView.model.findKeyByCode(c).getBounds();
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                field.keyboardView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, b.centerX(), b.centerY(), 0));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void passwordFieldInputIsEncryptedWithItsServerRandomWatcherFiresWhenDone() throws Exception {
        PridaTorText field = new PridaTorText(activity);
        activity.setContentView(field);
        field.setSipKeyBoardType(SIPKeyboardType.NUMBER_KEYBOARD);
        EncryptParams params = new EncryptParams();
        int[] done = {0};
        PasswordEncryptor.watchKeyboard(field, params, () -> done[0]++);
        PasswordEncryptor.watchKeyboard(field, params, () -> done[0]++);
        field.showSecurityKeyBoard();
        shadowOf(Looper.getMainLooper()).idle();
        type(field, "12345");
        assertEquals(0, done[0]);
        type(field, "6");
        assertEquals(1, done[0]);
        String doneAt = params.timestamp;
        assertTrue(Math.abs(Long.parseLong(doneAt) - System.currentTimeMillis()) < 60_000);

        assertArrayEquals(new String[]{"123456", doneAt},
                PasswordCipher.decryptWithStamp(PasswordEncryptor.encrypt(field, params, activity)));
        field.setServerRandom("8F3A21");
        params.timestamp = "20240102103000";
        assertArrayEquals(new String[]{"123456", "20240102103000,8F3A21"},
                PasswordCipher.decryptWithStamp(PasswordEncryptor.encrypt(field, params, activity)));

        field.setOutputValueType(PridaTorText.OUTPUT_VALUE_BASE64);
        String base64 = PasswordEncryptor.encrypt(field, params, activity);
        assertTrue(base64.matches("[A-Za-z0-9+/]+=*") && base64.length() < 256);
        assertEquals("123456", PasswordCipher.decrypt(base64));

        field.setCipherType(PridaTorText.CIPHER_TYPE_RSA_SHA256);
        String digest = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest("123456".getBytes("UTF-8"))));
        assertEquals(digest, PasswordCipher.decrypt(PasswordEncryptor.encrypt(field, params, activity)));
    }
}
