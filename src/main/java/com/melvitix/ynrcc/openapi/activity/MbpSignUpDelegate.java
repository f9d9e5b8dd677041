/*
 * First step of gateway fast-pay signing: it collects the name, id number, card number and the
 * per-transaction and daily limits, then submits them for confirmation. On binding, it reads the
 * signed pay data and any known user data from its arguments, locks prefilled fields, and fires a
 * pre-sign request with the pay data's Plain and Signature. A confirm click validates the five
 * fields and posts them with the same pay data. On success it hands them, with the returned CifNo
 * and phone tail, to MbpSignUpConfirmDelegate. Leaving through back or the title back action
 * broadcasts "cancel" and finishes the host activity.
 */
package com.melvitix.ynrcc.openapi.activity;

import app.request.RequestConfig;
import app.webview.delegate.PhotoAlbumUtils;
import app.ssl.GatewayBroadcaster;
import app.ssl.ServerResponseUtils;

import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.EditText;

import http.GetRequest;
import http.HttpClient;

import butterknife.BindView;
import butterknife.OnClick;

import cn.jalsavo.vplus.core.delegates.AbstractViewPlusDelegate;
import cn.jalsavo.vplus.core.ui.dialog.DialogUtil;
import cn.jalsavo.vplus.core.util.log.LoggerProxy;

import com.alibaba.fastjson.JSONObject;
import com.melvitix.ynrcc.openapi.R;
import com.melvitix.ynrcc.openapi.R2;
import com.melvitix.ynrcc.openapi.data.GatewayPayData;
import com.melvitix.ynrcc.openapi.data.GatewaySignUserData;
import com.melvitix.ynrcc.openapi.data.IdTypeSpinner;
import com.melvitix.ynrcc.openapi.utils.StringUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;

import org.angmarch.views.NiceSpinner;
import org.angmarch.views.SpinnerTextFormatter;

import rxhttp.wrapper.param.FormParam;

/**
 * 网关签约页面
 */
public class MbpSignUpDelegate extends AbstractBaseView {

    @BindView(R2.id.mbp_et_input_name)
    public EditText name;

    @BindView(R2.id.mbp_et_input_id_no)
    public EditText idNo;

    @BindView(R2.id.mbp_et_input_ac_no)
    public EditText acNo;

    @BindView(R2.id.mbp_et_day_max)
    public EditText dayMax;

    @BindView(R2.id.mbp_et_trs_max)
    public EditText trsMax;

    @BindView(R2.id.mbp_spinner_id_type)
    public NiceSpinner mIdType;

    /**
     * Signed pay data from the "sign" argument. onBindView and clickCommit read it directly, so
     * the argument is required.
     */
    public GatewayPayData signData;

    /**
     * Optional user data from "signUserData"; it is used to prefill fields and is passed on
     * unchanged to the confirm screen.
     */
    public GatewaySignUserData signUserData;

    /**
     * Id type code sent as IdType. It starts as "52", the value of every entry in the spinner's
     * dataset, and only onIdTypeSelected replaces it.
     */
    public String selectedIdType = "52";

    /**
     * Arguments start empty. onBindView expects them to be replaced with a bundle carrying "sign",
     * and it uses "signUserData" when present.
     */
    public static MbpSignUpDelegate newInstance() {
        final Bundle args = new Bundle();
        MbpSignUpDelegate fragment = new MbpSignUpDelegate();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "网关快捷支付签约";
    }

    @Override
    public Object setLayout() {
        return R.layout.mbp_sign_up;
    }

    @Override
    public void goBack() {
        // goBack and onBackPressedSupport send the same "cancel" broadcast before finishing the
        // activity, so the listener hears of the cancellation whichever way the user leaves.
        GatewayBroadcaster.context = getContext();
        GatewayBroadcaster.Holder.INSTANCE.sendStringBroadcast("cancel", "cancel");
        _mActivity.finish();
    }

    @Override
    public boolean onBackPressedSupport() {
        GatewayBroadcaster.context = getContext();
        GatewayBroadcaster.Holder.INSTANCE.sendStringBroadcast("cancel", "cancel");
        _mActivity.finish();
        // Returning true marks the back press as consumed.
        return true;
    }

