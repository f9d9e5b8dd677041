/*
 * Second step of gateway fast-pay signing: it shows the customer details entered on the previous
 * screen, takes an SMS code and a transaction password entered on the secure keyboard, and submits
 * the signing. Arguments from the previous screen are read in onBindView and drive both the
 * display and later requests: the customer fields as a JSON string, the signed pay data, the
 * customer number and the phone tail. A confirm click first posts GenToken. sendSignRequest then
 * posts the signing form with that token, and onSignResponse either opens the result screen or
 * reports the error through GatewayBroadcaster. The broadcaster's static context is set before
 * each use, and the register in onBindView is paired with the unregister in onDestroy.
 */
package com.melvitix.ynrcc.openapi.activity;

import app.request.RequestConfig;
import app.security.EncryptParams;
import app.security.PasswordEncryptor;
import app.webview.delegate.PhotoAlbumUtils;
import app.ssl.GatewayBroadcaster;
import app.ssl.ServerResponseUtils;
import app.ssl.SmsCodeCountDownTimer;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import http.GetRequest;
import http.HttpClient;

import butterknife.BindView;
import butterknife.OnClick;

import cn.jalsavo.vplus.core.app.ViewPlus;
import cn.jalsavo.vplus.core.delegates.AbstractViewPlusDelegate;
import cn.jalsavo.vplus.core.ui.dialog.DialogUtil;
import cn.jalsavo.vplus.core.util.log.LoggerProxy;

import com.alibaba.fastjson.JSONObject;
import com.lorvatix.mobile.pridator.PridaTorText;
import com.lorvatix.mobile.pridator.PridaTorTextDelegator;
import com.melvitix.ynrcc.openapi.R;
import com.melvitix.ynrcc.openapi.R2;
import com.melvitix.ynrcc.openapi.data.GatewayPayData;
import com.melvitix.ynrcc.openapi.data.GatewayPayRespData;
import com.melvitix.ynrcc.openapi.utils.StringUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * 短信确认界面
 */
public class MbpSignUpConfirmDelegate extends AbstractBaseView {

    @BindView(R2.id.mbp_tv_already_send_sms)
    public TextView alreadySend;

    @BindView(R2.id.mbp_et_input_sms_code)
    public EditText smsCode;

    @BindView(R2.id.mbp_set_input_trs_password)
    public PridaTorText password;

    @BindView(R2.id.mbp_tv_get_sms_code)
    public TextView mSms;

    @BindView(R2.id.mbp_tv_name)
    public TextView name;

    @BindView(R2.id.mbp_tv_id_type)
    public TextView idType;

    @BindView(R2.id.mbp_tv_idno)
    public TextView idNo;

    @BindView(R2.id.mbp_tv_acno)
    public TextView acNo;

    @BindView(R2.id.mbp_tv_trs_limit)
    public TextView trsLimit;

    @BindView(R2.id.mbp_tv_day_limit)
    public TextView dayLimit;

    /**
     * Customer fields parsed from the "params" argument. It is null when there are no arguments or
     * no such key, and then the detail rows stay blank. clickGetSms reads it without a check, and
     * onSignResponse passes its cardNo and both limits on to the result screen.
     */
    public JSONObject signParams;

    /**
     * Signed pay data from the "sign" argument; its Plain and Signature go into the signing
     * request.
     */
    public GatewayPayData payData;

    /**
     * Customer number from the "CifNo" argument, sent as CifNo. After onBindView it can be null,
     * because Bundle.getString returns null for a missing key.
     */
    public String cifNo = "";

    /**
     * Phone tail from the "MobilePhoneLast" argument. When it is non-empty, onBindView starts the
     * resend countdown and shows the sent-code hint.
     */
    public String mobilePhoneLast = "";

    /**
     * PasswordEncryptor.watchKeyboard uses this instance while keys are typed, and
     * PasswordEncryptor.encrypt uses it again when the password is submitted, so both calls must
     * share it.
     */
    public EncryptParams sipHelper = new EncryptParams();

    /**
     * 显示输入密码键盘
     *
     * @param view     控件View
     * @param hasFocus 获得或失去焦点
     */
    private void onPasswordFocusChanged(View view, boolean hasFocus) {
        // Only gaining focus matters: the secure keyboard is shown and then watched, with
        // scheduleHidePasswordKeyboard passed as the watcher's callback.
        if (hasFocus) {
            password.showSecurityKeyBoard();
            PasswordEncryptor.watchKeyboard(password, sipHelper, this::scheduleHidePasswordKeyboard);
        }
    }

