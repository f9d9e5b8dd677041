/*
 * Drives the gateway sign, pay and authSign calls end to end under Robolectric against a local
 * BankServer whose base URL each test hands to TestConfig. Every outcome arrives through one
 * PayServiceListener that appends to results, and awaitResult takes results off one at a time
 * while asserting that exactly one arrived. The helpers poll by idling the main looper and
 * sleeping, so the SDK's request threads get real time while its UI callbacks run on the test
 * thread. Pages are searched through their view trees and dialogs through ShadowDialog, and every
 * activity goes through start so tearDown can destroy it.
 */
package com.melvitix.ynrcc.openapi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ssl.SslManager;
import bankstandin.BankServer;
import bankstandin.GatewayEndpoints;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.lorvatix.mobile.pridator.KeyTouches;
import com.lorvatix.mobile.pridator.PridaTorText;
import com.melvitix.ynrcc.openapi.R;
import com.melvitix.ynrcc.openapi.activity.MbpSignUpActivity;
import com.melvitix.ynrcc.openapi.config.TestConfig;
import com.melvitix.ynrcc.openapi.data.GatewayPayData;
import com.melvitix.ynrcc.openapi.data.GatewayPayRespData;
import com.melvitix.ynrcc.openapi.data.GatewaySignUserData;
import com.melvitix.ynrcc.openapi.exception.OpenApiException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** sign, pay and authSign through YNRCCGatewayGatewayPayApi against the bank stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GatewayPayApiTest {
    private BankServer bank;
    private String key;
    private Activity activity;
    /**
     * Controllers are kept newest first, as start fills the list, so tearDown destroys a page the
     * SDK started before the activity that opened it.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * Failures and responses are kept in arrival order. Each step expects the list empty
     * afterwards, since awaitResult removes what it returns and fails if two are waiting.
     */
    private final List<Object> results = new ArrayList<>();
    private final GatewayPayApi.PayServiceListener listener = new GatewayPayApi.PayServiceListener() {
        @Override
        public void onFail(OpenApiException ex) {
            results.add(ex);
        }

        @Override
        public void onResp(GatewayPayRespData resp) {
            results.add(resp);
        }
    };
    /**
     * The singleton is shared by all tests; only the listener and the activity passed to each call
     * differ.
     */
    private final YNRCCGatewayGatewayPayApi api = YNRCCGatewayGatewayPayApi.getInstance();

    @Before
    public void setUp() throws Exception {
        bank = BankServer.start();
        TestConfig.setHostUrl(bank.url("pweb/"));
        // The first merchant's signing key from the server's data, so that merchantData signs the
        // way the server verifies, and assertSignedByBank can check the server's signature.
        key = bank.data().getJSONObject("gateway").getJSONArray("merchants").getJSONObject(0).getString("signKey");
        // Each test has a new application: the SDK sets itself up again on it.
        SslManager.configInitialized = false;
        SslManager.rxHttpInitialized = false;
        // A plain host page for the SDK's dialogs and for the activity it starts; start also
        // registers it for tearDown.
        activity = start(Robolectric.buildActivity(AppCompatActivity.class)).get();
    }

    private <T extends Activity> ActivityController<T> start(ActivityController<T> controller) {
        // Inserting at index 0 keeps the list in reverse start order.
        activities.add(0, controller);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the test reads them.
        return controller.setup();
    }

    @After
    public void tearDown() {
        // The pages' onDestroy unregisters the SDK's broadcast receiver, as when a real activity ends.
        for (ActivityController<?> controller : activities) controller.pause().stop().destroy();
        bank.stop();
    }

    private GatewayPayData merchantData(String plain) throws Exception {
        // The merchant side of a request: the plain text and its signature made with key.
        return new GatewayPayData(plain, GatewayEndpoints.sign(key, plain));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 1000 rounds of idle plus a 10 ms sleep, about ten seconds at least. The sleep
        // gives background threads time, and the idle runs whatever they posted to the main
        // thread.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more, so a timeout fails here with an assertion instead of
        // the test reading a missing result.
        assertTrue(condition.getAsBoolean());
    }

    private Object awaitResult() throws InterruptedException {
        await(() -> !results.isEmpty());
        // One more idle lets a second callback that is already posted land before the size check,
        // so a duplicate answer fails the test.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(results.toString(), 1, results.size());
        return results.remove(0);
    }

    /** The latest MaterialDialog showing, once it is another one than previous. */
    private static MaterialDialog awaitDialog(Dialog previous) throws InterruptedException {
        // A one-element array, because the lambda can only capture effectively final locals.
        MaterialDialog[] shown = {null};
        await(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // The last showing MaterialDialog in the list wins, so an older dialog still on
                // screen does not hide the newest one.
                if (d instanceof MaterialDialog && d.isShowing()) shown[0] = (MaterialDialog) d;
            }
            // Comparing with previous stops a step from picking up the dialog of the step before,
            // which may still be showing; pass null when any dialog will do.
            return shown[0] != null && shown[0] != previous;
        });
        return shown[0];
    }

    private static void click(MaterialDialog dialog, WhichButton which) {
        // Looks up the dialog's positive or negative action button and taps it like any other
        // view.
        click(DialogActionExtKt.getActionButton(dialog, which));
    }

    /** A tap; idling lets butterknife's debouncing take the next one. */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view with the id on the page shown (the pages below stay in the hierarchy). */
    @SuppressWarnings("unchecked")
    private static <T extends View> T shown(Activity page, int id) {
        List<View> found = new ArrayList<>();
        // The search starts at this activity's decor view, so the views in dialog windows are not
        // searched.
        collect(page.getWindow().getDecorView(), id, found);
        // Returns the first visible match, or null when none is shown; the await conditions check
        // for null before calling isShown.
        for (View v : found) if (v.isShown()) return (T) v;
        return null;
    }

    private static String text(Activity page, int id) {
        // Fails with a NullPointerException when no view with the id is shown.
        return ((TextView) shown(page, id)).getText().toString();
    }

    private static void collect(View view, int id, List<View> found) {
        // The search is depth first, with a view before its children, so matches come out in
        // layout order.
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Each TextView's text is followed by a newline, and children follow in layout order.
        // Three single TextViews therefore give three newline-ended texts, as the pay test
        // compares.
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Taps the field, types chars on its secure keyboard (deleting what was there first) and lets it close. */
    private static void type(PridaTorText field, String chars) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and then an up at (1, 1) make the tap; each event is recycled after dispatch,
            // as events taken from obtain should be.
            MotionEvent e = MotionEvent.obtain(0, 0, action, 1, 1, 0);
            field.dispatchTouchEvent(e);
            e.recycle();
        }
        KeyTouches.idle(0);
        while (field.getInputLength() > 0) KeyTouches.tap(field, -3);
        KeyTouches.type(field, chars);
        // Confirms that every character reached the field before the form is submitted.
        assertEquals(chars, field.getInputValue());
        KeyTouches.idle(200);
    }

    private static void assertFail(Object result, int code, String message) {
        assertTrue(String.valueOf(result), result instanceof OpenApiException);
        OpenApiException e = (OpenApiException) result;
        assertEquals(code, e.getCode());
        assertEquals(message, e.getMessage());
    }

    private void assertSignedByBank(Object result, String field) throws Exception {
        // When an error came back instead of a response, its message becomes the failure text.
        assertTrue(result instanceof OpenApiException ? ((OpenApiException) result).getMessage() : "", result instanceof GatewayPayRespData);
        GatewayPayRespData resp = (GatewayPayRespData) result;
        // The plain must carry the field the server adds for this call, such as
        // |PayStatus=SUCCESS.
        assertTrue(resp.getPlain(), resp.getPlain().contains(field));
        // The signature must equal a fresh signature of the returned plain made with the merchant
        // key.
        assertEquals(GatewayEndpoints.sign(key, resp.getPlain()), resp.getSignature());
    }

    /** After the agreement dialog: the sign-up activity the SDK started. */
    private MbpSignUpActivity openSignUp(GatewaySignUserData user) throws Exception {
        api.sign(activity, merchantData("MerId=G100001|MerSeqNo=S0001"), user, listener);
        // The first dialog is the agreement; its positive button makes the SDK start the sign-up
        // page.
        click(awaitDialog(null), WhichButton.POSITIVE);
        // Robolectric records the started intent instead of launching it, so the test builds the
        // activity from that intent itself.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MbpSignUpActivity.class.getName(), started.getComponent().getClassName());
        MbpSignUpActivity signUp = start(Robolectric.buildActivity(MbpSignUpActivity.class, started)).get();
        shadowOf(Looper.getMainLooper()).idle();
        return signUp;
    }

    @Test
    public void signFormToSmsPageToResultGivesTheBanksSignedPlain() throws Exception {
        // The fourth field of the user data is empty, so the payment account stays editable while
        // the name and ID come in locked.
        MbpSignUpActivity page = openSignUp(new GatewaySignUserData("李明", "52", "530102199001011234", ""));
        EditText name = shown(page, R.id.mbp_et_input_name);
        EditText acNo = shown(page, R.id.mbp_et_input_ac_no);
        assertEquals("李明", name.getText().toString());
        assertFalse(name.isEnabled());
        assertFalse(shown(page, R.id.mbp_et_input_id_no).isEnabled());
        assertTrue(acNo.isEnabled());

        // Empty fields are refused one at a time, in screen order.
        Dialog shown = null;
        // Each row pairs the refusal text for an empty field with the value then typed into it:
        // account, single-transaction limit, daily limit.
        String[][] steps = {{"支付账号不能为空", "6228480012345678901"}, {"单笔限额不能为空", "1000"}, {"单日限额不能为空", "5000"}};
        int[] fields = {R.id.mbp_et_input_ac_no, R.id.mbp_et_trs_max, R.id.mbp_et_day_max};
        for (int i = 0; i < steps.length; i++) {
            // Each press shows a new dialog naming only the first field still empty, and
            // awaitDialog(shown) waits for that new dialog.
            click(shown(page, R.id.mbp_btn_confirm));
            shown = awaitDialog(shown);
            assertTrue(texts(shown.getWindow().getDecorView()).contains(steps[i][0]));
            shown.dismiss();
            ((EditText) shown(page, fields[i])).setText(steps[i][1]);
        }
        click(shown(page, R.id.mbp_btn_confirm));

        // The SMS page: summary, countdown, the hint with the masked phone.
        await(() -> shown(page, R.id.mbp_tv_name) != null && shown(page, R.id.mbp_tv_already_send_sms).isShown());
        assertEquals("6228480012345678901", text(page, R.id.mbp_tv_acno));
        // The phone appears masked on the page; smsCode below is given the same number unmasked.
        assertTrue(text(page, R.id.mbp_tv_already_send_sms).contains("138****1234"));
        TextView getSms = shown(page, R.id.mbp_tv_get_sms_code);
        // Right after sending, the button shows a countdown and cannot be pressed.
        assertTrue(getSms.getText().toString().startsWith("获取验证码(") && !getSms.isClickable());
        String code = GatewayEndpoints.smsCode(bank, "13800001234");
        EditText sms = shown(page, R.id.mbp_et_input_sms_code);
        PridaTorText password = shown(page, R.id.mbp_set_input_trs_password);

        // A code that is not 6 characters is refused on the page.
        sms.setText("12345");
        // Five digits are refused on the page with a dialog, and nothing reaches the listener.
        click(shown(page, R.id.mbp_btn_confirm));
        assertTrue(texts(awaitDialog(shown).getWindow().getDecorView()).contains("短信验证码格式不正确"));

        // A wrong code, then a wrong password: the server's message, shown and reported.
        String wrong = code.equals("000000") ? "111111" : "000000";
        // wrong is chosen so that it differs from the real code. The wrong code gives the server's
        // SMS error; the right code with a wrong password gives the password error, both under
        // HTTP_ERR_MSG's code.
        String[][] attempts = {{wrong, "135790", "短信验证码错误或已失效"}, {code, "975310", "交易密码错误"}};
        for (String[] attempt : attempts) {
            sms.setText(attempt[0]);
            type(password, attempt[1]);
            click(shown(page, R.id.mbp_btn_confirm));
            // The page stays open after each failure, so the loop tries again on the same page.
            assertFail(awaitResult(), OpenApiException.ERR.HTTP_ERR_MSG.getCode(), attempt[2]);
            assertEquals(attempt[2], ShadowToast.getTextOfLatestToast());
        }

        // After the 60 s countdown the code can be sent again; the new one signs.
        KeyTouches.idle(60_000);
        assertTrue(getSms.isClickable());
        click(getSms);
        await(() -> shown(page, R.id.mbp_tv_already_send_sms) != null);
        sms.setText(GatewayEndpoints.smsCode(bank, "13800001234"));
        type(password, "135790");
        click(shown(page, R.id.mbp_btn_confirm));
        // Success shows a result page with the paying account and the limits entered on the form.
        await(() -> shown(page, R.id.mbp_tv_pay_acno) != null && shown(page, R.id.mbp_tv_pay_acno).isShown());
        assertEquals("5000", text(page, R.id.mbp_tv_per_day_limit));
        // No answer has arrived yet: the listener hears of the signing only when the result page
        // is left.
        assertTrue(results.isEmpty());
        click(shown(page, R.id.mbp_btn_go_back));
        assertSignedByBank(awaitResult(), "|SignNo=SN");
        // Leaving the result page also finishes the sign-up activity.
        assertTrue(page.isFinishing());
    }

    @Test
    public void backFromTheSmsPageReturnsToTheFormAndBackThereCancelsOnce() throws Exception {
        // The account comes in the user data this time, so only the two limits need to be typed.
        MbpSignUpActivity page = openSignUp(new GatewaySignUserData("李明", "52", "530102199001011234", "6228480012345678901"));
        assertEquals("身份证", text(page, R.id.mbp_spinner_id_type));
        ((EditText) shown(page, R.id.mbp_et_trs_max)).setText("1000");
        ((EditText) shown(page, R.id.mbp_et_day_max)).setText("5000");
        click(shown(page, R.id.mbp_btn_confirm));
        await(() -> shown(page, R.id.mbp_tv_name) != null);
        // Back on the SMS page shows the form again and gives no answer.
        page.onBackPressed();
        await(() -> shown(page, R.id.mbp_tv_name) == null && shown(page, R.id.mbp_et_input_name) != null);
        assertTrue(results.isEmpty());
        page.onBackPressed();
        // A second back, on the form, reports 32790 exactly once, which awaitResult checks.
        assertFail(awaitResult(), 32790, "用户已取消");
        assertTrue(page.isFinishing());
    }

    @Test
    public void payShowsOrderAndPaysWithTheRightPasswordOnly() throws Exception {
        // One signed order is reused for every attempt; its amount is the one the dialog must
        // show.
        GatewayPayData order = merchantData("MerId=G100001|MerSeqNo=P0001|SignNo=SN00000001|Amount=12.50");
        MaterialDialog dialog = null;
        // First comes a wrong password, which must fail with the server's message, then the
        // accepted one; null marks the attempt that must succeed.
        for (String[] attempt : new String[][]{{"000000", "交易密码错误"}, {"246801", null}}) {
            api.pay(activity, order, listener);
            dialog = awaitDialog(dialog);
            View view = DialogCustomViewExtKt.getCustomView(dialog);
            assertEquals("示例生活商城\n12.50\n6228****2109\n",
                    texts(view.findViewById(R.id.mbp_tv_pay_mer_name)) + texts(view.findViewById(R.id.mbp_tv_pay_amount))
                            + texts(view.findViewById(R.id.mbp_tv_pay_payer_acno)));
            type(view.findViewById(R.id.mbp_set_pay_password), attempt[0]);
            click(dialog, WhichButton.POSITIVE);
            Object result = awaitResult();
            if (attempt[1] != null) {
                // Password errors on pay carry SERVER_ERR_MSG's code, unlike the sign page's
                // HTTP_ERR_MSG.
                assertFail(result, OpenApiException.ERR.SERVER_ERR_MSG.getCode(), attempt[1]);
            } else {
                assertSignedByBank(result, "|PayStatus=SUCCESS");
            }
        }

        // Cancelling the dialog, and an order whose signature does not match its Plain.
        api.pay(activity, order, listener);
        // The negative button reports the same code as leaving the sign-up form.
        click(awaitDialog(dialog), WhichButton.NEGATIVE);
        assertFail(awaitResult(), 32790, "用户已取消");
        // The amount in the plain is changed while the old signature is kept; no dialog is tapped,
        // and the server's refusal is the only result.
        api.pay(activity, new GatewayPayData(order.getPlain().replace("12.50", "1.00"), order.getSignature()), listener);
        assertFail(awaitResult(), OpenApiException.ERR.SERVER_ERR_MSG.getCode(), "商户签名验证失败");
    }

    @Test
    public void authSignAgreedGivesTheBanksSignedPlain() throws Exception {
        api.authSign(activity, merchantData("MerId=G100001|MerSeqNo=A0001|SignNo=SN00000001"), listener);
        click(awaitDialog(null), WhichButton.POSITIVE);
        assertSignedByBank(awaitResult(), "|AuthStatus=SUCCESS");
    }

    @Test
    public void emptyPlainOrSignatureFailsBeforeAnyRequest() {
        for (GatewayPayData bad : new GatewayPayData[]{new GatewayPayData("", "sig"), new GatewayPayData("MerId=G100001", null)}) {
            // An empty plain gives 32788; a non-empty plain with a null signature gives 32789.
            int code = bad.getPlain().isEmpty() ? 32788 : 32789;
            api.pay(activity, bad, listener);
            api.sign(activity, bad, new GatewaySignUserData(), listener);
            api.authSign(activity, bad, listener);
            // Answered at once, on the caller's thread: no request was made.
            assertEquals(3, results.size());
            for (Object r : results) assertEquals(code, ((OpenApiException) r).getCode());
            // The results are cleared by hand, because awaitResult, which would remove them, is
            // not used here.
            results.clear();
        }
    }
}
