/*
 * Serves six H5 bridge actions that show, hide, clear, encrypt and compare secure password
 * keyboards, keeping each keyboard view in pridaTorTexts under a name chosen by the page or a
 * random UUID. doAction dispatches by action. The show paths check their inputs on the calling
 * thread, then post the view work to HANDLER, so they return before any keyboard exists. Results
 * such as key events, a cipher or a cancel reach the page later through safetyCallH5 on a
 * listener. The grid dialog path also keeps the current MaterialDialog in the dialog field, which
 * the close and key callbacks read when they fire. Lifecycle and touch callbacks hide every
 * registered keyboard and the dialog but leave the map entries, so later encrypt, clear or compare
 * calls can still use them.
 */
package app.event.request;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import cn.jalsavo.vplus.core.app.ConfigKeys;
import cn.jalsavo.vplus.core.app.ViewPlus;
import cn.jalsavo.vplus.core.util.log.LoggerProxy;
import cn.jalsavo.vplus.core.util.ui.KeyboardUtil;
import cn.jalsavo.vplus.core.util.ui.ViewUtil;
import cn.jalsavo.vplus.core.webview.event.BaseEvent;
import cn.jalsavo.vplus.core.webview.event.model.EventParams;
import cn.jalsavo.vplus.core.webview.event.model.EventResData;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.exception.JSBridgeException;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.lorvatix.mobile.log.CodeException;
import com.lorvatix.mobile.pridator.PridaTorText;
import com.lorvatix.mobile.pridator.grid.GridPridaTorText;
import com.lorvatix.mobile.sipkeyboard.DisorderType;
import com.lorvatix.mobile.sipkeyboard.SIPKeyboardType;
import com.melvitix.ynrcc.openapi.R;
import com.joanzapata.iconify.widget.IconTextView;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.callback.StringPairCallback;
import app.event.EventResponse;
import pridator.keyboard.GridPridaTorListener;
import pridator.keyboard.PridaTorListener;
import app.security.EncryptParams;
import app.security.PasswordEncryptor;

/**
 * 统一处理密码控件（键盘+密文获取）
 */
public class PasswordKeyboardEvent extends BaseEvent {

    /**
     * Grid password dialog most recently built by showPasswordDialog; hidePasswordKeyboard,
     * onCloseTap and onKeyTap dismiss whatever this field holds when they run, not a dialog
     * captured when a given keyboard was set up.
     */
    public MaterialDialog dialog;
    /**
     * 记录所有已加载的密码控件
     */
    public Map<String, PridaTorText> pridaTorTexts = new HashMap<>();

    @Override
    public String[] getSupportActions() {
        // Each name here has a case in doAction; putCharToEncryptor is handled by
        // clearPasswordKeyboard, which empties the named keyboard.
        return new String[]{"closeKeyboard", "showKeyboard", "encryptForName", "putCharToEncryptor", "popPasswordInputView", "comparePasswordWithNames"};
    }

    /**
     * Pause, destroy and any WebView touch all hide keyboards and the dialog without unregistering
     * them, so input typed before stays available to encryptForName and comparePassword.
     */
    @Override
    public void onWebDelegateDestroy() {
        super.onWebDelegateDestroy();
        hidePasswordKeyboard();
    }

    @Override
    public void onWebDelegatePause() {
        super.onWebDelegatePause();
        hidePasswordKeyboard();
    }

    @Override
    public void onWebViewTouchedListener(View touchedView) {
        // 当其他组件拥有焦点时，隐藏密码键盘
        hidePasswordKeyboard();
    }

    @Nullable
    @Override
    public EventResData doAction(EventParams eventParams) throws JSBridgeException {
        EventResData data = null;
        final String action = eventParams.getAction();
        final String listener = eventParams.getListener();
        final JSONObject params = eventParams.getParams();
        // An action outside the six leaves data null, and that null is what this method returns.
        switch (action) {
            case "popPasswordInputView":
                data = showGridPassword(params, listener);
                break;
            case "showKeyboard":
                data = showKeyboard(params, listener);
                break;
            case "closeKeyboard":
                data = closeKeyboard(params);
                break;
            case "encryptForName":
                data = encryptForName(params);
                break;
            case "putCharToEncryptor":
                data = clearPasswordKeyboard(params);
                break;
            case "comparePasswordWithNames":
                data = comparePassword(params);
                break;
        }
        return data;
    }

