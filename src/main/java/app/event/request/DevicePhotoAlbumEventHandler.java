/*
 * Handles openPhotoAlbum. It reads count, hands the H5 listener name to the PhotoListener, and
 * posts the opening of PictureSelector's image gallery to HANDLER. The gallery opens on the
 * delegate's activity for request code 6, with compression on and single or multiple selection
 * chosen by count. The bridge call is answered with success straight away.
 */
package app.event.request;

import android.app.Activity;

import app.event.EventResponse;

import cn.jalsavo.vplus.core.app.ViewPlus;
import cn.jalsavo.vplus.core.util.ui.ViewUtil;
import cn.jalsavo.vplus.core.webview.event.BaseEvent;
import cn.jalsavo.vplus.core.webview.event.model.EventParams;
import cn.jalsavo.vplus.core.webview.event.model.EventResData;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.exception.JSBridgeException;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.app.PictureAppMaster;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;

/**
 * 相册事件（DevicePhotoAlbumEvent）。
 * openPhotoAlbum: the activity records the H5 listener, then the gallery opens for request 6 to
 * pick up to params "count" images (default 1); the activity's result sends the compressed
 * images' paths phoneImg0.. to the listener (listener "showZipSize": they are zipped instead).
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
        EventResData eventResData = null;
        switch (params.getAction()) {
            case "openPhotoAlbum":
                eventResData = openPhotoAlbum(params);
                break;
        }
        return eventResData;
    }

    public final EventResData openPhotoAlbum(EventParams params) {
        // count is at least 1: missing params or a missing count give 1, and 0 or negatives are
        // raised to 1; e.g. count 3 allows three images in multiple mode, and count 1 uses single
        // mode.
        final int count = Math.max(1, params.getParams() == null || params.getParams().getInteger("count") == null
                ? 1 : params.getParams().getInteger("count"));
        // Recorded synchronously, before the post, so the listener is stored before the gallery
        // can even open.
        this.listener.onPhotoSelected(params.getListener());
        final Activity activity = getDelegate().getActivity();
        // The gallery starts in a later HANDLER message, so the activity is checked there, since
        // it may have finished in between.
        HANDLER.post(() -> {
            if (!ViewUtil.activityIsLiving(activity)) {
                return;
            }
            // Same flag as the contacts handler sets, right before another activity is started.
            ViewPlus.getConfigurator().withStartOtherActivity(true);
            PictureSelector.create(activity)
                    .openGallery(PictureMimeType.ofImage())
                    .imageEngine(PictureAppMaster.getInstance().getPictureSelectorEngine().createEngine())
                    .selectionMode(count > 1 ? PictureConfig.MULTIPLE : PictureConfig.SINGLE)
                    .maxSelectNum(count)
                    // 压缩后的图片在应用自己的目录中，Android 10 起也能按文件读取
                    .isCompress(true)
                    .forResult(6);
        });
        // Success means only that the request was queued; the selection itself is never seen here.
        return EventResponse.success();
    }

    @Override
    public String[] getSupportActions() {
        return new String[]{"openPhotoAlbum"};
    }
}
