/*
 * Takes an image file that Glide has downloaded, decodes it into a bitmap and shows it in a
 * full-screen black dialog over the current activity. A tap on the image closes the dialog, and
 * each load failure is reported with a toast.
 */
package app.webview.delegate.target;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;

/**
 * Shows the image Glide downloaded to a file full screen over the page; a tap closes it.
 */
public class ViewImageTarget extends CustomTarget<File> {

    public final FragmentActivity activity;

    public ViewImageTarget(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
        // The download can finish after the activity has begun finishing; a dialog shown on a
        // finishing activity can't attach to its window, so nothing is shown.
        if (activity.isFinishing()) {
            return;
        }
        // The file is decoded at full size with no sampling; null means it is not an image
        // BitmapFactory can read.
        Bitmap bitmap = BitmapFactory.decodeFile(resource.getPath());
        if (bitmap == null) {
            ToastUtils.showShort("图片无法显示");
            return;
        }
        // The full-screen, title-less black theme lets the ImageView cover the whole screen.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(activity);
        // FIT_CENTER scales the whole image to fit while keeping its aspect ratio, leaving black
        // bars on the shorter side.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setImageBitmap(bitmap);
        // A tap on the image is the only close action besides back.
        imageView.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The window background is black as well, so areas outside the image view don't show the
        // page.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        dialog.show();
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        ToastUtils.showShort("图片下载失败");
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        // The dialog holds its own bitmap decoded from the file, so nothing of Glide's is in use.
    }
}
