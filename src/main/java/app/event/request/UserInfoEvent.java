/*
 * Answers user information requests from the page. getUserInfo parses the stored user string from
 * UserInfo as JSON and returns it under userInfo, jsUpdateLoginStatus only replies with success,
 * and any other action gets null.
 */
package app.event.request;

import cn.jalsavo.vplus.core.webview.event.BaseEvent;
import cn.jalsavo.vplus.core.webview.event.model.EventParams;
import cn.jalsavo.vplus.core.webview.event.model.EventResData;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.exception.JSBridgeException;

import app.event.EventResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melvitix.ynrcc.openapi.data.UserInfo;

/**
 * 处理用户信息事件
 */
@SuppressWarnings("all")
public class UserInfoEvent extends BaseEvent {
    public interface Host {
    }

    /**
     * The host argument is not kept.
     */
    public UserInfoEvent(Host host) {
    }

    @Override
    public EventResData doAction(EventParams params) throws JSBridgeException {
        String action = params.getAction();
        JSONObject paramObj = params.getParams();
        String listener = params.getListener();
        EventResData res = null;

        switch (action) {
            case "getUserInfo":
                // The stored text is parsed into a JSONObject, so it has to hold a JSON object for
                // the call to succeed.
                JSONObject user = JSON.parseObject(UserInfo.getInstance().getUser());
                res = EventResponse.success().putData("userInfo", user);
                break;
            case "jsUpdateLoginStatus":
                res = EventResponse.success();
                break;
        }
        return res;
    }

    @Override
    public String[] getSupportActions() {
        return new String[]{"getUserInfo", "jsUpdateUserInfo", "jsUpdateLoginStatus", "userStateChange", "saveTimeCheckFlagForLogin"};
    }
}
