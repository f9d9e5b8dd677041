/*
 * Bridges the grid secure keyboard to a StringPairCallback. A confirm tap becomes tapok, a delete
 * becomes tapdelete and any other text change becomes tapcharacter, each sent with a null second
 * value. While the keyboard is showing, FLAG_SECURE is set on the root activity's window, which
 * blocks screenshots and screen recording, and it is cleared on hide. The public fields hold
 * keyboard settings with their defaults, and one shared instance is kept in SingletonHolder.
 */
package pridator.keyboard;

import app.callback.StringPairCallback;

import android.app.Activity;
import android.graphics.Color;
import android.view.WindowManager;
import android.webkit.WebView;

import cn.jalsavo.vplus.core.app.ViewPlus;

import com.lorvatix.mobile.pridator.grid.GridPridaTorStateType;
import com.lorvatix.mobile.pridator.grid.GridPridaTorText;
import com.lorvatix.mobile.pridator.grid.GridPridaTorTextDelegator;

public class GridPridaTorListener implements GridPridaTorTextDelegator {

    // 控制输入框禁用
    public boolean enabled = true;

    /**
     * 控制输入文字显示密码
     * <pre>
     *     true表示加密显示
     * </pre>
     */
    public boolean secure = false;


    /** 设置最大长度, 默认为: 6 */
    public int maxLength = 6;

    /** 设置键盘字符输入的类型 */
    public Integer inputType = null;

    /** 指定要设置软键盘的webview, 默认为: null */
    public WebView webView = null;

    /** 设置是否开启按键声音, 默认为: true */
    public boolean clickSound = true;

    /** 设置是否开启按键震动, 默认为: true */
    public boolean vibrate = true;

    /** 设置是否显示密码, 默认为: false*/
    public boolean showPassword = false;

    /** 设置两个输入框大于一个的时候, 是否自动隐藏密码, 默认为: true */
    public boolean autoHide = true;

    /** 设置盘片输入起始位置 */
    public int startPosition = 0;

    /** 设置镶嵌密码盘片长度, 默认为: 2 */
    public int minLength = 2;

    /** 盘片上下左右的padding值 */
    public int padding = 7;

    /** 盘片字体的大小 */
    public int textSize = 6;

    /** 盘片的背景色 */
    public int backgroundColor = Color.parseColor("#FFE1E1E1");   //默认盘片背景颜色

    /** 盘片的字体颜色 */
    public int textColor = Color.BLACK;

    /**
     * The nested holder creates the instance on first use of INSTANCE; because the instance is
     * shared, so is the listener field, and the last one set receives all events.
     */
    public static class SingletonHolder {
        public static final GridPridaTorListener INSTANCE = new GridPridaTorListener();
    }

    /**
     * When null, taps and text changes are dropped silently.
     */
    public StringPairCallback listener;

    @Override
    public void afterClickDown(GridPridaTorText v) {
        if (null != listener) {
            listener.accept("tapok", null);
        }
    }

    @Override
    public void afterKeyboardHidden(GridPridaTorText v, int keyboardHeight) {
        // FLAG_SECURE 标志告知窗口管理器渲染时需要把该Window的内容视为安全的
        Activity topAct = ViewPlus.getRootActivity();
        // With no root activity the flag is left as it is.
        if (topAct != null) {
            // 当软键盘收起来的时候，希望这个界面可以允许截屏等操作了
            topAct.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void beforeKeyboardShow(GridPridaTorText v, int keyboardHeight) {
        // FLAG_SECURE 标志告知窗口管理器渲染时需要把该Window的内容视为安全的
        Activity topAct = ViewPlus.getRootActivity();
        if (topAct != null) {
            // 软键盘显示时禁止截屏
            topAct.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void onTextSizeChange(GridPridaTorStateType type) {
        // Every state other than DELETE counts as character input.
        if (type == GridPridaTorStateType.DELETE) {   // 删除字符
            if (null != listener) {
                listener.accept("tapdelete", null);
            }
        } else {   //填入字符
            if (null != listener) {
                listener.accept("tapcharacter", null);
            }
        }
    }

    /**
     * Input completion produces no event for the listener.
     */
    @Override
    public void onInputComplete(GridPridaTorText v) {
    }

}