    @Override
    public void onBindView(Bundle savedInstanceState, View rootView) {
        setSwipeBackEnable(false);
        mRLCommonTitleClose.setVisibility(View.GONE);
        GatewayBroadcaster.context = getContext();
        // Registration is paired with the unregister in onDestroy.
        GatewayBroadcaster.Holder.INSTANCE.register();
        Bundle bundle = getArguments();
        if (null != bundle) {
            signData = (GatewayPayData) bundle.getSerializable("sign");
            signUserData = (GatewaySignUserData) bundle.getSerializable("signUserData");
        }

        // The spinner is set up before the fields are filled and before the pre-sign request is
        // sent.
        initIdTypeSpinner();

        if (null != signUserData) {
            fillField(name, signUserData.getName());
            fillField(idNo, signUserData.getIdNo());
            fillField(acNo, signUserData.getAcNo());
        }

        // 进行网关签约预处理
        GetRequest request = HttpClient.postForm(RequestConfig.pwebBaseUrl + "SDKPayGateFastPaySignPre" + ".do");
        // The pre-sign request carries only Plain and Signature. A failure just shows a message
        // and leaves the form usable.
        request.param.add("Plain", signData.getPlain());
        request.param.add("Signature", signData.getSignature());
        request.execute(JSONObject.class) //
                .observeOn(AndroidSchedulers.mainThread()) //
                .doOnSubscribe(disposable -> PhotoAlbumUtils.showLoading(getActivity()))
                .doFinally(PhotoAlbumUtils::hideLoading)
                .subscribe(this::onSignPreResponse, this::onSignPreError);
    }

    /**
     * 网关签约预处理异常
     * @param throwable 异常对象
     * @throws Throwable 异常对象
     */
    private void onSignPreError(Throwable throwable) throws Throwable {
        PhotoAlbumUtils.showMessage(getContext(),
                ServerResponseUtils.getThrowableMessage(throwable));
    }

    /**
     * 网关签约预返回
     *
     * @param response 响应报文
     * @throws Throwable 异常对象
     */
    private void onSignPreResponse(JSONObject response) throws Throwable {
        // Apart from its success check, the pre-sign reply is not used.
        if (!ServerResponseUtils.isSuccess(response)) {
            PhotoAlbumUtils.showMessage(getContext(),
                    ServerResponseUtils.getErrorMessage(response));
        }
    }

    /**
     * Known values are shown read-only, while missing ones are cleared and left editable. For
     * example, a null or empty name gives an empty, enabled field.
     */
    public final void fillField(EditText editText, String text) {
        if (!StringUtil.isEmpty(text)) {
            editText.setText(text);
            editText.setEnabled(false);
        } else {
            editText.setText("");
            editText.setEnabled(true);
        }
    }

    /**
     * 初始化证件类型 spinner
     */
    public final void initIdTypeSpinner() {
        ArrayList<IdTypeSpinner> dataset = new ArrayList<>();
        dataset.add(new IdTypeSpinner("身份证", "52"));
        dataset.add(new IdTypeSpinner("身份证", "52"));

        // The same formatter renders the list rows and the selected item, showing each entry's
        // name.
        final SpinnerTextFormatter<IdTypeSpinner> txtFormatter = spinner -> new SpannableString(spinner.getName());

        mIdType.setSpinnerTextFormatter(txtFormatter);
        mIdType.setSelectedTextFormatter(txtFormatter);
        mIdType.attachDataSource(dataset);
        mIdType.setArrowDrawable(R.drawable.mbp_ic_drop_down);
        mIdType.setOnSpinnerItemSelectedListener(this::onIdTypeSelected);
        mIdType.setSelected(false);
        mIdType.setClickable(false);
    }

