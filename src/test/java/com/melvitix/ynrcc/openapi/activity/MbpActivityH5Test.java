/*
 * Opens MbpActivity on a page served by the test bank server and drives its WebView under
 * Robolectric. TestConfig's host and web URLs are first pointed at that server, and SslManager is
 * set up with a separate activity. call() acts as the page's JS: it hands an event JSON naming the
 * listener onAnswer to the interface registered on the top fragment's WebView, idles the looper
 * and returns the last script the WebView ran. arg() and answer() unwrap and parse that onAnswer
 * argument. The tests check the answer's ReturnCode and the effect it has on the title bar,
 * dialogs, toasts, window, fragment stack or network.
 */
package com.melvitix.ynrcc.openapi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.ssl.PrivacyPolicyClickSpan;
import app.ssl.SslManager;
import app.webview.delegate.MainWebDelegate;
import app.webview.delegate.ThirdPartyWebDelegate;
import bankstandin.BankServer;
import bankstandin.BankStandInTestBase;
import http.HttpClient;

import cn.jalsavo.vplus.core.webview.AbstractWebViewWrapperCommUIDelegate;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.context.ViewPlusContextWebInterface;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melvitix.ynrcc.openapi.config.TestConfig;
import com.melvitix.ynrcc.openapi.data.UserInfo;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The H5 container (MbpActivity + MainWebDelegate): the page it loads, and page calls made through
 * the "ViewPlus" JS interface as the page's JS makes them, answered in the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class MbpActivityH5Test extends BankStandInTestBase {

    private ActivityController<MbpActivity> controller;
    private MbpActivity activity;

    @Before
    public void openPage() {
        // The host URL is the base for request transcodes (pweb/); the web URL is the base for
        // page paths (openbank/).
        TestConfig.setHostUrl(bank.url("pweb/"));
        TestConfig.setWebUrl(bank.url("openbank/"));
        // SslManager is set up from a separate activity before MbpActivity is built.
        AppCompatActivity merchant = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SslManager.initConfigurator(merchant);
        SslManager.initHttps(merchant);
        // "name" becomes the title bar text and "url" is a path under the web URL; the first test
        // checks both.
        controller = Robolectric.buildActivity(MbpActivity.class, new Intent()
                .putExtra("name", "我的账户").putExtra("url", "UserHome/MyAccount")).setup();
        activity = controller.get();
        // Lets the fragment commit and the initial load run before any test looks at the page.
        idle();
    }

    private static void idle() {
        // Runs every main-looper task that is due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AbstractWebViewWrapperCommUIDelegate top() {
        return (AbstractWebViewWrapperCommUIDelegate) activity.getTopFragment();
    }

    private static WebView webViewOf(AbstractWebViewWrapperCommUIDelegate page) {
        // The one-element array lets the lambda hand the WebView out. This relies on
        // safetyUseWebView calling back before it returns; otherwise the result is null.
        final WebView[] webView = new WebView[1];
        page.safetyUseWebView(w -> webView[0] = w);
        return webView[0];
    }

    /** The page's JS call {event, action, params, listener}; returns the JS the WebView ran last. */
    private String call(String event, String action, String params) {
        ShadowWebView webView = shadowOf(webViewOf(top()));
        ViewPlusContextWebInterface bridge = (ViewPlusContextWebInterface) webView.getJavascriptInterface(
                top() instanceof ThirdPartyWebDelegate ? "YnrccJSBridge" : "ViewPlus");
        // params is pasted in raw, so callers pass a JSON object literal. event and action are not
        // escaped, so they must not contain quotes.
        bridge.event("{\"event\":\"" + event + "\",\"action\":\"" + action + "\",\"params\":" + params
                + ",\"listener\":\"onAnswer\"}");
        idle();
        // A bridge that answers after this idle leaves an earlier script here, which is why
        // bankReplyAfter polls.
        return webView.getLastEvaluatedJavascript();
    }

    /** The string the listener onAnswer was called with in the JS js. */
    private static String arg(String js) {
        // The whole script must be one onAnswer(...) call; DOTALL lets the argument span several
        // lines.
        Matcher m = Pattern.compile("^onAnswer\\((.*)\\)$", Pattern.DOTALL).matcher(js);
        assertTrue(js, m.matches());
        // Wrapping the JS string literal in brackets turns it into a one-element JSON array, so
        // fastjson unescapes it. For example, onAnswer("{\"ReturnCode\":\"000000\"}") yields
        // {"ReturnCode":"000000"}.
        return JSON.parseObject("[" + m.group(1) + "]", String[].class)[0];
    }

    private static JSONObject answer(String js) {
        return JSON.parseObject(arg(js));
    }

    @Test
    public void pageLoadsResolvedUrlWithCommonHeadersUnderItsTitle() {
        MainWebDelegate page = (MainWebDelegate) top();
        assertEquals("我的账户", page.mCommonTitleBar.getCenterTextView().getText().toString());
        ShadowWebView webView = shadowOf(webViewOf(page));
        String url = webView.getLastLoadedUrl();
        // The page path is resolved under the web URL and followed by a query string, which must
        // carry BankId=9999 and mode=client.
        assertTrue(url, url.startsWith(bank.url("openbank/UserHome/MyAccount?")));
        assertTrue(url, url.contains("BankId=9999") && url.contains("mode=client"));
        // The headers passed with that load must carry the device and channel values the bank
        // expects.
        Map<String, String> headers = webView.getLastAdditionalHttpHeaders();
        assertEquals("ANDROID", headers.get("BSMobileDevice"));
        assertEquals("O", headers.get("channel"));
        assertTrue(webViewOf(page).getSettings().getUserAgentString().contains("VIEW_PLUS_ANDROID/"));
    }

    @Test
    public void policyLinkOpensPolicyPage() {
        // The span's click needs only some View; it starts the policy activity, whose intent is
        // then opened here.
        new PrivacyPolicyClickSpan(0, activity).onClick(new View(activity));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        MbpPolicyActivity policy = Robolectric.buildActivity(MbpPolicyActivity.class, intent).setup().get();
        idle();
        MainWebDelegate page = (MainWebDelegate) policy.getTopFragment();
        // The policy page takes its title and its URL prefix from the extras of that same intent.
        assertEquals(intent.getStringExtra("name"), page.mCommonTitleBar.getCenterTextView().getText().toString());
        assertTrue(shadowOf(webViewOf(page)).getLastLoadedUrl().startsWith(intent.getStringExtra("url")));
    }

    @Test
    public void uiEventActions() {
        MainWebDelegate page = (MainWebDelegate) top();
        // One setHeaderBarConfig call sets the title, shows the close button and adds a right-hand
        // menu whose listener the test clicks next.
        JSONObject ok = answer(call("UIEvent", "setHeaderBarConfig", "{\"title\":\"账户详情\",\"closeBtnVisible\":true,"
                + "\"rightMenusConfig\":[{\"text\":\"帮助\",\"listener\":\"onHelp\"}]}"));
        assertEquals("000000", ok.getString("ReturnCode"));
        assertEquals("账户详情", page.mCommonTitleBar.getCenterTextView().getText().toString());
        assertEquals(View.VISIBLE, page.mToolBarCloseContainer.getVisibility());
        page.mTitleBarRightContainer.getChildAt(0).performClick();
        // A menu's listener name is run in the page as a call with no arguments.
        assertEquals("onHelp()", shadowOf(webViewOf(page)).getLastEvaluatedJavascript());

        ShadowSettings.setCanDrawOverlays(false); // utilcode's ToastUtils then uses a system toast
        call("UIEvent", "toast", "{\"duration\":0,\"msg\":\"已保存\"}");
        assertEquals("已保存", ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString());

        // The positive button of the confirm dialog runs onConfirm's listener in the page.
        answer(call("UIEvent", "confirm", "{\"content\":\"确认转账？\",\"onConfirm\":\"onOk\"}"));
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        DialogActionExtKt.getActionButton(confirm, WhichButton.POSITIVE).performClick();
        idle();
        assertEquals("onOk()", shadowOf(webViewOf(page)).getLastEvaluatedJavascript());

        // onShow's listener runs as soon as the dialog is shown, with no button press.
        call("UIEvent", "dialog", "{\"content\":\"提示内容\",\"onShow\":\"onShown\"}");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("onShown()", shadowOf(webViewOf(page)).getLastEvaluatedJavascript());

        // ajaxLoading leaves a showing dialog and dismissAjaxLoading closes that same latest
        // dialog.
        answer(call("UIEvent", "ajaxLoading", "{\"msg\":\"查询中\"}"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        answer(call("UIEvent", "dismissAjaxLoading", "{}"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        answer(call("UIEvent", "doScreenBrightnessLight", "{}"));
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, activity.getWindow().getAttributes().screenBrightness, 0f);
        answer(call("UIEvent", "doScreenBrightnessNormal", "{}"));
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0f);
        // Full brightness is set again and then undone by the activity's pause, without any JS
        // call.
        call("UIEvent", "doScreenBrightnessLight", "{}");
        controller.pause();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void userInfoDeviceVerifyAndLocalPageEvents() {
        // The user JSON set here is what getUserInfo hands back under "userInfo".
        UserInfo.getInstance().setUser("{\"name\":\"李明\",\"idNo\":\"530102199001011234\"}");
        assertEquals("李明", answer(call("UserInfoManageEvent", "getUserInfo", "{}")).getJSONObject("userInfo").getString("name"));
        assertEquals("000000", answer(call("UserInfoManageEvent", "jsUpdateLoginStatus", "{}")).getString("ReturnCode"));
        assertEquals("ANDROID", answer(call("DeviceEvent", "getMobileDevice", "{}")).getString("BSMobileDevice"));
        assertEquals("000000", answer(call("VerifyEvent", "codeVerify", "{}")).getString("ReturnCode"));

        ShadowWebView webView = shadowOf(webViewOf(top()));
        // The count is taken first, so reloads from the initial load do not affect the check.
        int reloads = webView.getReloadInvocations();
        answer(call("AppLocalPageEvent", "refreshCurrentPage", "{}"));
        assertEquals(reloads + 1, webView.getReloadInvocations());
        // Two history entries give the WebView somewhere to go back to; goBack then navigates the
        // WebView once, and the activity stays open.
        webView.pushEntryToHistory(bank.url("openbank/UserHome/Detail"));
        webView.pushEntryToHistory(bank.url("openbank/UserHome/MyAccount"));
        answer(call("AppLocalPageEvent", "goBack", "{}"));
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void navigationEventAndTitleBarRelay() {
        MainWebDelegate main = (MainWebDelegate) top();
        // The toolbar back arrow is relayed to the page as onHeaderBarTapBck() rather than acting
        // on its own.
        main.mToolbarBackContainer.performClick();
        assertEquals("onHeaderBarTapBck()", shadowOf(webViewOf(main)).getLastEvaluatedJavascript());

        JSONObject login = answer(call("NavigationEvent", "showLoginView", "{\"url\":\"login\"}"));
        // showLoginView is answered with js_bridge_event_err instead of opening a login view.
        assertEquals("js_bridge_event_err", login.getString("ReturnCode"));

        // Pushes a ThirdPartyWebDelegate that loads the given address unchanged and shows its
        // title bar.
        answer(call("NavigationEvent", "openThirdPartyWebView", "{\"title\":\"合作方\",\"url\":\""
                + bank.url("partner/index.html") + "\",\"isTitleBarVisible\":true}"));
        ThirdPartyWebDelegate partner = (ThirdPartyWebDelegate) top();
        assertEquals(View.VISIBLE, partner.mCommonTitleBar.getVisibility());
        assertEquals(bank.url("partner/index.html"), shadowOf(webViewOf(partner)).getLastLoadedUrl());
        // the page has no onHeaderBarTapBck: the console error pops the partner page
        shadowOf(webViewOf(partner)).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "Uncaught ReferenceError: onHeaderBarTapBck is not defined", "", 1, ConsoleMessage.MessageLevel.ERROR));
        idle();
        assertTrue(top() instanceof MainWebDelegate);

        // back on the root page finishes the activity.
        answer(call("NavigationEvent", "back", "{}"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigationCloseFinishesAndCloseTapFallbackPopsToRoot() {
        answer(call("NavigationEvent", "openThirdPartyWebView", "{\"url\":\"" + bank.url("partner/index.html") + "\"}"));
        AbstractWebViewWrapperCommUIDelegate partner = top();
        // Like the missing back handler, a missing onHeaderBarTapClose pops the partner page
        // without finishing the activity.
        shadowOf(webViewOf(partner)).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "Uncaught ReferenceError: onHeaderBarTapClose is not defined", "", 1, ConsoleMessage.MessageLevel.ERROR));
        idle();
        assertTrue(top() instanceof MainWebDelegate);
        assertFalse(activity.isFinishing());
        // close finishes the whole activity from the root page.
        answer(call("NavigationEvent", "close", "{}"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifeCycleEventTellsRegisteredListener() {
        // Registering for onPause answers at once. The pause later calls the same listener again
        // with lifeCycle "onPause".
        answer(call("LifeCycleEvent", "onPause", "{}"));
        controller.pause();
        idle();
        String js = shadowOf(webViewOf(top())).getLastEvaluatedJavascript();
        assertEquals("onPause", answer(js).getString("lifeCycle"));
    }

    @Test
    public void ajaxEventAnswersWithTheBanksReply() throws Exception {
        // A request with no transcode is refused before anything is sent.
        assertEquals("on_js_call_interceptor_transcode_is_empty",
                answer(call("AjaxEvent", "sendOriginalRequest", "{}")).getString("ReturnCode"));
        // The session must be set up first; with a fresh server and no login,
        // ajaxEventExpiredSessionClosesContainer gets the expired-session dialog instead.
        login();
        // The returned script is only the immediate answer; the bank's reply reaches the listener
        // later from the network.
        String sync = call("AjaxEvent", "sendOriginalRequest", "{\"transcode\":\"pynrcb.QueryMyAccount.do\","
                + "\"Content-Type\":\"application/json\",\"params\":{}}");
        assertEquals("622848*********8901", bankReplyAfter(sync).getString("acNo"));

        // A transcode that is a whole address goes there as it is, not after the host's path.
        TestConfig.setHostUrl(unreachablePwebUrl());
        // Both content types must reach the bank and return the same account number.
        for (String contentType : new String[]{"application/json", "application/x-www-form-urlencoded"}) {
            sync = call("AjaxEvent", "sendOriginalRequest", "{\"transcode\":\"" + bank.url("pweb/pynrcb.QueryMyAccount.do")
                    + "\",\"Content-Type\":\"" + contentType + "\",\"params\":{}}");
            assertEquals("622848*********8901", bankReplyAfter(sync).getString("acNo"));
        }
    }

    /** The bank's reply (Base64 JSON) that the page's listener got after the JS sync. */
    private JSONObject bankReplyAfter(String sync) throws Exception {
        // Polls up to 100 times 50 ms (5 s) until the last script differs from the sync answer.
        // The sleep gives the network call time, and idle delivers whatever it posted to the main
        // thread.
        String js = sync;
        for (int i = 0; i < 100 && js.equals(sync); i++) {
            Thread.sleep(50);
            idle();
            js = shadowOf(webViewOf(top())).getLastEvaluatedJavascript();
        }
        // The listener's argument is Base64 text that decodes to UTF-8 JSON.
        return JSON.parseObject(new String(Base64.decode(arg(js), Base64.DEFAULT), "UTF-8"));
    }

    @Test
    public void ajaxEventExpiredSessionClosesContainer() throws Exception {
        // A new server has no login session, so the request below meets an expired session.
        BankServer fresh = BankServer.start();
        try {
            TestConfig.setHostUrl(fresh.url("pweb/"));
            call("AjaxEvent", "sendOriginalRequest", "{\"transcode\":\"pynrcb.QueryMyAccount.do\",\"params\":{}}");
            // Waits up to 5 s for the MaterialDialog to appear; its positive button must then
            // finish the activity.
            for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof MaterialDialog); i++) {
                Thread.sleep(50);
                idle();
            }
            DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();
            idle();
            assertTrue(activity.isFinishing());
        } finally {
            // Stops the extra server even when an assertion fails.
            fresh.stop();
        }
    }

    /** Configures the merchant and logs the user in on the SDK's client, as access2Service does. */
    private static void login() {
        String[] steps = {"pynrcb.AuthorityWithOB.do", "MCH-M100001-CFG-4f9c2e7a",
                "pynrcb.AuthorizeLoginWithOB.do", "USR-530102199001011234-a7e3"};
        // steps holds pairs of transcode and data. Each pair first fetches a fresh token from
        // GenToken.do, then posts it with type and data, and must get ReturnCode 000000.
        for (int i = 0; i < steps.length; i += 2) {
            String token = HttpClient.postForm("GenToken.do").execute(JSONObject.class).blockingFirst().getString("_tokenName");
            JSONObject params = new JSONObject().fluentPut("_tokenName", token).fluentPut("type", "1").fluentPut("data", steps[i + 1]);
            // blockingFirst waits for the reply, so the second step runs only after the first has
            // succeeded.
            JSONObject res = HttpClient.postForm(steps[i]).addParams(params).execute(JSONObject.class).blockingFirst();
            assertEquals(res.toJSONString(), "000000", res.getString("ReturnCode"));
        }
    }

    @Test
    public void unknownEventActionAndBadParamsGiveErrorAnswers() {
        // Unknown events, unknown actions and params the action cannot use each give their own
        // ReturnCode.
        assertEquals("js_bridge_event_not_found", answer(call("NoSuchEvent", "x", "{}")).getString("ReturnCode"));
        assertEquals("js_bridge_action_not_support", answer(call("UIEvent", "noSuchAction", "{}")).getString("ReturnCode"));
        assertEquals("js_bridge_event_err", answer(call("UIEvent", "toast", "{\"msg\":\"没有时长\"}")).getString("ReturnCode"));
        // Listed by the scan event but not carried out by it.
        assertEquals("js_bridge_action_not_support", answer(call("ScanEvent", "getUnionPayOrder", "{}")).getString("ReturnCode"));
    }

    @Test
    public void errorPageRetriesTheFailedLoad() {
        MainWebDelegate page = (MainWebDelegate) top();
        ShadowWebView webView = shadowOf(webViewOf(page));
        String failed = bank.url("openbank/UserHome/Missing");
        // The failure is reported to the page's WebViewClient as if the load of that URL had
        // failed.
        webView.getWebViewClient().onReceivedError(webViewOf(page), -2, "net::ERR_FAILED", failed);
        assertEquals(View.VISIBLE, page.mErrContainer.getVisibility());
        assertTrue(page.mErrTextView.getText().toString().contains("net::ERR_FAILED"));
        // Tapping the error view hides it and loads the failed URL again, with a query string and
        // the same common headers as the first load.
        page.mErrContainer.performClick();
        idle();
        assertEquals(View.GONE, page.mErrContainer.getVisibility());
        assertTrue(webView.getLastLoadedUrl().startsWith(failed + "?"));
        assertEquals("ANDROID", webView.getLastAdditionalHttpHeaders().get("BSMobileDevice"));
    }
}
