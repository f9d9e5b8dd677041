/*
 * Answers the bridge action getMobileDevice with a success response. Its data is a copy of the
 * shared client headers plus fixed IsIphone3 and IsPortal flags and a manufacturer/model string.
 * InstanceHolder holds one shared instance, built when the holder class is first used.
 */
package app.event.device;

import app.event.EventResponse;
import app.request.RequestConfig;

import cn.jalsavo.vplus.core.webview.event.BaseEvent;
import cn.jalsavo.vplus.core.webview.event.model.EventParams;
import cn.jalsavo.vplus.core.webview.event.model.EventResData;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.exception.JSBridgeException;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

public class GetMobileDeviceEvent extends BaseEvent {

    public static class InstanceHolder {
        public static final GetMobileDeviceEvent instance = new GetMobileDeviceEvent();
    }

    @Override
    public EventResData doAction(EventParams eventParams) throws JSBridgeException {
        EventResData resData = null;

        String action = eventParams.getAction();
        JSONObject params = eventParams.getParams();
        String listener = eventParams.getListener();
        switch (action) {
            case "getMobileDevice":
                Map<String, String> map = new HashMap<>();
                // The first call to initClientHeaders fills the shared map and starts a permission
                // request; copying into a new map keeps the extra keys added below out of that
                // shared map.
                map.putAll(RequestConfig.initClientHeaders(getDelegate().getActivity()));
                map.put("IsIphone3", "3");
                map.put("IsPortal", "0");

                map.put("BSMobileManufactrueInfo", DeviceUtils.getManufacturer() + "/" + DeviceUtils.getModel());
                resData = EventResponse.success().putData(map);
                break;
        }
        // Null is returned for every action other than getMobileDevice.
        return resData;
    }

    @Override
    public String[] getSupportActions() {
        return new String[]{
                "getMobileDevice",
                "saveWechatImage"};
    }
}
