/*
 * Handles image choices from the WebView long-press menu. Viewing and saving both download the
 * image as a file through Glide and hand it to a target, ViewImageTarget or SaveToAlbumTarget.
 * Each load is bound to the host activity of the given MainWebDelegate. Sharing does nothing.
 */
package app.webview.delegate;

import app.webview.delegate.target.SaveToAlbumTarget;
import app.webview.delegate.target.ViewImageTarget;

import androidx.fragment.app.FragmentActivity;

import cn.jalsavo.vplus.core.webview.WebViewLongClickHandlerDelegate;

import com.bumptech.glide.Glide;

public class ImageLongClickHandler implements WebViewLongClickHandlerDelegate.OnChooseImageListener {

    public final MainWebDelegate delegate;

    public ImageLongClickHandler(MainWebDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onViewImage(String imgUrl) {
        // Glide is bound to the host activity, so the download follows that activity's lifecycle.
        final FragmentActivity activity = MainWebDelegate.getHostActivity(this.delegate);
        Glide.with(activity)
                .asFile()
                .load(imgUrl)
                .into(new ViewImageTarget(activity));
    }

    @Override
    public void onShareImage(String imgDownloadPath) {

    }

    @Override
    public void onSaveToAlbum(String imgDownloadPath) {
        final FragmentActivity activity = MainWebDelegate.getHostActivityForSave(this.delegate);
        Glide.with(activity)
                .asFile()
                .load(imgDownloadPath)
                .into(new SaveToAlbumTarget(activity));
    }
}
