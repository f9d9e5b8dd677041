/*
 * Drives the password keyboard and cipher events end to end under Robolectric. A container
 * activity hosts Page, whose web view carries the "ViewPlus" JavaScript interface, and each test
 * feeds that interface the same JSON a page script would send. call() builds the request and
 * parses the synchronous answer. lastH5Call() reads the callback the app evaluates back into the
 * web view, such as per-key notices or the grid dialog's result. Ciphers are checked by decrypting
 * them with PasswordCipher.decryptWithStamp, which yields the plaintext and the stamp, and setUp
 * resets the static SslManager and Encryptor state before each test.
 */
package app.event.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lorvatix.mobile.pridator.KeyTouches.idle;
import static com.lorvatix.mobile.pridator.KeyTouches.type;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;

import app.encrypt.crypto.Encryptor;
import app.ssl.SslManager;
import app.webview.delegate.BaseWebDelegate;
import bankstandin.PasswordCipher;

import cn.jalsavo.vplus.core.activites.AbstractOnTouchMngProxyActivity;
import cn.jalsavo.vplus.core.app.ViewPlus;
import cn.jalsavo.vplus.core.delegates.AbstractViewPlusDelegate;
import cn.jalsavo.vplus.core.webview.WebViewDelegateImpl;
import cn.jalsavo.vplus.core.webview.event.StandAloneEventManager;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.context.ViewPlusContextWebInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorvatix.mobile.pridator.PridaTorText;
import com.lorvatix.mobile.pridator.grid.GridPridaTorText;
import com.melvitix.ynrcc.openapi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** A page's calls through the "ViewPlus" JS interface to PasswordKeyboardEvent and CypherEvent. */
@RunWith(RobolectricTestRunner.class)
public class PasswordBridgeTest {

    /** A container page registering the two events as MainWebDelegate does. */
    public static class Page extends BaseWebDelegate {
        /**
         * Kept as a field, not only registered, so tests can reach its pridaTorTexts map and find
         * the keyboard that showKeyboard created under a given name.
         */
        final PasswordKeyboardEvent keyboards = new PasswordKeyboardEvent();

        @Override
        public WebViewDelegateImpl initWebViewDelegateImpl() {
            WebViewDelegateImpl impl = WebViewDelegateImpl.newInstance("https://h5.example/pay.html", false, false, false);
            // The names given to addEvent are the values a request's "event" field must carry;
            // CypherEvent is served by EncryptEvent's shared InstanceHolder instance rather than a
            // new object.
            return impl.setEventManager(StandAloneEventManager.newInstance()
                            .addEvent("PasswordKeyboardEvent", keyboards)
                            .addEvent("CypherEvent", EncryptEvent.InstanceHolder.instance))
                    .setWrapperDelegate(this)
                    .setJavascriptInterface(ViewPlusContextWebInterface.newInstance(impl, this), "ViewPlus");
        }

        /**
         * call() and lastH5Call() go through this web view's shadow to reach the registered
         * interface and the last script the app evaluated.
         */
        WebView webView() {
            return mWebViewDelegateImpl.getWebViewOrNull();
        }
    }

    /**
     * Hosts Page as its root delegate, which is why setUp can take the page from getTopFragment.
     */
    public static class Container extends AbstractOnTouchMngProxyActivity {
        @Override
        public AbstractViewPlusDelegate setRootDelegate() {
            return new Page();
        }
    }

    private Container activity;
    private Page page;

    @Before
    public void setUp() {
        ViewPlus.init(RuntimeEnvironment.getApplication()).withExitAppWaitTime(2000L);
        activity = Robolectric.buildActivity(Container.class).setup().get();
        // Clearing the flag before initConfigurator makes the configuration run again against this
        // test's activity instead of keeping the previous test's.
        SslManager.configInitialized = false;
        SslManager.initConfigurator(activity); // PASSWORD_MODULUS: SslManager's literal + mbp_rpsp
        ViewPlus.getConfigurator().withActivity(activity);
        // Nulling the static Encryptor instance keeps one test's encryptor from carrying into the
        // next.
        Encryptor.instance = null;
        idle(0);
        // The top fragment is read only after idle(0) has let start-up work run; the cast holds
        // because Container's root delegate is always a Page.
        page = (Page) activity.getTopFragment();
    }

