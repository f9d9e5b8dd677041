/*
 * Shows the result of a gateway quick-pay sign-up: the card number and the per-transaction and
 * per-day limits, read from the fragment arguments. It hands the stored GatewayPayRespData back
 * through GatewayBroadcaster, which is registered when the view is bound and unregistered in
 * onDestroy. Each use sets the broadcaster's shared static context first. The system back key, the
 * go-back button and goBack each send the same "response" broadcast and then finish the host
 * activity.
 */
package com.melvitix.ynrcc.openapi.activity;

import app.ssl.GatewayBroadcaster;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.melvitix.ynrcc.openapi.R;
import com.melvitix.ynrcc.openapi.R2;
import com.melvitix.ynrcc.openapi.data.GatewayPayRespData;

public class MbpSignUpResultDelegate extends AbstractBaseView {
    @BindView(R2.id.mbp_tv_pay_acno)
    public TextView acNo;
    @BindView(R2.id.mbp_tv_per_limit)
    public TextView perLimit;
    @BindView(R2.id.mbp_tv_per_day_limit)
    public TextView perDayLimit;


    /**
     * Read from the arguments in onBindView; it stays null if the "gatewayPayRespData" key is
     * absent, and is broadcast as it is.
     */
    public GatewayPayRespData gatewayPayRespData;

    public MbpSignUpResultDelegate() {
    }

    /**
     * The Bundle starts empty, so the caller has to add cardNo, PerLitmitAmount,
     * PerDayLitmitAmount and gatewayPayRespData before the view binds. Missing keys show empty
     * text and send null data.
     */
    public static MbpSignUpResultDelegate newInstance() {
        Bundle args = new Bundle();
        MbpSignUpResultDelegate fragment = new MbpSignUpResultDelegate();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "网关快捷支付签约结果";
    }

    @Override
    public Object setLayout() {
        return R.layout.mbp_sign_up_result;
    }

    //该方法为相应系统的返回键方法
    @Override
    public boolean onBackPressedSupport() {
        //返回结果
        GatewayBroadcaster.context = this.getContext();
        GatewayBroadcaster.Holder.INSTANCE.sendDataBroadcast("response", gatewayPayRespData);

        _mActivity.finish();
        // Returning true marks the back press as handled, so the default back step does not also
        // run.
        return true;
    }

    @Override
    public void onBindView(Bundle savedInstanceState, View view) {
        // Swipe-back is turned off so the screen cannot be dismissed without going through a path
        // that sends the broadcast.
        this.setSwipeBackEnable(false);
        //隐藏右上叉叉
        mRLCommonTitleClose.setVisibility(View.GONE);

        //注册广播
        GatewayBroadcaster.context = this.getContext();
        // Paired with unregister in onDestroy.
        GatewayBroadcaster.Holder.INSTANCE.register();

        Bundle bundle = getArguments();
        if (bundle != null) {
            gatewayPayRespData = (GatewayPayRespData) bundle.getSerializable("gatewayPayRespData");
            //设置视图属性
            acNo.setText(bundle.getString("cardNo", ""));
            // These key spellings are the ones the sender must use.
            perLimit.setText(bundle.getString("PerLitmitAmount", ""));
            perDayLimit.setText(bundle.getString("PerDayLitmitAmount", ""));
        }
    }

    @OnClick(R2.id.mbp_btn_go_back)
    public void clickGoBackMer() {
        GatewayBroadcaster.context = this.getContext();
        GatewayBroadcaster.Holder.INSTANCE.sendDataBroadcast("response", gatewayPayRespData);

        _mActivity.finish();
    }

    @Override
    public void goBack() {
        // Sends goBack through the same broadcast-and-finish path as the button.
        clickGoBackMer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GatewayBroadcaster.context = this.getContext();
        GatewayBroadcaster.Holder.INSTANCE.unregister();
    }


}
