/*
 * Base for clickable text spans that draw in a chosen colour without an underline; subclasses
 * supply onClick.
 */
package ui.span;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/** 不带下划线、可指定文字颜色的可点击文本样式 */
public abstract class NoUnderlineSpan extends ClickableSpan {

    /** 文本链接的颜色 */
    public int color;

    public NoUnderlineSpan(int color) {
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        // 是否下划线
        ds.setUnderlineText(false);
    }

}