    /**
     * 查询参数是否合法，若合法发送签约确认请求
     */
    @OnClick(R2.id.mbp_btn_confirm)
    public void clickCommit() {
        // The checks run in field order and stop at the first empty field, so each click shows at
        // most one dialog.
        if (StringUtil.isEmpty(name.getText().toString())) {
            DialogUtil.showMaterialDialog(getActivity(), "姓名不能为空", false, null, null);
        } else if (StringUtil.isEmpty(idNo.getText().toString())) {
            DialogUtil.showMaterialDialog(getActivity(), "证件号码不能为空", false, null, null);
        } else if (StringUtil.isEmpty(acNo.getText().toString())) {
            DialogUtil.showMaterialDialog(getActivity(), "支付账号不能为空", false, null, null);
        } else if (StringUtil.isEmpty(trsMax.getText().toString())) {
            DialogUtil.showMaterialDialog(getActivity(), "单笔限额不能为空", false, null, null);
        } else if (StringUtil.isEmpty(dayMax.getText().toString())) {
            DialogUtil.showMaterialDialog(getActivity(), "单日限额不能为空", false, null, null);
        } else {
            // These keys match what MbpSignUpConfirmDelegate reads back from params, including
            // PerLitmitAmount and PerDayLitmitAmount.
            JSONObject signParams = new JSONObject();
            signParams.put("CustomerName", name.getText().toString());
            signParams.put("IdType", selectedIdType);
            signParams.put("IDNumber", idNo.getText().toString());
            signParams.put("cardNo", acNo.getText().toString());
            signParams.put("PerLitmitAmount", trsMax.getText().toString());
            signParams.put("PerDayLitmitAmount", dayMax.getText().toString());

            // 发送签约确认请求
            GetRequest request = HttpClient.postForm(RequestConfig.pwebBaseUrl + "SDKPayGateFastPaySignConfirm" + ".do");
            request.param.add("Plain", signData.getPlain());
            request.param.add("Signature", signData.getSignature());
            ((FormParam) request.param).addAll(signParams);
            request.execute(JSONObject.class) //
                    .observeOn(AndroidSchedulers.mainThread()) //
                    .doOnSubscribe(disposable -> PhotoAlbumUtils.showLoading(getActivity()))
                    .doFinally(PhotoAlbumUtils::hideLoading)
                    .subscribe(response -> this.onSignConfirmResponse(signParams, response),
                            this::onSignConfirmError);
        }
    }

    /**
     * 发送签约确认返回解析
     *
     * @param response 响应报文
     * @throws Throwable 异常对象
     */
    private void onSignConfirmResponse(JSONObject signParams, JSONObject response) throws Throwable {
        LoggerProxy.i("response" + response.toJSONString());
        if (ServerResponseUtils.isSuccess(response)) {
            AbstractViewPlusDelegate delegate = MbpSignUpConfirmDelegate.newInstance();
            Bundle bundle = new Bundle();
            // CifNo and MobilePhoneLast come from the confirm reply; every other argument is a
            // value this screen already holds.
            bundle.putString("CifNo", response.getString("CifNo"));
            bundle.putString("params", signParams.toJSONString());
            bundle.putSerializable("sign", signData);
            bundle.putSerializable("signUserData", signUserData);
            bundle.putString("MobilePhoneLast", response.getString("MobilePhoneLast"));
            delegate.setArguments(bundle);

            this.start(delegate);
        } else {
            PhotoAlbumUtils.showMessage(getContext(),
                    ServerResponseUtils.getErrorMessage(response));
        }
    }

    private void onSignConfirmError(Throwable e) throws Throwable {
        PhotoAlbumUtils.showMessage(getContext(),
                ServerResponseUtils.getThrowableMessage(e));
    }

    private void onIdTypeSelected(NiceSpinner parent, View view, int position, long id) {
        // The item is cast to IdTypeSpinner, which matches the dataset attached in
        // initIdTypeSpinner.
        IdTypeSpinner idTypeSpinner = (IdTypeSpinner) parent.getItemAtPosition(position);
        selectedIdType = idTypeSpinner.getValue();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This balances the register in onBindView, with the static context set again first.
        GatewayBroadcaster.context = getContext();
        GatewayBroadcaster.Holder.INSTANCE.unregister();
    }
}
