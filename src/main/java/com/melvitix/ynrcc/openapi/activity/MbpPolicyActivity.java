/*
 * Host activity that loads a single web page given by name and url in its launch intent. Its setup
 * matches MbpActivity: it reads the extras before super.onCreate, hides the action bar, sets the
 * fragment background, configures ViewPlus, builds H5 headers and initialises photo-album support.
 * It implements the same listener interfaces, but every scan, photo, contact and verification
 * callback is empty, and it overrides no activity-result handling. Unlike MbpActivity, it passes
 * no first-launch flag to the configurator. run closes the activity.
 */
package com.melvitix.ynrcc.openapi.activity;

import app.callback.ActionCallback;
import app.event.request.CodeVerifyEvent;
import app.event.request.DeviceContactsEventHandler;
import app.event.request.DevicePhotoAlbumEventHandler;
import app.event.request.ScanActionHandler;
import app.request.RequestConfig;
import app.webview.delegate.MainWebDelegate;
import app.webview.delegate.PhotoAlbumUtils;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import cn.jalsavo.vplus.core.activites.AbstractOnTouchMngProxyActivity;
import cn.jalsavo.vplus.core.app.ViewPlus;
import cn.jalsavo.vplus.core.delegates.AbstractViewPlusDelegate;

import com.melvitix.ynrcc.openapi.R;

public class MbpPolicyActivity extends AbstractOnTouchMngProxyActivity implements
        DeviceContactsEventHandler.ContactListener,
        DevicePhotoAlbumEventHandler.PhotoListener,
        ScanActionHandler.BankCardScanListener, ScanActionHandler.IdCardScanListener,
        CodeVerifyEvent.CodeVerifyListener, ActionCallback {
    /**
     * Set in onCreate and used by setRootDelegate to build the page.
     */
    public String name, url;
    /**
     * Scan, photo, contact and verification callbacks are accepted and discarded here.
     */
    @Override
    public void onIdCardScan(String callback) {

    }

    @Override
    public void onBankCardScan(String callback) {

    }

    @Override
    public void onPhotoSelected(String callback) {

    }

    @Override
    public void onContactSelected(String callback) {

    }

    @Override
    public void onCodeVerify(String result) {

    }

    /**
     * Finishes the activity when the ActionCallback fires.
     */
    @Override
    public void run() {
        // 关闭app
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate so setRootDelegate has them whenever the base
        // class calls it.
        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        url = intent.getStringExtra("url");
        super.onCreate(savedInstanceState);
        ActionBar localActionBar = this.getSupportActionBar();

        if (localActionBar != null) {
            localActionBar.hide();
        }
        //每个fragment的背景色
        this.setDefaultFragmentBackground(R.color.fragment_bgc);

        // Registers this activity with ViewPlus and clears the start flags.
        ViewPlus.getConfigurator().withStartOtherActivity(false)
                .withActivity(this)
                .withStartThirdWebViewDelegateFlag(false);
        ViewPlus.getConfigurator().withSelfH5CommParams(RequestConfig.buildHeaders(this));
        // 初始化选相册相关
        PhotoAlbumUtils.init(this);
    }


    /**
     * 设置Fragment代理
     */
    @Override
    public AbstractViewPlusDelegate setRootDelegate() {
        // The raw url is resolved through RequestConfig before the web delegate is built.
        return MainWebDelegate.newInstance(name, RequestConfig.resolveUrl(url));
    }
}
