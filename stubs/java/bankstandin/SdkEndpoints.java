/*
 * Part of the bank server stand-in (see BankServer): the endpoints of the SDK's config and
 * access2Service calls: server time, tokens, merchant authority and the user's authorised login.
 */
package bankstandin;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

final class SdkEndpoints {

    private SdkEndpoints() {
    }

    static void register(Map<String, BankServer.Endpoint> map) {
        map.put("Timestamp.do", SdkEndpoints::timestamp);
        map.put("GenToken.do", SdkEndpoints::genToken);
        map.put("pynrcb.AuthorityWithOB.do", SdkEndpoints::authority);
        map.put("pynrcb.AuthorizeLoginWithOB.do", SdkEndpoints::authorizeLogin);
    }

    static JSONObject timestamp(BankCall call) {
        return BankCall.ok().fluentPut("Timestamp", System.currentTimeMillis());
    }

    static JSONObject genToken(BankCall call) {
        return BankCall.ok().fluentPut("_tokenName", call.newToken());
    }

    /** The merchant named by its config data: its name and abilities; kept in the session. */
    static JSONObject authority(BankCall call) throws BankError {
        call.consumeToken();
        checkAccessType(call);
        JSONObject merchant = call.server.merchantByData(call.require("data"));
        if (merchant == null) {
            throw new BankError("pynrcb.merchant.invalid", "商户接入信息无效，请联系银行开通服务");
        }
        call.session.merchant = merchant;
        return BankCall.ok()
                .fluentPut("mchName", merchant.getString("name"))
                .fluentPut("abilities", merchant.getJSONObject("abilities"));
    }

    /**
     * The user named by the access data, for a session whose merchant is configured: the user's
     * details (no password) as JSON, DESede/ECB/PKCS5 encrypted with the data file's userKey and
     * Base64 encoded, in "user".
     */
    static JSONObject authorizeLogin(BankCall call) throws Exception {
        call.consumeToken();
        checkAccessType(call);
        if (call.session.merchant == null) {
            throw new BankError("validation.merchant.unconfigured", "接入配置已失效，请重新初始化后再试");
        }
        JSONObject user = call.server.user("accessData", call.require("data"));
        if (user == null) {
            throw new BankError("pynrcb.user.unauthorized", "未查询到授权用户信息");
        }
        call.session.user = user;
        JSONObject shown = new JSONObject(true);
        for (String key : new String[]{"idNo", "idType", "name", "acNo", "phone", "cifNo"}) {
            shown.put(key, user.get(key));
        }
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(
                new DESedeKeySpec(call.server.data().getString("userKey").getBytes(StandardCharsets.UTF_8))));
        byte[] encrypted = cipher.doFinal(shown.toJSONString().getBytes(StandardCharsets.UTF_8));
        return BankCall.ok().fluentPut("user", Base64.getEncoder().encodeToString(encrypted));
    }

    private static void checkAccessType(BankCall call) throws BankError {
        if (!"1".equals(call.param("type"))) {
            throw new BankError("pynrcb.type.invalid", "不支持的接入类型");
        }
    }
}
