/*
 * Tests the SDK's config, access2Service and host switching under Robolectric, against the
 * BankServer that BankStandInTestBase provides as bank. config and access wrap the listener calls,
 * storing success in configured and any failure in error, which each test reads after waiting.
 * Every test starts with no user ID and with Hawk storage wiped, so the agreement dialog and the
 * login run unless a test stores the agreement flag itself.
 */
package com.melvitix.ynrcc.openapi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.request.RequestConfig;
import app.ssl.PrivacyPolicyClickSpan;
import app.ssl.SslManager;
import bankstandin.BankServer;
import bankstandin.BankStandInTestBase;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.alibaba.fastjson.JSON;
import com.melvitix.ynrcc.openapi.activity.MbpActivity;
import com.melvitix.ynrcc.openapi.activity.MbpPolicyActivity;
import com.melvitix.ynrcc.openapi.config.TestConfig;
import com.melvitix.ynrcc.openapi.data.AccessServiceData;
import com.melvitix.ynrcc.openapi.data.ConfigData;
import com.melvitix.ynrcc.openapi.data.UserInfo;
import com.melvitix.ynrcc.openapi.exception.OpenApiException;
import com.orhanobut.hawk.Hawk;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The SDK's version, config, service access and host setting against the bank stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OpenServiceApiTest extends BankStandInTestBase {

    private static final String MERCHANT = "MCH-M100001-CFG-4f9c2e7a";
    private static final String USER_DATA = "USR-530102199001011234-a7e3";
    private static final String USER_ID = "530102199001011234";

    private final YNRCCOpenServiceApi api = YNRCCOpenServiceApi.getInstance();
    private AppCompatActivity activity;
    /**
     * Set by the config listener. Both this and configured are reset before each call, so an
     * earlier answer cannot end the wait.
     */
    private OpenApiException error;
    private boolean configured;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // SDK requests go to the server's pweb path, and its web pages to its openbank path.
        TestConfig.setHostUrl(bank.url("pweb/"));
        TestConfig.setWebUrl(bank.url("openbank/"));
        // Forgets the user ID kept by an earlier test, so the first access in a test sees the ID
        // as new.
        api.clearUserId();
        // Hawk and the SSL set-up are process-wide: start each test from a first launch.
        SslManager.initConfigurator(activity);
        Hawk.deleteAll();
        SslManager.rxHttpInitialized = false;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idle plus a 10 ms sleep, so a lost callback fails after a few
        // seconds instead of hanging.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("waited too long", condition.getAsBoolean());
    }

    private void config(String data) throws InterruptedException {
        configured = false;
        error = null;
        api.config(activity, new ConfigData(data), new OpenServiceApi.ConfigListener() {
            @Override
            public void success() {
                configured = true;
            }

            @Override
            public void error(OpenApiException exception) {
                error = exception;
            }
        });
        await(() -> configured || error != null);
    }

    private void access(String data, String type, String idNo) {
        error = null;
        // The lambda records only failures; success shows up as a started activity instead.
        api.access2Service(activity, new AccessServiceData(data, type, idNo), e -> error = e);
        // One idle runs what the SDK posted. Tests whose answer needs the network wait with await
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static TextView findLinkText(View view) {
        // Returns the first TextView, in depth-first order, whose text is Spanned; this is how the
        // agreement's link text is found.
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findLinkText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void versionIs108() {
        assertEquals("1.08", api.getVersion());
    }

    @Test
    public void configKeepsTheKnownMerchantsNameAndAbilities() throws Exception {
        config(MERCHANT);
        assertNull(error);
        assertTrue(configured);
        // mchName is kept on the instance, and abilities in a static JSON keyed by ability type.
        assertEquals("示例生活商城", api.mchName);
        assertEquals("我的账户", YNRCCOpenServiceApi.abilities.getJSONObject("01").getString("abilityName"));
    }

    @Test
    public void configFailsWithTheServersMessageOrOnEmptyData() throws Exception {
        config("MCH-UNKNOWN");
        // An unknown merchant gets SERVER_ERR_MSG's code together with the server's own message.
        assertEquals(OpenApiException.ERR.SERVER_ERR_MSG.getCode(), error.getCode());
        assertEquals("商户接入信息无效，请联系银行开通服务", error.getMessage());
        config("");
        assertEquals(32769, error.getCode());
    }

    @Test
    public void setHostUrlSendsLaterRequestsToTheNewHost() throws Exception {
        BankServer other = BankServer.start();
        TestConfig.setHostUrl(other.url("pweb/"));
        TestConfig.setWebUrl(other.url("openbank/"));
        config(MERCHANT);
        assertTrue(configured);
        assertEquals(other.url("openbank/UserHome/MyAccount"), RequestConfig.resolveUrl("UserHome/MyAccount"));
        // Once the second server is stopped, the connection failure shows that config goes to it
        // and not to bank.
        other.stop();
        config(MERCHANT);
        assertEquals(OpenApiException.ERR.NET_CAN_NOT_CONNECT_ERR_MSG.getMessage(), error.getMessage());
    }

    @Test
    public void accessShowsTheAgreementOnceLogsInOnceAndOpensTheAbility() throws Exception {
        config(MERCHANT);
        // Removing the agreement flag and the user makes this a first visit: the dialog, then the
        // login.
        Hawk.delete("HAWK_KEY_IS_AUTH_PAY");
        UserInfo.getInstance().setUser(null);
        access(USER_DATA, "01", USER_ID);

        MaterialDialog dialog = latestDialog();
        // The buttons take MbpTheme's colorPrimary: the bank's red, readable on the dialog's white.
        assertEquals(0xFFD6262C, DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).getCurrentTextColor());
        TextView text = findLinkText(dialog.getView());
        assertTrue(text.getText().toString().contains("姓名、证件号码、卡号、手机号码"));
        Spanned spanned = (Spanned) text.getText();
        // Tapping the policy span starts MbpPolicyActivity over the host.
        spanned.getSpans(0, spanned.length(), PrivacyPolicyClickSpan.class)[0].onClick(text);
        assertEquals(MbpPolicyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Agreeing starts the login; its end shows as the user being set.
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        await(() -> UserInfo.getInstance().getUser() != null);
        assertNull(error);
        // Then the ability page opens with the name and path of ability 01 from the config.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MbpActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("我的账户", opened.getStringExtra("name"));
        assertEquals("UserHome/MyAccount", opened.getStringExtra("url"));
        assertEquals("李明", JSON.parseObject(UserInfo.getInstance().getUser()).getString("name"));
        assertEquals(USER_ID, api.userIdNo);

        // Same ID again: no dialog, no login, the page opens at once.
        ShadowDialog.reset();
        // With the ID matching userIdNo and the user still set, no dialog appears, and the page
        // opens after a single idle.
        access(USER_DATA, "01", USER_ID);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("UserHome/MyAccount", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void accessRefusalAndBadInputGiveTheirErrors() throws Exception {
        config(MERCHANT);
        Hawk.delete("HAWK_KEY_IS_AUTH_PAY");
        access(USER_DATA, "01", USER_ID);
        // Refusing the agreement reports USER_CANCEL_SIGN_UP and starts no activity.
        DialogActionExtKt.getActionButton(latestDialog(), WhichButton.NEGATIVE).performClick();
        assertEquals(OpenApiException.ERR.USER_CANCEL_SIGN_UP.getCode(), error.getCode());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Each refused type gives its own error code after a single idle, without a wait.
        access(USER_DATA, "09", USER_ID);
        assertEquals(OpenApiException.ERR.NOT_HAVE_ABILITY.getCode(), error.getCode());
        access(USER_DATA, "02", USER_ID);
        assertEquals(OpenApiException.ERR.FUN_CAN_NOT_USE.getCode(), error.getCode());
        access(USER_DATA, "03", USER_ID);
        assertEquals(OpenApiException.ERR.FUN_ERR_STATUS_MAG.getCode(), error.getCode());
        // A ten-character ID number gives IDNO_ERR_MAG.
        access(USER_DATA, "01", "5301021990");
        assertEquals(OpenApiException.ERR.IDNO_ERR_MAG.getCode(), error.getCode());

        // Storing the agreement flag skips the dialog, so the unknown user data goes straight to
        // the server, whose message is awaited.
        Hawk.put("HAWK_KEY_IS_AUTH_PAY", true);
        access("USR-UNKNOWN", "01", "53010219851212002X");
        await(() -> error != null);
        assertEquals("未查询到授权用户信息", error.getMessage());
    }
}
