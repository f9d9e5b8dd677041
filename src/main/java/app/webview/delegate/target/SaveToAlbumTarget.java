/*
 * Takes an image file that Glide has downloaded and works out its real type from the file's header
 * to build a name. It then asks for storage permission and copies the file into the album through
 * PhotoAlbumUtils.saveToAlbum, reporting each outcome in a toast.
 */
package app.webview.delegate.target;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.webview.delegate.PhotoAlbumUtils;

import cn.jalsavo.vplus.core.util.log.LoggerProxy;

import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;

/**
 * Puts the image Glide downloaded to a file into the device's album, named by the time and the
 * image's own type.
 */
public class SaveToAlbumTarget extends CustomTarget<File> {

    public final FragmentActivity activity;

    public SaveToAlbumTarget(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header and allocates no bitmap, but it still fills
        // outMimeType, for example image/png, which MimeTypeMap turns into png.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(resource.getPath(), bounds);
        String extension = bounds.outMimeType == null ? null
                : MimeTypeMap.getSingleton().getExtensionFromMimeType(bounds.outMimeType);
        // A header that can't be read or a type without a known extension falls back to jpg, for
        // example IMG_123.jpg.
        final String name = "IMG_" + System.currentTimeMillis() + "." + (extension == null ? "jpg" : extension);
        // The callback may run later, after the user answers the permission dialog; the file and
        // name captured here are used then.
        PhotoAlbumUtils.requestStoragePermission(activity, granted -> {
            if (!granted) {
                ToastUtils.showShort("未授予读写手机存储权限，无法保存图片");
                return;
            }
            try {
                // The returned uri isn't needed; success is reported only by the toast.
                PhotoAlbumUtils.saveToAlbum(activity, resource, name);
                ToastUtils.showShort("图片已保存到相册");
            } catch (Exception e) {
                LoggerProxy.e(e, "保存图片出错！");
                ToastUtils.showShort("图片保存失败");
            }
        });
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        ToastUtils.showShort("图片下载失败");
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        // Glide's file is copied into the album when ready, so nothing of it is held here.
    }
}