    /**
     * 发送签约请求
     *
     * @throws Throwable 异常
     */
    private void sendSignRequest(JSONObject response) throws Throwable {
        // This runs as the success handler of the GenToken request, so response is the token
        // reply; a failed token reply stops here and shows its error message.
        if (ServerResponseUtils.isSuccess(response)) {
            // Plain, Signature and the token name go on the base request before addParams merges
            // in the customer fields.
            GetRequest request = HttpClient.postForm(RequestConfig.pwebBaseUrl + "SDKPayGateFastPaySign" + ".do");
            request.param.add("Plain", payData.getPlain());
            request.param.add("Signature", payData.getSignature());
            request.param.add("_tokenName", response.getString("_tokenName"));
            // The form parameters added after addParams go on the object it returns, so they must be
            // added to signRequest.
            GetRequest signRequest = request.addParams(signParams);
            // The SMS code, already checked as six characters by clickCommit, is sent as
            // _sMSOTPTokenName, and the password is sent only in its encrypted form.
            signRequest.param.add("_sMSOTPTokenName", smsCode.getText().toString());
            signRequest.param.add("TrsPassword",
                    PasswordEncryptor.encrypt(password, sipHelper, getContext()));
            signRequest.param.add("TransId", "IFSR");
            signRequest.param.add("CifNo", cifNo);
            // Loading is shown on subscribe and hidden in doFinally, so it clears after both
            // success and error. Callbacks are moved to the main thread because they touch views
            // and start fragments.
            signRequest.execute(JSONObject.class) //
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> PhotoAlbumUtils.showLoading(getActivity()))
                    .doFinally(PhotoAlbumUtils::hideLoading)
                    .subscribe(this::onSignResponse, this::onSignError);
        } else {
            PhotoAlbumUtils.showMessage(getContext(),
                    ServerResponseUtils.getErrorMessage(response));
        }
    }

    /**
     * On success, the returned Plain and Signature are packed as GatewayPayRespData together with
     * the card number and both limits, and the result screen is opened. On failure, the message is
     * shown and also broadcast under the key "error".
     */
    private void onSignResponse(JSONObject response) throws Throwable {
        if (ServerResponseUtils.isSuccess(response)) {
            AbstractViewPlusDelegate delegate = MbpSignUpResultDelegate.newInstance();
            Bundle bundle = new Bundle();
            bundle.putSerializable("gatewayPayRespData",
                    new GatewayPayRespData(response.getString("Plain"),
                            response.getString("Signature")));
            bundle.putString("cardNo", signParams.getString("cardNo"));
            bundle.putString("PerLitmitAmount", signParams.getString("PerLitmitAmount"));
            bundle.putString("PerDayLitmitAmount",
                    signParams.getString("PerDayLitmitAmount"));
            delegate.setArguments(bundle);

            this.start(delegate);
        } else {
            String msg = ServerResponseUtils.getErrorMessage(response);
            PhotoAlbumUtils.showMessage(getContext(), msg);
            // The broadcaster's context is a static field, so it is set to this fragment's context
            // before each broadcaster call.
            GatewayBroadcaster.context = getContext();
            GatewayBroadcaster.Holder.INSTANCE.sendStringBroadcast("error", msg);
        }
    }

    private void onSignError(Throwable e) throws Throwable {
        PhotoAlbumUtils.showMessage(getContext(), ServerResponseUtils.getThrowableMessage(e));
    }

    /**
     * The null check covers the delayed call from scheduleHidePasswordKeyboard arriving after
     * unbind has already cleared the field.
     */
    private void hidePasswordKeyboard() {
        if (null != password) {
            password.hideSecurityKeyBoard();
        }
    }

    /**
     * The hide is posted to the shared handler with a 100 ms delay rather than run at once.
     */
    private void scheduleHidePasswordKeyboard() {
        ViewPlus.getHandler().postDelayed(this::hidePasswordKeyboard, 100L);
    }

    /**
     * Arguments start empty. onBindView expects them to be replaced with CifNo, params, sign and
     * MobilePhoneLast, as MbpSignUpDelegate.onSignConfirmResponse does.
     */
    public static MbpSignUpConfirmDelegate newInstance() {
        Bundle args = new Bundle();
        MbpSignUpConfirmDelegate fragment = new MbpSignUpConfirmDelegate();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Object setLayout() {
        return R.layout.mbp_sign_up_confirm;
    }

    @Override
    public String getTitle() {
        return "网关快捷支付签约确认";
    }

    @Override
    public void onBindView(Bundle savedInstanceState, View rootView) {
        setSwipeBackEnable(false);
        mRLCommonTitleClose.setVisibility(View.GONE);
        // The static context is set first because the broadcaster uses it; this register is paired
        // with the unregister in onDestroy.
        GatewayBroadcaster.context = getContext();
        GatewayBroadcaster.Holder.INSTANCE.register();
        final Bundle bundle = getArguments();
        if (null != bundle) {
            cifNo = bundle.getString("CifNo");
            // params holds the customer fields as a JSON string, written by
            // MbpSignUpDelegate.onSignConfirmResponse.
            signParams = JSONObject.parseObject(bundle.getString("params"));
            payData = (GatewayPayData) bundle.getSerializable("sign");

            mobilePhoneLast = bundle.getString("MobilePhoneLast");
        }
        if (null != signParams && !signParams.isEmpty()) {
            name.setText(signParams.getString("CustomerName"));
            if ("52".equals(signParams.getString("IdType"))) {
                idType.setText("身份证");
            } else {
                idType.setText("身份证");
            }
            idNo.setText(signParams.getString("IDNumber"));
            acNo.setText(signParams.getString("cardNo"));
            trsLimit.setText(signParams.getString("PerLitmitAmount"));
            dayLimit.setText(signParams.getString("PerDayLitmitAmount"));
        }

        // A non-empty phone tail means the previous step reported a sent code, so the resend
        // countdown starts right away and the hint names the tail.
        if (!StringUtil.isEmpty(mobilePhoneLast)) {
            SmsCodeCountDownTimer.startCountDown(getActivity(), mSms);
            String smsCodeHint =
                    "*已向您" + mobilePhoneLast + "手机发送短信验证码，" + "两分钟有效";
            SpannableStringBuilder builder = new SpannableStringBuilder(smsCodeHint);
            // The red span starts at index 4, just after the four-character prefix "*已向您", and
            // ends before index 15. With a four-character tail it covers the tail (indices 4 to 7)
            // and the seven characters after it.
            builder.setSpan(
                    new ForegroundColorSpan(
                            getActivity().getResources().getColor(R.color.mbp_theme_red)),
                    4, 15, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            alreadySend.setVisibility(View.VISIBLE);
            alreadySend.setText(builder);
        }

        // 处理软件盘弹起位置修改
        password.setOnFocusChangeListener(this::onPasswordFocusChanged);
        // Secure keyboard callbacks: hiding the keyboard resets the window scroll, and showing it
        // scrolls the window up when the field would sit under the keyboard.
        password.setSipDelegator(new PridaTorTextDelegator() {
                                     @Override
                                     public void onTextChangeListener(int before, int after) {
                                     }

                                     @Override
                                     public void afterKeyboardHidden(PridaTorText pridaTorText,
                                                                     int height) {
                                         Window window = getActivity().getWindow();
                                         window.setWindowAnimations(R.style.AnimBottom);
                                         // Scrolling the decor view back to 0,0 undoes any shift
                                         // made in beforeKeyboardShow.
                                         window.getDecorView().scrollTo(0, 0);
                                     }

                                     @Override
                                     public void beforeKeyboardShow(PridaTorText pridaTorText,
                                                                    int height) {
                                         int screenHeight = ViewPlus.getApplicationContext()
                                                 .getResources().getDisplayMetrics()
                                                 .heightPixels;
                                         int[] location = new int[2];
                                         //获取在当前屏幕内的绝对坐标
                                         password.getLocationOnScreen(location);
                                         // y is the field's top edge in screen coordinates.
                                         int y = location[1];
                                         int keyBoardHeight =
                                                 pridaTorText.getKeyBoardHeight();
                                         LoggerProxy.e("x: " + location[0] + " y: " + y +
                                                 " screenHeight:" + screenHeight);
                                         LoggerProxy.e(
                                                 "bottom: " + password.getBottom());
                                         LoggerProxy.e(
                                                 "height: " + pridaTorText.getKeyBoardHeight());
                                         // 判断当前光标是否被键盘遮住
                                         if ((screenHeight - y) < keyBoardHeight) {
                                             // The window scrolls only when the space below the
                                             // field's top is less than the keyboard height. For
                                             // example, with a screen of 2000, y of 1500 and a
                                             // keyboard of 800, the space is 500 < 800, so the
                                             // view scrolls up by |800 - 1500| = 700.
                                             Window window = getActivity().getWindow();
                                             window.setWindowAnimations(R.style.AnimBottom);
                                             window.getDecorView().scrollTo(0,
                                                     Math.abs(keyBoardHeight - y));
                                         }
                                     }

                                     @Override
                                     public void afterClickDown(PridaTorText pridaTorText) {
                                     }
                                 }

        );
    }

    @OnClick(R2.id.mbp_tv_get_sms_code)
    public void clickGetSms() {
        // 清除掉消息
        alreadySend.setVisibility(View.GONE);
        smsCode.setText("");

        // signParams is read without a null check, so this screen must have received the params
        // argument.
        String cardNo = signParams.getString("cardNo");

        // Only the card number is sent; the new hint text is built from the MobilePhoneLast in the
        // response.
        GetRequest request = HttpClient.postForm(RequestConfig.pwebBaseUrl + "PayGateFastPaysendSms" + ".do");
        request.param.add("AcNo", cardNo);
        request.execute(JSONObject.class) //
                .observeOn(AndroidSchedulers.mainThread()) //
                .subscribe(this::onSmsSent, this::onSmsError);
    }

    private void onSmsSent(JSONObject response) throws Throwable {
        // On success the countdown restarts on the get-code view, and the hint is rebuilt with the
        // same coloured range as in onBindView.
        if (ServerResponseUtils.isSuccess(response)) {
            // 开始倒计时
            SmsCodeCountDownTimer.startCountDown(getContext(), mSms);

            String smsCodeHint =
                    "*已向您" + response.getString("MobilePhoneLast") + "手机发送短信验证码，两分钟有效";
            SpannableStringBuilder builder = new SpannableStringBuilder(smsCodeHint);
            builder.setSpan(
                    new ForegroundColorSpan(
                            getActivity().getResources().getColor(R.color.mbp_theme_red)),
                    4, 15, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            alreadySend.setVisibility(View.VISIBLE);
            alreadySend.setText(builder);
        } else {
            PhotoAlbumUtils.showMessage(getContext(),
                    ServerResponseUtils.getErrorMessage(response));
        }
    }

    private void onSmsError(Throwable e) throws Throwable {
        PhotoAlbumUtils.showMessage(getContext(), ServerResponseUtils.getThrowableMessage(e));
    }

    @OnClick(R2.id.mbp_btn_confirm)
    public void clickCommit() {
        // The code must be non-empty and exactly six characters long; any other input shows a
        // dialog and sends no request.
        if (!StringUtil.isEmpty(smsCode.getText().toString()) &&
                smsCode.getText().toString().length() == 6) {
            // A fresh token is fetched first, and its reply feeds sendSignRequest. The catch
            // covers only exceptions thrown while building or subscribing, since request failures
            // go to onTokenError.
            try {
                //token
                HttpClient.postForm(RequestConfig.pwebBaseUrl + "GenToken" + ".do")
                        .execute(JSONObject.class) //
                        .observeOn(AndroidSchedulers.mainThread()) //
                        .subscribe(this::sendSignRequest, this::onTokenError);
            } catch (Exception e) {
                LoggerProxy.e(e, e.getMessage());
            }

        } else {
            DialogUtil.showMaterialDialog(getActivity(), "短信验证码格式不正确", false, null, null);
        }
    }

    private void onTokenError(Throwable e) throws Throwable {
        PhotoAlbumUtils.showMessage(getContext(), ServerResponseUtils.getThrowableMessage(e));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering balances the register in onBindView, with the static context set again
        // first.
        GatewayBroadcaster.context = getContext();
        GatewayBroadcaster.Holder.INSTANCE.unregister();
    }
}
