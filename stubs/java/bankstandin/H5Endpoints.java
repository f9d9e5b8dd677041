/*
 * Bank server stand-in (see BankServer): the endpoints the H5 pages call through the container's
 * AjaxEvent (sendOriginalRequest). A replacement written for this project's runs and tests.
 */
package bankstandin;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

final class H5Endpoints {

    private H5Endpoints() {
    }

    static void register(Map<String, BankServer.Endpoint> map) {
        map.put("pynrcb.QueryMyAccount.do", H5Endpoints::queryMyAccount);
    }

    /**
     * The account of the session's logged-in user (card and phone masked); "role.invalid_user"
     * when the session has none, the answer the container turns into its login-expired dialog.
     */
    static JSONObject queryMyAccount(BankCall call) throws BankError {
        JSONObject user = call.session.user;
        if (user == null) {
            throw new BankError("role.invalid_user", "用户未登录或登录已失效");
        }
        return BankCall.ok()
                .fluentPut("name", user.getString("name"))
                .fluentPut("acNo", mask(user.getString("acNo"), 6, 4))
                .fluentPut("phone", mask(user.getString("phone"), 3, 4));
    }

    private static String mask(String value, int head, int tail) {
        if (value == null || value.length() <= head + tail) {
            return value;
        }
        StringBuilder masked = new StringBuilder(value.substring(0, head));
        for (int i = head; i < value.length() - tail; i++) {
            masked.append('*');
        }
        return masked.append(value.substring(value.length() - tail)).toString();
    }
}
