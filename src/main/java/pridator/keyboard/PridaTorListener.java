/*
 * Connects the plain secure keyboard text field to a StringPairCallback, using the keys tapok,
 * tapcharacter and tapdelete with a null second value. It sets FLAG_SECURE on the root activity's
 * window when the keyboard shows and clears it when the keyboard hides. Its settings fields match
 * the grid version but allow up to 20 characters by default, and a single shared instance sits in
 * SingletonHolder.
 */
package pridator.keyboard;

import app.callback.StringPairCallback;

import android.app.Activity;
import android.view.WindowManager;
import android.webkit.WebView;

import cn.jalsavo.vplus.core.app.ViewPlus;
import cn.jalsavo.vplus.core.util.log.LoggerProxy;

import com.lorvatix.mobile.pridator.PridaTorText;
import com.lorvatix.mobile.pridator.PridaTorTextDelegator;

/**
 * Sends the same events as GridPridaTorListener, but works them out from text length changes.
 */
public class PridaTorListener implements PridaTorTextDelegator {

    // 控制输入框禁用
    public boolean enabled = true;

    /**
     * 控制输入文字显示密码
     * <pre>
     *     true表示加密显示
     * </pre>
     */
    public boolean secure = false;


    /** 设置最大长度, 默认为: 20 */
    public int maxLength = 20;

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

    /**
     * Shared instance created on first access; whoever sets listener last gets the events of every
     * field using it.
     */
    public static class SingletonHolder {
        public static final PridaTorListener INSTANCE = new PridaTorListener();
    }

    /**
     * When this is null, only the length change is logged and no event is sent.
     */
    public StringPairCallback listener;

    @Override
    public void afterClickDown(PridaTorText v) {
        if (null != listener) {
            listener.accept("tapok", null);
        }
    }

    @Override
    public void afterKeyboardHidden(PridaTorText v, int keyboardHeight) {
        // FLAG_SECURE 标志告知窗口管理器渲染时需要把该Window的内容视为安全的
        Activity topAct = ViewPlus.getRootActivity();
        if (topAct != null) {
            // 当软键盘收起来的时候，希望这个界面可以允许截屏等操作了
            topAct.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void beforeKeyboardShow(PridaTorText v, int keyboardHeight) {
        // FLAG_SECURE 标志告知窗口管理器渲染时需要把该Window的内容视为安全的
        Activity topAct = ViewPlus.getRootActivity();
        // If no root activity exists, the window flag is left unchanged.
        if (topAct != null) {
            // 软键盘显示时禁止截屏
            topAct.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Only the direction of the length change matters: going from 2 to 5 characters, as in a
     * paste, sends one tapcharacter, 4 to 3 sends one tapdelete, and equal lengths send nothing.
     */
    @Override
    public void onTextChangeListener(int before, int after) {
        // Logs every change, including ones that send no event.
        LoggerProxy.i("before: %d, after: %d ", before, after);
        if (before < after) {   //填入字符
            if (null != listener) {
                LoggerProxy.i("tapcharacter");
                listener.accept("tapcharacter", null);
            }
        } else if (before > after) {   // 删除字符
            if (null != listener) {
                LoggerProxy.i("tapdelete");
                listener.accept("tapdelete", null);
            }
        }
    }



}
