/*
 * Draws the keys of a KeyboardLayout, each with a scaled background drawable, an output-text label
 * and an optional label icon, and sizes itself to the layout. Repaints are tracked two ways: dirty
 * asks for a full repaint, while dirtyKeys collects single keys that invalidateKey queues from any
 * thread. On a hardware canvas onDraw paints straight to the screen. On a software canvas it
 * paints into an offscreen ARGB_8888 bitmap held in buffer and then copies that bitmap, replacing
 * it on resize and recycling it on detach. showPopup and hidePopup flip popupVisible, which
 * changes the text keys report, and force a full refresh.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.lorvatix.mobile.util.DisplayUtils;
import com.lorvatix.mobile.util.IconFactory;
import com.lorvatix.mobile.util.PaintUtils;
import com.lorvatix.mobile.util.ThreadUtils;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 键盘组件
 */
public class KeyboardView extends View {

    /**笔,用于绘画按键*/
    public final Paint keyPaint = new Paint();
    /**画笔*/
    public final Paint strokePaint = new Paint();
    /**
     * While null, drawKeys returns at once and onMeasure falls back to the default View
     * measurement.
     */
    public KeyboardLayout model;
    /**缓存*/
    public Bitmap buffer;
    /**画布*/
    public Canvas bufferCanvas = new Canvas();
    /**是否需要重画全部按键*/
    public boolean dirty = false;
    /**需要重画的按键，可在任意线程加入（见 invalidateKey）*/
    public Set<KeyButton> dirtyKeys = Collections.newSetFromMap(new ConcurrentHashMap<KeyButton, Boolean>());
    /**裁剪区域*/
    public Rect clipRect = new Rect();
    /**
     * Passed to each KeyButton when asking for its display label and output text, so it changes
     * which text every key draws.
     */
    public boolean popupVisible = false;
    /**
     * Passed to each KeyButton when picking its drawable, display label and text colour.
     */
    public boolean keyAnimation = false;

    public KeyboardView(Context context, AttributeSet attr) {

        super(context, attr);

        initPaints(context);
    }

    private void initPaints(Context context) {
        keyPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStrokeWidth(DisplayUtils.dpToPx(context, 0.5f));
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(0xFFD7DBDD);
    }

    /**
     * 在指定位置绘画按键图标
     */
    private void drawIcon(Canvas canvas, Drawable icon, int x, int y, int width, int height) {
        // Moves the origin so the icon is drawn from (0, 0) at the given size, then moves it back
        // so later drawing keeps the original origin.
        canvas.translate(x, y);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        canvas.translate(-x, -y);
    }

    private void drawKey(Canvas canvas, KeyButton key, Paint paint) {

        // Key coordinates are relative to the content area, so view padding is added; icon and
        // labels are then drawn relative to the key's inner top-left corner.
        float x = (key.getInnerLeft() + getPaddingLeft());
        float y = (key.getInnerTop() + getPaddingTop());
        canvas.translate(x, y);
        Drawable icon = key.getDrawable(keyAnimation);
        if (icon != null) {
            drawKeyIcon(canvas, key, icon);
        }
        drawKeyLabels(canvas, key, paint);
        canvas.translate(-x, -y);
    }

    /**
     * 按比例居中绘画按键背景图
     */
    private void drawKeyIcon(Canvas canvas, KeyButton key, Drawable icon) {
        // Scales the icon by the smaller of the two fit ratios to keep its aspect ratio, then
        // centres it. For a 100 by 50 key and a 40 by 40 icon, ratio = min(2.5, 1.25) = 1.25, so
        // the icon becomes 50 by 50 and is offset by (25, 0).
        int dw = (int) key.getInnerWidth();
        int dh = (int) key.getInnerHeight();
        int iw = icon.getIntrinsicWidth();
        int ih = icon.getIntrinsicHeight();
        int tx, ty;
        // An intrinsic size of -1 on both axes means the drawable has no natural size, so it fills
        // the whole key with no offset.
        if (iw == -1 && ih == -1) {
            tx = (dw - dw) / 2;
            ty = (dh - dh) / 2;
        } else {
            float ratio = Math.min(dw / (float) iw, dh / (float) ih);
            iw = (int) (ratio * iw);
            ih = (int) (ratio * ih);
            tx = (dw - iw) / 2;
            ty = (dh - ih) / 2;
            dw = iw;
            dh = ih;
        }
        // Bounds are reset only when the computed size differs from the current bounds.
        Rect bounds = icon.getBounds();
        if (bounds.right != dw || bounds.bottom != dh) {
            icon.setBounds(0, 0, dw, dh);
        }
        canvas.translate(tx, ty);
        icon.draw(canvas);
        canvas.translate(-tx, -ty);
    }

