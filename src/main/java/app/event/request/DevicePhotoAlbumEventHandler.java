package app.event.request;

import cn.jalsavo.vplus.core.webview.event.BaseEvent;
import cn.jalsavo.vplus.core.webview.event.model.EventParams;
import cn.jalsavo.vplus.core.webview.event.model.EventResData;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.exception.JSBridgeException;

/**
 * 相册事件（DevicePhotoAlbumEvent）。
 * Declared by the web-container issue with its listener type; its actions come with the device
 * features issue, until then it supports none and a call gets the unsupported-action answer.
 */
public class DevicePhotoAlbumEventHandler extends BaseEvent {

    /**
     * 记录接收所选图片的H5监听函数名
     */
    public interface PhotoListener {
        void onPhotoSelected(String callback);
    }

    public final PhotoListener listener;

    public DevicePhotoAlbumEventHandler(PhotoListener listener) {
        this.listener = listener;
    }

    @Override
    public EventResData doAction(EventParams params) throws JSBridgeException {
        return null;
    }

    @Override
    public String[] getSupportActions() {
        return new String[0];
    }
}