    /** What the page's script does: ViewPlus.event(json); the answer as JSON. */
    private JSONObject call(String event, String action, String params, String listener) {
        // The interface object registered under "ViewPlus" in Page, called directly as the page's
        // script would.
        ViewPlusContextWebInterface bridge = (ViewPlusContextWebInterface) shadowOf(page.webView()).getJavascriptInterface("ViewPlus");
        // params is spliced in unquoted and must already be JSON text such as {}; the other three
        // are wrapped in quotes with no escaping, so they must not contain quotes.
        String answer = bridge.event(String.format("{\"event\":\"%s\",\"action\":\"%s\",\"params\":%s,\"listener\":\"%s\"}",
                event, action, params, listener));
        idle(0);
        return JSON.parseObject(answer);
    }

    /** The argument of the last H5 function the app called, which must be function. */
    private JSONObject lastH5Call(String function) {
        String js = shadowOf(page.webView()).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith(function + "(\""));
        // For onKey("{...}") the substring starts after the 5 letters and the parenthesis and
        // drops the final one, leaving a quoted JSON string; the first parse unescapes it into
        // text and the second parses that text as the object.
        return JSON.parseObject(JSON.parseObject(js.substring(function.length() + 1, js.length() - 1), String.class));
    }

    private boolean screenshotsBlocked() {
        // True while the window carries FLAG_SECURE, which the keyboard test expects while a
        // password keyboard shows and not after closeKeyboard.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void passwordKeyboardEventShowsTypesComparesEncryptsClearsAndCloses() {
        // maxLength 6 caps the field: the seventh key typed below is ignored and the value stays
        // 123456.
        JSONObject shown = call("PasswordKeyboardEvent", "showKeyboard", "{\"name\":\"pwd1\",\"maxLength\":6}", "onKey");
        assertEquals("pwd1", shown.getString("keyboardName"));
        PridaTorText pwd1 = page.keyboards.pridaTorTexts.get("pwd1");
        assertTrue(pwd1.isKeyBoardShowing());
        assertTrue(screenshotsBlocked());
        type(pwd1, "123456");
        // Each key press is reported to the listener named in the request, here onKey, with
        // eventName tapcharacter.
        assertEquals("tapcharacter", lastH5Call("onKey").getString("eventName"));
        type(pwd1, "7");
        assertEquals("123456", pwd1.getInputValue());

        // Showing a second keyboard hides the first one.
        call("PasswordKeyboardEvent", "showKeyboard", "{\"name\":\"pwd2\",\"useletter\":\"1\"}", "onKey2");
        PridaTorText pwd2 = page.keyboards.pridaTorTexts.get("pwd2");
        assertFalse(pwd1.isKeyBoardShowing());
        // With pwd2 still empty the compare answers an error message; at 12345 the lengths differ
        // and the code is 444444, and at 123456 both match with 000000.
        JSONObject compared = call("PasswordKeyboardEvent", "comparePasswordWithNames", "{\"name1\":\"pwd1\",\"name2\":\"pwd2\"}", "");
        assertEquals("密码对比出错！", compared.getString("ReturnMessage"));
        type(pwd2, "12345");
        assertEquals("444444", call("PasswordKeyboardEvent", "comparePasswordWithNames", "{\"name1\":\"pwd1\",\"name2\":\"pwd2\"}", "").getString("ReturnCode"));
        type(pwd2, "6");
        assertEquals("000000", call("PasswordKeyboardEvent", "comparePasswordWithNames", "{\"name1\":\"pwd1\",\"name2\":\"pwd2\"}", "").getString("ReturnCode"));

        // name is an array and an unknown name maps to an empty string. The cipher decrypts to the
        // plaintext plus the stamp timestamp,serverRandom, here T1,R1, and encrypting empties
        // pwd1. Without serverRandom the call fails with its own code.
        JSONObject cipher = call("PasswordKeyboardEvent", "encryptForName", "{\"name\":[\"pwd1\",\"nobody\"],\"serverRandom\":\"R1\",\"timestamp\":\"T1\"}", "");
        assertArrayEquals(new String[]{"123456", "T1,R1"}, PasswordCipher.decryptWithStamp(cipher.getString("pwd1")));
        assertEquals("", cipher.getString("nobody"));
        assertEquals(0, pwd1.getInputLength());
        assertEquals("encrypt_for_name_params_serverRandom_valid",
                call("PasswordKeyboardEvent", "encryptForName", "{\"name\":[\"pwd2\"]}", "").getString("ReturnCode"));

        // putCharToEncryptor empties the named field and answers 000000; an unknown name answers
        // an error code instead.
        assertEquals("000000", call("PasswordKeyboardEvent", "putCharToEncryptor", "{\"name\":\"pwd2\"}", "").getString("ReturnCode"));
        assertEquals(0, pwd2.getInputLength());
        assertEquals("on_clear_keyboard_pwd_name_params_valid",
                call("PasswordKeyboardEvent", "putCharToEncryptor", "{\"name\":\"nobody\"}", "").getString("ReturnCode"));

        assertTrue(pwd2.isKeyBoardShowing());
        // Closing the last showing keyboard also clears FLAG_SECURE.
        call("PasswordKeyboardEvent", "closeKeyboard", "{\"names\":[\"pwd2\"]}", "");
        assertFalse(pwd2.isKeyBoardShowing());
        assertFalse(screenshotsBlocked());
    }

    @Test
    public void popPasswordInputViewAnswersTheCipherOfSixCharactersOrCancel() {
        // The grid dialog answers only through the listener. After five digits nothing is sent;
        // the sixth sends passwordCyphered stamped T9,R9, dismisses the dialog and hides the
        // keyboard.
        call("PasswordKeyboardEvent", "popPasswordInputView", "{\"serverRandom\":\"R9\",\"timestamp\":\"T9\",\"title\":\"支付密码\"}", "onPwd");
        idle(0);
        GridPridaTorText grid = ShadowDialog.getLatestDialog().findViewById(R.id.ynrcb_dialog_pwd_input_view_sip);
        assertTrue(grid.isKeyBoardShowing());
        type(grid, "90817");
        assertEquals(5, grid.getText().length());
        type(grid, "2");
        assertArrayEquals(new String[]{"908172", "T9,R9"}, PasswordCipher.decryptWithStamp(lastH5Call("onPwd").getString("passwordCyphered")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(grid.isKeyBoardShowing());

        // needrandom is "1" for a shuffled keyboard; other text is not a number and means no shuffle.
        call("PasswordKeyboardEvent", "popPasswordInputView", "{\"serverRandom\":\"R9\",\"needrandom\":\"true\"}", "onPwd");
        idle(0);
        // The close button answers cancel "true" and dismisses the dialog, and a request with no
        // serverRandom is rejected with its own code.
        ShadowDialog.getLatestDialog().findViewById(R.id.ynrcb_dialog_pwd_close_btn).performClick();
        idle(0);
        assertEquals("true", lastH5Call("onPwd").getString("cancel"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("show_grid_pwd_params_serverRandom_valid",
                call("PasswordKeyboardEvent", "popPasswordInputView", "{}", "onPwd").getString("ReturnCode"));
    }

    @Test
    public void cypherEventEncryptsEachParameterForTheBank() {
        // Every parameter but timestamp is encrypted on its own and stamped with the timestamp
        // alone; empty values stay empty and timestamp is left out of the answer.
        JSONObject answer = call("CypherEvent", "encryptWithPlainText", "{\"timestamp\":\"20240102\",\"cardNo\":\"6222020200001234\",\"memo\":\"\"}", "");
        assertEquals("000000", answer.getString("ReturnCode"));
        assertArrayEquals(new String[]{"6222020200001234", "20240102"}, PasswordCipher.decryptWithStamp(answer.getString("cardNo")));
        assertEquals("", answer.getString("memo"));
        assertNull(answer.get("timestamp"));
        // A 120-character value fails to encrypt, so the whole call answers
        // encrypt_with_plaintext_encrypt_err, and a request without timestamp is rejected with its
        // own code.
        assertEquals("encrypt_with_plaintext_encrypt_err", call("CypherEvent", "encryptWithPlainText",
                "{\"timestamp\":\"1\",\"memo\":\"" + new String(new char[120]).replace('\0', 'x') + "\"}", "").getString("ReturnCode"));
        assertEquals("encrypt_with_plaintext_params_timestamp_valid",
                call("CypherEvent", "encryptWithPlainText", "{\"cardNo\":\"1\"}", "").getString("ReturnCode"));
    }
}