    public final EventResData showKeyboard(JSONObject params, String listener) throws JSBridgeException {
        // The hide is posted before createPasswordKeyboard posts the create, so on a queue that
        // runs posts in order the old keyboards close first and the new one is not hidden by it.
        hideAllKeyboardsAsync();
        // Without a name a random UUID is used, which the page learns only from keyboardName in
        // the response; needrandom must be exactly the string 1 to shuffle keys.
        final String name = parseStr(params, "name", UUID.randomUUID().toString());
        final boolean needRandom = parseStr(params, "needrandom", "0").equals("1");
        final String useLetter = parseStr(params, "useletter", "2");
        // getIntValue yields 0 for a missing key, and 0 is replaced below: an absent minLength
        // becomes 6 and an absent maxLength becomes 20, while a given 8 stays 8.
        final int minLength = params.getIntValue("minLength");
        final int maxLength = params.getIntValue("maxLength");

        // Every keyboard event for this keyboard is forwarded to the page's listener through
        // notifyEvent.
        StringPairCallback callback = (eventName, eventData) -> notifyEvent(listener, eventName, eventData);
        boolean isDigital;
        // useletter 1 or 3 selects the letter keyboard; anything else, including the default 2 or
        // an unknown value such as 5, selects digits.
        switch (useLetter) {
            case "1":
            case "3":
                isDigital = false;
                break;
            default:
                isDigital = true;
                break;
        }
        // 弹出对应控件的密码键盘
        createPasswordKeyboard(name, needRandom, isDigital, minLength == 0 ? 6 : minLength, maxLength == 0 ? 20 : maxLength, callback);
        // Returned before the posted creation runs; the page keeps this name for later close,
        // encrypt, clear or compare calls.
        return EventResponse.success().putData("keyboardName", name);
    }

    /**
     * 依次关闭所传name对应的密码键盘
     */
    private EventResData closeKeyboard(JSONObject params) {
        // Names are looked up as given, so an element that is not an equal String key finds
        // nothing and is skipped. Keyboards are hidden, not removed, so their input stays
        // available.
        final JSONArray names = params.getJSONArray("names");
        if (names != null && !names.isEmpty()) {
            for (Object n : names) {
                final PridaTorText s = pridaTorTexts.get(n);
                if (s != null) {
                    s.hideSecurityKeyBoard();
                }
            }
        }
        return EventResponse.success();
    }

    /**
     * Posted rather than run directly, so the hide runs on HANDLER ahead of any view work the
     * caller posts right after.
     */
    public final void hideAllKeyboardsAsync() {
        // 显示新的键盘前先隐藏已有的键盘
        HANDLER.post(this::hideAllKeyboards);
    }

    private void hideAllKeyboards() {
        // 隐藏密码键盘
        hidePasswordKeyboard();
        // 隐藏系统键盘
        final FragmentActivity activity = getDelegate().getActivity();
        // The system keyboard is hidden only while the activity is alive; a finished activity is
        // skipped.
        if (ViewUtil.activityIsLiving(activity)) {
            KeyboardUtil.hideSystemKeyboard(activity);
        }
    }

    /**
     * 创建一个密码控件弹出对应的键盘
     *
     * @param name       密码控件的标识名
     * @param needRandom 是否随机键盘
     * @param isDigital  true->数字键盘，false->字母键盘
     * @param minLength  密码最小长度
     * @param maxLength  密码最大长度
     * @param callback   密码键盘事件回调
     * @return 始终为null，控件在主线程中异步创建
     * @throws JSBridgeException 未获取到WebView时
     */
    @Nullable
    public final PridaTorText createPasswordKeyboard(String name, boolean needRandom, boolean isDigital, int minLength, int maxLength, StringPairCallback callback) throws JSBridgeException {
        // The WebView is checked on the calling thread, so a missing one fails the bridge call at
        // once; the view itself is built later in createPridaTorText.
        final WebView webView = getWebViewOrNull();
        if (webView == null) {
            throw new JSBridgeException("没有获取到webview对象，无法创建键盘", "keyboard_is_null");
        }
        HANDLER.post(() -> createPridaTorText(name, needRandom, isDigital, callback, webView, maxLength, minLength));
        return null;
    }

