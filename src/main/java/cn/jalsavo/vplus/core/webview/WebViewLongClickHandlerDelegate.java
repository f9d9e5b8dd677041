/*
 * Turns a long press on an image in a WebView into a two-item dialog and passes the image URL to
 * the listener for the chosen item. The WebView's hit-test result decides whether the press landed
 * on an image. Any other press returns false, so the WebView keeps its own handling.
 */
package cn.jalsavo.vplus.core.webview;

import android.view.View;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogListExtKt;

import java.util.Arrays;

import kotlin.Unit;

/**
 * 长按页面中的图片时弹出菜单（查看图片、保存到相册），所选项交给 {@link OnChooseImageListener}；
 * 长按其他内容时不处理，交还WebView
 */
public class WebViewLongClickHandlerDelegate implements View.OnLongClickListener {

    public interface OnChooseImageListener {
        /**
         * @param imgUrl 图片地址
         */
        void onViewImage(String imgUrl);

        void onShareImage(String imgDownloadPath);

        void onSaveToAlbum(String imgDownloadPath);
    }

    private final OnChooseImageListener mListener;

    public WebViewLongClickHandlerDelegate(OnChooseImageListener listener) {
        this.mListener = listener;
    }

    @Override
    public boolean onLongClick(View v) {
        if (mListener == null || !(v instanceof WebView)) {
            return false;
        }
        // A null result or a non-image type means the press was not on an image.
        final WebView.HitTestResult result = ((WebView) v).getHitTestResult();
        if (result == null) {
            return false;
        }
        final int type = result.getType();
        if (type != WebView.HitTestResult.IMAGE_TYPE && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            return false;
        }
        // For both image hit types, the extra is taken as the image URL. It is handed to the
        // listener unchanged for either menu item.
        final String imgUrl = result.getExtra();
        final MaterialDialog dialog = new MaterialDialog(v.getContext(), MaterialDialog.getDEFAULT_BEHAVIOR());
        DialogListExtKt.listItems(dialog, null, Arrays.asList("查看图片", "保存到相册"), null, false,
                (d, index, text) -> {
                    // The index follows the item list: 0 views the image, and any other index,
                    // here 1, saves it.
                    if (index == 0) {
                        mListener.onViewImage(imgUrl);
                    } else {
                        mListener.onSaveToAlbum(imgUrl);
                    }
                    return Unit.INSTANCE;
                });
        dialog.show();
        // Returning true consumes the long press.
        return true;
    }
}
