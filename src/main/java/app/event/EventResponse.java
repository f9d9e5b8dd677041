/*
 * Serializes an event result as one flat JSON object: data-map entries go in first, then
 * ReturnCode and ReturnMessage, which therefore overwrite data keys with the same names. The
 * static factories start a response with a fixed success code, or with a given code and message.
 */
package app.event;

import cn.jalsavo.vplus.core.webview.event.model.EventResData;

import com.alibaba.fastjson.JSONObject;

public class EventResponse extends EventResData {
    @Override
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        // 这里要放在前面，否则用户传递的dataMap中同名的code/msg会覆盖返回码
        if (getDataMap() != null && !getDataMap().isEmpty()) {
            jsonObject.putAll(getDataMap());
        }
        jsonObject.put("ReturnCode", getCode());
        jsonObject.put("ReturnMessage", getMsg());
        return jsonObject.toJSONString();
    }

    /**
     * 构造一个成功响应
     */
    public static EventResponse success() {
        return (EventResponse) new EventResponse().setCode("000000").setMsg("请求成功");
    }

    /**
     * 创建一个包含有code，msg，的响应值
     */
    public static EventResponse of(String code, String message) {
        return (EventResponse) new EventResponse().setCode(code).setMsg(message);
    }

}
