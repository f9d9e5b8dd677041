/*
 * Encrypts every parameter value sent with encryptWithPlainText, using the required timestamp, and
 * returns each result under its original key. The Encryptor is built on first need from the
 * configured PASSWORD_MODULUS and an EncryptionPadding. It is then kept in the static
 * Encryptor.instance and reused by later calls.
 */
package app.event.request;

import app.encrypt.crypto.Encryptor;
import app.encrypt.exception.EncryptionException;
import app.encrypt.padding.EncryptionPadding;
import app.event.EventResponse;

import cn.jalsavo.vplus.core.app.ConfigKeys;
import cn.jalsavo.vplus.core.app.ViewPlus;
import cn.jalsavo.vplus.core.webview.event.BaseEvent;
import cn.jalsavo.vplus.core.webview.event.model.EventParams;
import cn.jalsavo.vplus.core.webview.event.model.EventResData;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.exception.JSBridgeException;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.StringUtils;

public class EncryptEvent extends BaseEvent {

    public static class InstanceHolder {
        public static EncryptEvent instance = new EncryptEvent();
    }

    @Override
    public EventResData doAction(EventParams eventParams) throws JSBridgeException {
        EventResData resData = null;
        String action = eventParams.getAction();
        JSONObject paramJson = eventParams.getParams();

        switch (action) {
            case "encryptWithPlainText":
                String timestamp = paramJson.getString("timestamp");
                // A null or empty timestamp ends the action with an exception before any value is
                // encrypted.
                if (StringUtils.isEmpty(timestamp)) {
                    String message = "调用参数加密时传递的时间戳参数不正确";
                    throw new JSBridgeException(message,
                            "encrypt_with_plaintext_params_timestamp_valid");
                }
                resData = EventResponse.success();

                // Removed so that the timestamp is not itself encrypted and returned; this also
                // changes the caller's params object.
                paramJson.remove("timestamp");

                // 加密并返回结果
                for (String key : paramJson.keySet()) {
                    final String value = paramJson.getString(key);
                    // Empty or null values are passed back unchanged: for {timestamp:t, a:"",
                    // b:"x"} the data becomes a="" and b=encrypt("x", t).
                    if (StringUtils.isEmpty(value)) {
                        resData.putData(key, value);
                    } else {
                        try {
                            // Read for each value but used only while no shared Encryptor exists,
                            // so a later change of this setting does not reach an existing
                            // Encryptor.
                            String publicKey = ViewPlus.getConfiguration(ConfigKeys.PASSWORD_MODULUS);
                            if (Encryptor.instance == null) {
                                Encryptor.instance = new Encryptor(publicKey, new EncryptionPadding());
                            }
                            String encrypt = Encryptor.instance.encrypt(value, timestamp);
                            resData.putData(key, encrypt);
                        } catch (EncryptionException e) {
                            // One failing value aborts the whole action, and results already added
                            // are dropped along with resData.
                            throw new JSBridgeException(String.format("调用参数加密时加密出错[%s]", e.getMessage()),
                                    "encrypt_with_plaintext_encrypt_err");
                        }
                    }
                }
                break;
        }

        return resData;
    }

    @Override
    public String[] getSupportActions() {
        return new String[]{"encryptWithPlainText"};
    }
}