    /**
     * 隐藏已弹出的密码键盘
     */
    public void hidePasswordKeyboard() {
        // One try covers the loop and the dismiss, so an exception from one keyboard is logged and
        // also skips the remaining keyboards and the dialog. Map entries are not removed here.
        try {
            if (pridaTorTexts != null) {
                for (Map.Entry<String, PridaTorText> e : pridaTorTexts.entrySet()) {
                    e.getValue().hideSecurityKeyBoard();
                }
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            LoggerProxy.e(e, "hidePasswordKeyboard err");
        }
    }

    /**
     * 加载系统的密码输入窗口
     *
     * @param params   H5传递的参数
     * @param listener 接收结果的H5监听函数
     * @throws JSBridgeException 参数或主视图无效时
     */
    public final EventResData showGridPassword(JSONObject params, final String listener) throws JSBridgeException {
        hideAllKeyboardsAsync();

        // Activity and parameters are checked before posting, so an invalid call fails with a
        // JSBridgeException instead of quietly producing no dialog.
        final Activity activity = getDelegate().getActivity();
        if (activity == null || activity.isFinishing()) {
            throw new JSBridgeException("拉取密码输入错误[主视图控制器无效]", "show_grid_pwd_activity_is_valid");
        }

        final String serverRandom = params.getString("serverRandom");
        // timestamp is not validated and may be null; it is only copied into EncryptParams when
        // the cipher is built.
        final String timestamp = params.getString("timestamp");
        if (StringUtils.isEmpty(serverRandom)) {
            throw new JSBridgeException("获取密文传递的随机数参数不正确", "show_grid_pwd_params_serverRandom_valid");
        }
        if (StringUtils.isEmpty(listener)) {
            throw new JSBridgeException("获取密文传递的监听函数不正确", "show_grid_pwd_params_listener_valid");
        }
        // Success only means the dialog was scheduled; the cipher or a cancel arrives later on
        // listener.
        HANDLER.post(() -> showPasswordDialog(activity, params, listener, serverRandom, timestamp));
        return EventResponse.success();
    }

    private void showPasswordDialog(Activity activity, JSONObject params, String listener, String serverRandom, String timestamp) {
        // cancelable(false) means the dialog closes only through code: the close button, onKeyTap
        // or hidePasswordKeyboard.
        dialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR()).cancelable(false);
        DialogCustomViewExtKt.customView(dialog, R.layout.mbp_dialog_gridsipedittext_pwd_input, null, false, false, true, false);
        dialog.show();
        // A one-element array lets the key callback lambda change the count of typed characters;
        // it starts at 0 for each dialog.
        final int[] typedCount = {0};
        final View customView = DialogCustomViewExtKt.getCustomView(dialog);
        assert customView != null;
        CommonTitleBar titleBar = customView.findViewById(R.id.ynrcb_dialog_pwd_title_bar);
        String title = params.getString("title");
        // Without a non-empty title the layout's own title text stays.
        if (title != null && !TextUtils.isEmpty(title)) {
            titleBar.getCenterTextView().setText(title);
        }
        final IconTextView closeBtn = titleBar.getRightCustomView().findViewById(R.id.ynrcb_dialog_pwd_close_btn);
        String abstractText = params.getString("abstract");
        // The abstract line is shown only when text is given; otherwise it keeps the visibility
        // set in the layout.
        if (!TextUtils.isEmpty(abstractText)) {
            AutoCompleteTextView tvAbstract = customView.findViewById(R.id.ynrcb_dialog_pwd_tv_abstract);
            tvAbstract.setVisibility(View.VISIBLE);
            tvAbstract.setText(abstractText);
        }
        // A fresh name per dialog. It is registered in pridaTorTexts by setupGridKeyboard and
        // removed on cancel or completion.
        final String name = UUID.randomUUID().toString();
        // Closing sends a cancel result to listener and unregisters this dialog's name.
        closeBtn.setOnClickListener(v -> onCloseTap(name, listener, v));

        final boolean needRandom = parseStr(params, "needrandom", "0").equals("1");
        final String useLetter = parseStr(params, "useletter", "2");
        boolean isDigital;
        switch (useLetter) {
            case "1":
            case "3":
                isDigital = false;
                break;
            default:
                isDigital = true;
                break;
        }

        final GridPridaTorText svInput = customView.findViewById(R.id.ynrcb_dialog_pwd_input_view_sip);
        // Key events go to onKeyTap, not to the page, so the page sees only the final cipher or
        // the cancel, never single keystrokes.
        StringPairCallback stringPairCallback = (status, message) -> onKeyTap(typedCount, listener, serverRandom, name, timestamp, status, message);
        // Only the WebView check can throw here; it is logged, and the already shown dialog stays
        // open without a keyboard.
        try {
            showGridKeyboard(svInput, name, needRandom, isDigital, stringPairCallback, serverRandom);
        } catch (JSBridgeException e) {
            LoggerProxy.e(e, "显示密码键盘出错");
        }
    }

