package app.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import app.callback.ResultCallback;
import app.request.RequestConfig;
import bankstandin.BankStandInTestBase;
import http.GetRequest;
import http.HttpClient;

import com.alibaba.fastjson.JSONObject;
import com.melvitix.ynrcc.openapi.config.TestConfig;
import com.melvitix.ynrcc.openapi.exception.OpenApiException;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSession;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import rxhttp.RxHttpPlugins;

/** The request layer and HTTPS set-up (SslManager) against the bank stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest extends BankStandInTestBase {

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // Granted up front so that client header set-up is not refused; the refusal test below
        // denies it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TestConfig.setHostUrl(bank.url("pweb/"));
        SslManager.initConfigurator(activity);
        // The stored-certificate keys are removed and the flag is cleared before initHttps, so it
        // runs again and chooses the bundled certificate.
        Hawk.delete("HAWK_KEY_HAS_NEW_SSL");
        Hawk.delete("HAWK_KEY_NEW_SSL_PATH");
        SslManager.rxHttpInitialized = false;
        SslManager.initHttps(activity);
    }

    /** Hawk and the SSL set-up are process-wide: leave them as a first launch finds them. */
    @After
    public void tearDown() {
        Hawk.deleteAll();
        SslManager.rxHttpInitialized = false;
    }

    /** Runs the SSL check, pumping the main looper until it ends; gives the error or null. */
    private Throwable checkSsl() throws InterruptedException {
        // One-element arrays let the anonymous callback write results that the method reads after
        // it.
        Throwable[] result = new Throwable[1];
        boolean[] done = new boolean[1];
        SslManager.checkSslValidity(activity, new ResultCallback() {
            @Override
            public void onFinish() {
                done[0] = true;
            }

            @Override
            public void onError(Throwable throwable) {
                result[0] = throwable;
                done[0] = true;
            }
        });
        // Up to 500 rounds of 10 ms, about 5 s, pumping the main looper each time so that
        // callbacks posted to it can run; a check that never ends fails the assertion below.
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("SSL check ended", done[0]);
        return result[0];
    }

    @Test
    public void bundledCertificateIsValidAndCheckFinishesWithoutDownload() throws Exception {
        // With no stored certificate, initHttps marks the bundled one effective, and the check
        // then ends with no error and saves nothing new.
        assertTrue(Hawk.get("HAWK_KEY_IS_SSL_EFFECTIVE", false));
        assertNull(checkSsl());
        assertFalse(Hawk.get("HAWK_KEY_HAS_NEW_SSL", false));
    }

    @Test
    public void invalidStoredCertificateIsReplacedByTheDownloadedOne() throws Exception {
        File stored = new File(activity.getFilesDir(), "old.cer");
        // The stored file is not a certificate, so once initHttps reads the Hawk keys the
        // certificate is marked not effective.
        Files.write(stored.toPath(), "not a certificate".getBytes("UTF-8"));
        Hawk.put("HAWK_KEY_HAS_NEW_SSL", true);
        Hawk.put("HAWK_KEY_NEW_SSL_PATH", stored.getPath());
        SslManager.rxHttpInitialized = false;
        SslManager.initHttps(activity);
        assertFalse(Hawk.get("HAWK_KEY_IS_SSL_EFFECTIVE", true));

        // The certificate's address is the bank's own; this client sends it to the stand-in.
        OkHttpClient original = RequestConfig.httpClient;
        HttpUrl standIn = HttpUrl.get(bank.url(""));
        RequestConfig.httpClient = original.newBuilder().addInterceptor(chain -> chain.proceed(
                chain.request().newBuilder().url(chain.request().url().newBuilder()
                        .scheme("http").host(standIn.host()).port(standIn.port()).build()).build())).build();
        // The client is static, so it is restored even when the check fails; otherwise later tests
        // would keep the rewrite.
        try {
            assertNull(checkSsl());
        } finally {
            RequestConfig.httpClient = original;
        }
        assertTrue(Hawk.get("HAWK_KEY_HAS_NEW_SSL", false));
        File downloaded = new File(Hawk.get("HAWK_KEY_NEW_SSL_PATH", ""));
        assertEquals(new File(activity.getFilesDir(), "server.cer").getCanonicalPath(), downloaded.getCanonicalPath());
        assertArrayEquals(Files.readAllBytes(new File("stubs/bank/www/static/cert/https.cer").toPath()),
                Files.readAllBytes(downloaded.toPath()));
        assertTrue(Hawk.get("HAWK_KEY_IS_SSL_EFFECTIVE", false));
    }

    /** A TLS session in which the server presented the stand-in's certificate (named ebank.example). */
    private static SSLSession presentingBankCertificate() throws Exception {
        Certificate cert;
        try (FileInputStream in = new FileInputStream("stubs/bank/www/static/cert/https.cer")) {
            cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        // Only getPeerCertificates is answered; every other SSLSession method returns null, so one
        // with a primitive return type would throw if a verifier called it.
        return (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[]{SSLSession.class},
                (proxy, method, args) -> "getPeerCertificates".equals(method.getName()) ? new Certificate[]{cert} : null);
    }

    @Test
    public void aCertificateIsNotTakenForAHostItDoesNotName() throws Exception {
        SSLSession session = presentingBankCertificate();
        // Both the built client's verifier and one made by createHostnameVerifier reject
        // other.example for a certificate naming ebank.example.
        assertFalse(RequestConfig.httpClient.hostnameVerifier().verify("other.example", session));
        assertFalse(SslManager.createHostnameVerifier("other.example", false).verify("other.example", session));
    }

    @Test
    public void requestsResolveRelativeUrlsAndCarryCommonParamsUnlessAssemblyIsOff() throws Exception {
        List<Request> sent = new ArrayList<>();
        // The interceptor records each request as it goes out, in order: index 0 is the GET and
        // index 1 the form post.
        RxHttpPlugins.init(RxHttpPlugins.getOkHttpClient().newBuilder()
                .addInterceptor(chain -> {
                    sent.add(chain.request());
                    return chain.proceed(chain.request());
                }).build());

        GetRequest get = HttpClient.get("GenToken.do");
        get.param.add("q", "a b");
        String token = get.execute(JSONObject.class).blockingFirst().getString("_tokenName");
        assertEquals(32, token.length());
        HttpUrl url = sent.get(0).url();
        // With the query removed, the URL shows that the relative path was resolved against the
        // configured pweb/ base; the common parameters and the device header are added beside the
        // caller's own q.
        assertEquals(bank.url("pweb/GenToken.do"), url.newBuilder().query(null).build().toString());
        assertEquals("a b", url.queryParameter("q"));
        assertEquals("9999", url.queryParameter("BankId"));
        assertEquals("zh_CN", url.queryParameter("_locale"));
        assertEquals("ANDROID", sent.get(0).header("BSMobileDevice"));

        GetRequest post = HttpClient.postForm(bank.url("pweb/pynrcb.AuthorityWithOB.do"));
        // With assembly off, the post carries only the three fields added here, with no BankId
        // query and no device header.
        post.param.setAssemblyEnabled(false);
        post.param.add("_tokenName", token);
        post.param.add("type", "1");
        post.param.add("data", "MCH-M100002-CFG-b81d05c3");
        JSONObject answer = post.execute(JSONObject.class).blockingFirst();
        assertEquals("示例出行平台", answer.getString("mchName"));
        FormBody body = (FormBody) sent.get(1).body();
        assertEquals(3, body.size());
        assertNull(sent.get(1).url().queryParameter("BankId"));
        assertNull(sent.get(1).header("BSMobileDevice"));
    }

    @Test
    public void refusedPhonePermissionLeavesTheHeadersUnreadyAndTellsTheUser() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        RequestConfig.clientHeadersReady = false;
        // Even with the permission refused, initClientHeaders still returns the device header,
        // marks the headers ready and then asks for the permission.
        assertEquals("ANDROID", RequestConfig.initClientHeaders(activity).get("BSMobileDevice"));
        assertTrue(RequestConfig.clientHeadersReady);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, asked.requestedPermissions);
        // Answering that request with a denial clears the ready flag and, once the looper runs,
        // shows a dialog to the user.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RequestConfig.clientHeadersReady);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aHostThatCannotBeReachedFailsWithTheNetworkMessage() throws Exception {
        // A port where nothing listens makes the check fail with the connection error's message.
        TestConfig.setHostUrl(unreachablePwebUrl());
        Throwable error = checkSsl();
        assertEquals(OpenApiException.ERR.NET_CAN_NOT_CONNECT_ERR_MSG.getMessage(), error.getMessage());
    }
}