    /**
     * Multiplies the paint's existing alpha by a/255 using integer division; for a = 128 on an
     * opaque paint, 128 * 255 / 255 = 128.
     */
    public static final void applyAlpha(Paint p, int a) {
        int color = p.getColor();
        p.setARGB(a * p.getAlpha() / 255, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static boolean isHardwareCanvas(Canvas canvas) {
        return canvas.isHardwareAccelerated();
    }

    /**
     * A full pass runs when dirty is set, when no single keys are queued, or on any hardware
     * canvas; otherwise only queued keys are repainted. Both markers are cleared at the end of
     * either pass.
     */
    private void drawKeys(Canvas canvas) {
        if (model == null) return;
        boolean hardware = isHardwareCanvas(canvas);
        Drawable background = getBackground();
        boolean complete = dirty || dirtyKeys.isEmpty();
        if (complete || hardware) {
            // On a software buffer, old pixels are cleared to transparent and the background is
            // redrawn under the keys; on a hardware canvas, the normal View drawing has already
            // painted the background.
            if (!hardware && background != null) {
                canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                background.draw(canvas);
            }
            for (KeyButton key : model.getKeys()) {
                drawKey(canvas, key, keyPaint);
            }
        } else {
            for (KeyButton key : dirtyKeys) {
                // Keys the current model does not contain are skipped.
                if (!model.containsKey(key)) continue;
                if (background != null) {
                    int x = (int) (key.getInnerLeft() + getPaddingLeft());
                    int y = (int) (key.getInnerTop() + getPaddingTop());
                    // Clipping to the key's rectangle limits the clear and the background redraw
                    // to that key, so its neighbours stay intact in the buffer.
                    clipRect.set(x, y, (int) (x + key.getInnerWidth()), (int) (y + key.getInnerHeight()));
                    canvas.save();
                    canvas.clipRect(clipRect);
                    canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                    background.draw(canvas);
                    canvas.restore();
                }
                drawKey(canvas, key, keyPaint);
            }
        }
        dirtyKeys.clear();
        dirty = false;
    }

    private void drawKeyLabels(Canvas canvas, KeyButton key, Paint paint) {

        final float width = key.getInnerWidth();
        final float height = key.getInnerHeight();
        final float scale = 0.9f;
        final float cx = width * 0.5f;
        float cy = height * 0.5f;

        String text = key.getDisplayLabel(keyAnimation, popupVisible);

        String outputText = key.getOutputText(popupVisible);

        SIPKeyboardType type = model.getType();
        // Only QWERT_KEYBOARD lets the popup state change the drawn text; every other type draws
        // the text its key reports with the popup hidden.
        String outputTextWithoutPopup = type != SIPKeyboardType.QWERT_KEYBOARD ? key.getOutputText(false) : outputText;
        if (outputTextWithoutPopup != null) {
            paint.setTypeface(key.getTypeface());
            paint.setTextSize(key.getTextSizePx(getContext()));
            // Moving the baseline down by half the text height puts the centred text roughly in
            // the vertical middle of the key.
            cy += PaintUtils.getTextHeight(paint) / 2f;
            paint.setTextAlign(Paint.Align.CENTER);
            // Shrinks the text to fit 90 percent of the key width; for a 100 px key and a 120 px
            // wide string, fit = min(1, 90 / 120) = 0.75.
            float fit = Math.min(1, width * scale / PaintUtils.getTextWidth(outputTextWithoutPopup, paint));
            paint.setTextSize(paint.getTextSize() * fit);
            paint.setColor(key.getTextColor(keyAnimation));
            paint.clearShadowLayer();
            applyAlpha(paint, key.getAlpha());
            canvas.drawText(outputTextWithoutPopup, 0, outputTextWithoutPopup.length(), cx, cy, paint);
            paint.clearShadowLayer();
            paint.setTextScaleX(1);
        }

        // The display label is not drawn as text but handed to IconFactory, which builds a
        // drawable of the chosen size; by default that is a square half the key height on each
        // side.
        if (text != null) {
            int dw = (int) (height * 0.5f);
            int dh = dw;
            // Measured on "8" with the paint as the text step above left it, so this ratio can
            // depend on the size that step set for this key.
            float fit = Math.min(1, width * scale / PaintUtils.getTextWidth("8", paint));
            switch (key.getCode()) {
                // Code 32 gets an icon 0.6 of the key height tall and six times as wide as it is
                // tall.
                case 32:
                    dh = (int) (0.6f * height);
                    dw = 6 * dh;
                    break;
                case -1:
                    dh = (int) (fit * DisplayUtils.scaledSize(getContext(), 26));
                    dw = dh;
                    break;
                case -3:
                    // On symbol and QWERT keyboards the code -3 icon is shrunk by a further 20
                    // percent.
                    fit *= (type == SIPKeyboardType.SYMBOL_KEYBOARD || type == SIPKeyboardType
                            .QWERT_KEYBOARD) ? 0.8f : 1f;// 符号键盘或字母键盘
                    dw = (int) (fit * DisplayUtils.scaledSize(getContext(), 32));
                    dh = (int) (fit * DisplayUtils.scaledSize(getContext(), 22));
                    break;
            }
            Drawable icon = IconFactory.create(text, dw, dh);
            int x = (int) (width * 0.5f - dw / 2);
            int y = (int) (height * 0.5f - dh / 2);
            drawIcon(canvas, icon, x, y, dw, dh);
        }
    }

    /**
     * Returns false while the view has no size, leaving any old buffer untouched; otherwise makes
     * sure buffer matches the current width and height, creating a new one after a resize.
     */
    private boolean ensureBuffer() {
        int height = getHeight();
        int width = getWidth();
        if (height == 0 || width == 0) return false;
        if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {
            releaseBuffer();
            buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        return true;
    }

    /**
     * The canvas is detached before the bitmap is recycled, so it does not keep pointing at a
     * recycled bitmap; on SDK levels below 14 the setBitmap(null) step is skipped.
     */
    private void releaseBuffer() {
        if (Build.VERSION.SDK_INT >= 14) {
            bufferCanvas.setBitmap(null);
        }
        bufferCanvas.setMatrix(null);
        if (buffer != null) {
            buffer.recycle();
            buffer = null;
        }
    }

    /**
     * 刷新键盘
     */
    public void refresh() {
        // Pending single keys are dropped because the full repaint covers them. invalidate is used
        // on the main thread and postInvalidate elsewhere, since invalidate must be called on the
        // UI thread.
        dirtyKeys.clear();
        dirty = true;
        if (ThreadUtils.isMainThread()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    public void invalidateKey(KeyButton key) {
        // While a full repaint is pending, keys are not queued because that pass draws every key;
        // otherwise only the key's own rectangle is invalidated.
        if (dirty || key == null) return;
        dirtyKeys.add(key);
        int x = (int) (key.getInnerLeft() + getPaddingLeft());
        int y = (int) (key.getInnerTop() + getPaddingTop());
        if (ThreadUtils.isMainThread()) {
            invalidate(x, y, (int) (x + key.getInnerWidth()), (int) (y + key.getInnerHeight()));
        } else {
            postInvalidate(x, y, (int) (x + key.getInnerWidth()), (int) (y + key.getInnerHeight()));
        }
    }

    public void setModel(KeyboardLayout model) {
        this.model = model;
        // requestLayout is needed because onMeasure takes its size from the model.
        refresh();
        requestLayout();
    }

    public void setKeyAnimation(boolean keyAnimation) {
        this.keyAnimation = keyAnimation;
    }

    public void showPopup() {
        // Calls that would not change the state return early and cause no redraw.
        if (popupVisible) return;
        popupVisible = true;
        refresh();
    }

    public void hidePopup() {
        if (!popupVisible) return;
        popupVisible = false;
        refresh();
    }

    public void dismissPopup() {
        hidePopup();
    }

    public boolean isPopupVisible() {
        return popupVisible;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseBuffer();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (isHardwareCanvas(canvas)) {
            drawKeys(canvas);
        } else {
            // A buffered frame is reused unchanged unless something was invalidated or no buffer
            // exists yet.
            boolean invalidated = dirty || !dirtyKeys.isEmpty();
            if (invalidated || buffer == null) {
                if (ensureBuffer()) {
                    // Once the buffer exists at the current size, dirty is forced true, so
                    // drawKeys repaints every key into it.
                    dirty = true;
                    bufferCanvas.setBitmap(buffer);
                }
                drawKeys(bufferCanvas);
            }
            canvas.drawBitmap(buffer, 0, 0, null);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a model, the normal View measurement applies; with one, the measure specs are
        // ignored and the layout's own width and height are used.
        if (model == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(model.getWidth(), model.getHeight());
    }
}