    private void onCloseTap(String name, String listener, View v) {
        cancelPasswordInput(name, listener, dialog);
    }

    /**
     * Counts characters from keyboard events to decide when a 6-character entry is done. Trace:
     * six tapcharacter events take the count from 0 to 6 and the sixth completes the input; a
     * tapdelete in between lowers it by one, and a tapdelete at 0 only shows a toast.
     */
    private void onKeyTap(int[] typedCount, String listener, String serverRandom, String name, String timestamp, String statusStr, String message) {
        switch (statusStr) {
            // tapok completes only when exactly six characters are counted, then in every case
            // calls cancelPasswordInput, so the listener also receives a cancel message after any
            // cipher.
            case "tapok":
                if (typedCount[0] == 6) {
                    try {
                        completePasswordInput(dialog, listener, name, timestamp);
                    } catch (JSBridgeException e) {
                        LoggerProxy.e(e, "_onTap2Six 出错");
                    }
                }
                cancelPasswordInput(name, listener, dialog);
                return;
            case "tapcharacter":
                // 输入了一个字符
                typedCount[0] += 1;
                // Completion fires on reaching exactly 6; a count that moves past 6 does not
                // complete again.
                if (typedCount[0] == 6) {
                    try {
                        completePasswordInput(dialog, listener, name, timestamp);
                    } catch (JSBridgeException e) {
                        LoggerProxy.e(e, "_onTap2Six 出错");
                    }
                }
                break;
            case "tapdelete":
                // 删除了一个字符
                if (typedCount[0] == 0) {
                    ToastUtils.showShort("没有更多需要删除咯");
                }else{
                    typedCount[0] -= 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 显示密码控件创建对应的智能密码键盘
     *
     * @param svInput        密码控件
     * @param name           密码控件的标识名
     * @param needRandom     是否需要随机键盘
     * @param isDigital      true->数字键盘，false->字母键盘
     * @param stringCallback 键盘事件
     * @param serverRandom   服务端随机因子
     * @return 始终为null，键盘在主线程中异步显示
     * @throws JSBridgeException 未获取到WebView时
     */
    @Nullable
    public final PridaTorText showGridKeyboard(GridPridaTorText svInput, String name, boolean needRandom, boolean isDigital, StringPairCallback stringCallback, String serverRandom) throws JSBridgeException {
        // As in createPasswordKeyboard, only the WebView check runs on the calling thread; the
        // setup is posted.
        final WebView webView = this.getWebViewOrNull();
        if (webView == null) {
            throw new JSBridgeException("没有获取到webview对象，无法创建键盘", "keyboard_is_null");
        }
        HANDLER.post(() -> setupGridKeyboard(name, needRandom, isDigital, stringCallback, webView, svInput, serverRandom));
        return null;
    }

    /**
     * 显示密码控件创建对应的智能密码键盘（真正的任务逻辑实现方法）
     *
     * @param name           密码控件的标识名
     * @param needRandom     是否需要随机键盘
     * @param isDigital      true->数字键盘，false->字母键盘
     * @param stringCallback 键盘事件
     * @param webView        主视图
     * @param svInput        密码控件
     * @param serverRandom   服务端随机因子
     */
    private void setupGridKeyboard(String name, boolean needRandom, boolean isDigital, StringPairCallback stringCallback, WebView webView, GridPridaTorText svInput, String serverRandom) {
        // 配置键盘样式
        GridPridaTorListener gridPridaTorListener = GridPridaTorListener.SingletonHolder.INSTANCE;
        /* 键盘整体统一设置 */
        gridPridaTorListener.backgroundColor = Color.parseColor("#FFE1E1E1");
        // These fields belong to one shared INSTANCE, so each call overwrites the values set for
        // any earlier grid keyboard. enabled carries isDigital and secure carries needRandom.
        gridPridaTorListener.secure = needRandom;
        gridPridaTorListener.enabled = isDigital;

        /* 密码输入框 */
        gridPridaTorListener.listener = stringCallback;
        gridPridaTorListener.webView = webView;

        // 6 matches the count at which onKeyTap completes the input.
        gridPridaTorListener.maxLength = 6;
        // 自己设置的RSA公钥模值
        final String modulus = ViewPlus.getConfiguration(ConfigKeys.PASSWORD_MODULUS);

        /*  ########################## 其他配置  #######################*/
        gridPridaTorListener.clickSound = true;
        gridPridaTorListener.vibrate = false;
        gridPridaTorListener.showPassword = false;
        gridPridaTorListener.autoHide = true;

        gridPridaTorListener.startPosition = 0;

        gridPridaTorListener.minLength = 2;
        gridPridaTorListener.padding = 2;
        // textSize 6 reaches the view as its grid count through setGridNumber below.
        gridPridaTorListener.textSize = 6;

        // 输入框属性
        // ======================================
        svInput.setGridColor(gridPridaTorListener.backgroundColor);
        svInput.setNodeColor(gridPridaTorListener.textColor);

        // 根据参数设置数字键盘或字母键盘
        svInput.setSipKeyBoardType(gridPridaTorListener.enabled ? SIPKeyboardType.NUMBER_KEYBOARD : SIPKeyboardType.QWERT_KEYBOARD);

        // needRandom true shuffles only the digit keys; false keeps a fixed layout.
        svInput.setDisorderType(gridPridaTorListener.secure ? DisorderType.ONLY_DIGITAL : DisorderType.NONE);

        // 密码长度控制为6
        svInput.setPasswordMaxLength(gridPridaTorListener.maxLength);

        svInput.setGridPridaTorTextDelegator(gridPridaTorListener);

        // ======================================
        /*  ########################## 其他配置  #######################*/
        svInput.setLastCharacterShown(gridPridaTorListener.clickSound);
        // Here and on the neighbouring lines the setter, not the field name, decides the effect:
        // clickSound goes to setLastCharacterShown, vibrate to setOutSideDisappear, showPassword
        // to setKeyAnimation, autoHide to setHasButtonClickSound, startPosition to setCipherType,
        // minLength to setOutputValueType, padding to setGridRimWidth and textSize to
        // setGridNumber.
        svInput.setOutSideDisappear(gridPridaTorListener.vibrate);
        svInput.setKeyAnimation(gridPridaTorListener.showPassword);
        svInput.setHasButtonClickSound(gridPridaTorListener.autoHide);
        svInput.setCipherType(gridPridaTorListener.startPosition);
        svInput.setOutputValueType(gridPridaTorListener.minLength);
        svInput.setGridRimWidth(gridPridaTorListener.padding);
        svInput.setGridNumber(gridPridaTorListener.textSize);
        // ======================================
        // 输入框可见性：仅接受VISIBLE或GONE
        // ======================================
        if (gridPridaTorListener.inputType != null && (
                gridPridaTorListener.inputType == View.VISIBLE
                        || gridPridaTorListener.inputType == View.GONE)) {
            // inputType is not assigned in this method, so only a VISIBLE or GONE value already on
            // the shared instance changes visibility; null or any other value leaves the view as
            // laid out.
            svInput.setVisibility(gridPridaTorListener.inputType);
        }

        if (gridPridaTorListener.webView != null) {
            gridPridaTorListener.webView.setFocusable(true);
            gridPridaTorListener.webView.setFocusableInTouchMode(true);
            gridPridaTorListener.webView.requestFocus();
        }
        svInput.setServerRandom(serverRandom);
        // The server random is stored both in the view and in its tag, as encryptForName also does
        // before encrypting.
        svInput.setTag(serverRandom);

        // ======================================
        // 显示密码键盘
        // ======================================
        svInput.setFocusable(false);
        svInput.requestFocus();
        svInput.showSecurityKeyBoard();
        // The name is registered only after the keyboard is shown, so until this posted task runs,
        // cancel and complete find no view for it.
        pridaTorTexts.put(name, svInput);
    }

    /**
     * The view is looked up now, but hiding and dismissing are posted, while the map entry is
     * removed and the page is told at once. The listener therefore gets {"cancel":"true"} before
     * the dialog actually closes.
     */
    public final void cancelPasswordInput(String name, String listener, MaterialDialog passwordDialog) {
        final GridPridaTorText gridPridaTorTextOfName = (GridPridaTorText) pridaTorTexts.get(name);
        HANDLER.post(() -> {
            try {
                if (gridPridaTorTextOfName != null) {
                    gridPridaTorTextOfName.hideSecurityKeyBoard();
                }
                // A null passwordDialog throws here. The exception is caught and logged.
                passwordDialog.dismiss();
            } catch (Exception e) {
                LoggerProxy.e(e, "_onCloseBtnTap err");
            }
        });
        pridaTorTexts.remove(name);
        safetyCallH5(listener, String.format("{\"cancel\":\"%s\"}", true));
    }

    public final void completePasswordInput(MaterialDialog passwordDialog, String listener, String name, String timestamp) throws JSBridgeException {
        // Order matters: the cipher is computed and sent before hide and clear, since clearing
        // first would leave nothing to encrypt, and the name is unregistered last. A null s ends
        // in an exception that is caught and rethrown.
        final GridPridaTorText s = (GridPridaTorText) pridaTorTexts.get(name);
        final EncryptParams encryptParams = new EncryptParams();
        encryptParams.timestamp = timestamp;
        try {
            safetyCallH5(listener, String.format("{\"passwordCyphered\":\"%s\"}", PasswordEncryptor.encrypt(s, encryptParams, getDelegate().getContext())));
            s.hideSecurityKeyBoard();
            s.clear();
            passwordDialog.dismiss();
            pridaTorTexts.remove(name);
        } catch (Exception e) {
            LoggerProxy.e(e, "获取加密消息出错");
            // Any failure, including one from dismiss, leaves the name registered and is rethrown
            // with the original message in brackets.
            throw new JSBridgeException(String.format("获取密文出错[%s]", e.getMessage()), "ontap2six_getpasswordcyphered_err");
        }
    }

    /**
     * 传递密码控件的标识名给将对应的密码控件的值加密返回
     *
     * @param params H5传递的参数
     * @return 以标识名为键的密文
     * @throws JSBridgeException 参数不正确或加密出错时
     */
    public final EventResData encryptForName(JSONObject params) throws JSBridgeException {
        // name is an array here; each element is turned into a String key, so a numeric 1 looks up
        // the name "1".
        final JSONArray keys = params.getJSONArray("name");
        final String serverRandom = params.getString("serverRandom");
        final String timestamp = params.getString("timestamp");
        // 加密参数
        final EncryptParams encryptParams = new EncryptParams();
        encryptParams.timestamp = timestamp;
        // These checks run before any keyboard is touched, so bad input fails without changing
        // state.
        if (StringUtils.isEmpty(serverRandom)) {
            throw new JSBridgeException("获取密文传递的随机数参数不正确", "encrypt_for_name_params_serverRandom_valid");
        }
        if (keys == null || keys.isEmpty()) {
            throw new JSBridgeException("获取密文传递的密码控件标识名称参数不正确", "encryptforname_params_name_valid");
        }
        final EventResData eventResponse = EventResponse.success();

        // 传递的name存在对应且已输入的密码控件时加密返回，否则返回空字符串
        for (Object k : keys) {
            String n = String.valueOf(k);
            // Example: names a, b and c where a holds 4 characters, b is registered but empty and
            // c is unknown give a cipher for a and empty strings for b and c.
            if (pridaTorTexts.containsKey(n)) {
                PridaTorText s = pridaTorTexts.get(n);
                if (s != null && s.getInputLength() != 0) {
                    try {
                        // 设置服务端传递过来的随机因子
                        s.setServerRandom(serverRandom);
                        // 随机因子同时写入tag
                        s.setTag(serverRandom);
                        eventResponse.putData(n, PasswordEncryptor.encrypt(s, encryptParams, getDelegate().getContext()));
                    } catch (Exception e) {
                        // One failing name aborts the whole call; ciphers already put for earlier
                        // names are discarded with the response, though their clears have already
                        // been posted.
                        throw new JSBridgeException(String.format("获取密文出错[%s]", e.getMessage()), "on_encrypt_for_name_err");
                    }
                    // 加密后清空输入
                    HANDLER.post(s::clear);
                } else {
                    eventResponse.putData(n, "");
                }
            } else {
                eventResponse.putData(n, "");
            }
        }
        return eventResponse;
    }

    public final EventResData clearPasswordKeyboard(JSONObject params) throws JSBridgeException {
        final String name = params.getString("name");
        // Only a registered name can be cleared; an unknown one is logged and fails the call.
        if (!pridaTorTexts.containsKey(name)) {
            LoggerProxy.w("传递的 %s 密码控件不存在", name);
            throw new JSBridgeException("找不到名字对应的密码控件", "on_clear_keyboard_pwd_name_params_valid");
        }
        final PridaTorText s = pridaTorTexts.get(name);
        // The clear is posted, so it completes after success has been returned.
        HANDLER.post(s::clear);
        return EventResponse.success();
    }

    /**
     * 比较两次密码键盘的输入密码是否一致
     *
     * @param params H5传递的参数，包含name1和name2
     * @return 对比结果
     */
    private EventResData comparePassword(JSONObject params) {
        // Every failure returns code 444444 with its own message; equal input keeps the success
        // response and only changes its message.
        EventResData data = EventResponse.success();
        if (params == null) {
            data = EventResponse.of("444444", "密码对比所传参数不正确！");
        } else {
            String name1 = params.getString("name1");
            String name2 = params.getString("name2");
            if (name1 == null || name2 == null || "".equals(name1) || "".equals(name2)) {
                data = EventResponse.of("444444", "密码控件name不正确！");
            } else {
                try {
                    // Both names must already be registered; a keyboard hidden by closeKeyboard or
                    // a lifecycle hook still counts, since hiding leaves it in the map.
                    final PridaTorText s1 = pridaTorTexts.get(name1);
                    final PridaTorText s2 = pridaTorTexts.get(name2);
                    if (s1 == null || s2 == null) {
                        data = EventResponse.of("444444", "未弹出相应name的密码键盘！");
                    } else if (s1.inputEqualsWith(s2)) {
                        data.setMsg("两次密码输入一致！");
                    } else {
                        data = EventResponse.of("444444", "两次密码输入不一致！");
                    }
                } catch (CodeException e) {
                    LoggerProxy.e(e, e.getMessage());
                    data = EventResponse.of("444444", "密码对比出错！");
                }
            }
        }
        return data;
    }

    private void notifyEvent(String listener, String eventName, String eventData) {
        // With no listener, keyboard events are dropped. eventData is never sent.
        if (StringUtils.isEmpty(listener)) {
            return;
        }
        // The page receives {"eventName":"<name>"}, with the name placed as-is by String.format.
        safetyCallH5(listener, String.format("{\"eventName\":\"%s\"}", eventName));
    }

    /**
     * 创建智能密码键盘
     *
     * @param name           密码控件的标识名
     * @param needRandom     是否需要随机键盘
     * @param isDigital      true->数字键盘，false->字母键盘
     * @param stringCallback 密码键盘事件
     * @param webView        主视图
     * @param maxLength      密码最大长度
     * @param minLength      密码最小长度
     */
    private void createPridaTorText(String name, boolean needRandom, boolean isDigital, StringPairCallback stringCallback, WebView webView, int maxLength, int minLength) {
        // 创建密码编辑框
        PridaTorText svInput;
        // A registered name reuses its view and only re-shows it, so needRandom, isDigital, the
        // lengths and the callback passed on a later call have no effect for that name.
        if (pridaTorTexts.containsKey(name) && pridaTorTexts.get(name) != null) {
            svInput = pridaTorTexts.get(name);
        } else {
            svInput = new PridaTorText(mDelegate.getActivity());
            // 配置键盘样式
            PridaTorListener pridaTorListener = PridaTorListener.SingletonHolder.INSTANCE;
            /* 密码输入框 */
            pridaTorListener.secure = needRandom;
            pridaTorListener.enabled = isDigital;

            pridaTorListener.listener = stringCallback;
            pridaTorListener.webView = webView;

            pridaTorListener.maxLength = maxLength;
            final String modulus = ViewPlus.getConfiguration(ConfigKeys.PASSWORD_MODULUS);

            // GONE passes the visibility check below, so the edit view itself is set to GONE.
            pridaTorListener.inputType = View.GONE;
            /*  ########################## 其他配置  #######################*/
            pridaTorListener.clickSound = true;
            // Unlike the grid path, vibrate is true here, and it reaches setOutSideDisappear below
            // as true.
            pridaTorListener.vibrate = true;
            pridaTorListener.showPassword = false;
            pridaTorListener.autoHide = true;
            pridaTorListener.startPosition = 0;
            pridaTorListener.minLength = 2;

            // 输入框属性
            // ======================================
            // 根据参数设置数字键盘或字母键盘
            svInput.setSipKeyBoardType(pridaTorListener.enabled ? SIPKeyboardType.NUMBER_KEYBOARD : SIPKeyboardType.QWERT_KEYBOARD);
            // 设置随机键盘
            svInput.setDisorderType(pridaTorListener.secure ? DisorderType.ONLY_DIGITAL : DisorderType.NONE);
            // 密码最大长度
            svInput.setPasswordMaxLength(pridaTorListener.maxLength);
            svInput.setSipDelegator(pridaTorListener);

            // ======================================
            /*  ########################## 其他配置  #######################*/
            svInput.setLastCharacterShown(pridaTorListener.clickSound);
            svInput.setOutSideDisappear(pridaTorListener.vibrate);
            svInput.setKeyAnimation(pridaTorListener.showPassword);
            svInput.setHasButtonClickSound(pridaTorListener.autoHide);
            svInput.setCipherType(pridaTorListener.startPosition);
            svInput.setOutputValueType(pridaTorListener.minLength);
            // ======================================
            // 输入框可见性：仅接受VISIBLE或GONE
            // ======================================
            if (pridaTorListener.inputType != null && (
                    pridaTorListener.inputType == View.VISIBLE
                            || pridaTorListener.inputType == View.GONE)) {
                svInput.setVisibility(pridaTorListener.inputType);
            }

            if (pridaTorListener.webView != null) {
                pridaTorListener.webView.setFocusable(true);
                pridaTorListener.webView.setFocusableInTouchMode(true);
                pridaTorListener.webView.requestFocus();
            }

            // Registered only on first creation; no page action removes it, so later showKeyboard
            // calls with this name reuse it.
            pridaTorTexts.put(name, svInput);
        }

        // ======================================
        // 显示密码键盘
        // ======================================
        svInput.setFocusable(false);
        svInput.requestFocus();
        svInput.showSecurityKeyBoard();
    }
}
