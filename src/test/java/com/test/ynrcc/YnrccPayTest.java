/*
 * Calls the YnrccPay module's init and pay the way script code would, and checks the JSON each
 * call sends back, with SDK requests going to a local BankServer. Each callback records its name,
 * whether it was kept alive, and the answer's JSON text, so a single string comparison covers
 * which callback fired and how.
 */
package com.test.ynrcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import bankstandin.BankServer;

import com.alibaba.fastjson.JSONObject;
import com.melvitix.ynrcc.openapi.config.TestConfig;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The uni-app module's JS methods answer through their callbacks. */
@RunWith(RobolectricTestRunner.class)
public class YnrccPayTest {

    private BankServer bank;
    private YnrccPay module;
    private final List<String> answers = new ArrayList<>();

    private UniJSCallback callback(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                // The answer must be a fastjson JSONObject; anything else fails the cast.
                answers.add(name + " " + ((JSONObject) data).toJSONString());
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                answers.add(name + " kept " + ((JSONObject) data).toJSONString());
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        bank = BankServer.start();
        TestConfig.setHostUrl(bank.url("pweb/"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        module = new YnrccPay();
        module.setUniSDKInstance(new UniSDKInstance(Robolectric.buildActivity(AppCompatActivity.class).setup().get()));
    }

    @After
    public void tearDown() {
        bank.stop();
    }

    private String awaitAnswer() throws InterruptedException {
        // Polls as the SDK tests do: idle, then sleep, for up to 500 rounds.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one answer is expected per call; removing it leaves the list empty for the next
        // call.
        assertEquals(1, answers.size());
        return answers.remove(0);
    }

    @Test
    public void initAnswersCodeZeroForAKnownMerchantAndTheErrorForAnUnknownOne() throws Exception {
        JSONObject options = new JSONObject();
        options.put("config", "MCH-M999999-CFG-00000000");
        module.init(options, callback("init"));
        String unknown = awaitAnswer();
        // An unknown merchant answers with the numeric code 32785 and a message, of which only the
        // start is checked.
        assertTrue(unknown, unknown.startsWith("init {\"code\":32785,\"message\":\""));

        options.put("config", "MCH-M100001-CFG-4f9c2e7a");
        module.init(options, callback("init"));
        // Success gives the code as the string "0", unlike the numeric error codes.
        assertEquals("init {\"code\":\"0\",\"message\":\"初始化成功\"}", awaitAnswer());
    }

    @Test
    public void gatewayFailuresReachTheKeptAliveErrorCallback() throws Exception {
        JSONObject options = new JSONObject();
        options.put("plain", "");
        options.put("signature", "s");
        module.pay(options, callback("ok"), callback("err"));
        // The empty plain fails with the gateway API's 32788 and its message, delivered through
        // the kept-alive error callback; the success callback is not called.
        assertEquals("err kept {\"code\":32788,\"message\":\"网关用户数据为空\"}", awaitAnswer());
    }
}
