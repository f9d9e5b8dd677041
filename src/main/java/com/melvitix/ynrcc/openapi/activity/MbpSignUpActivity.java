/*
 * Host activity for the sign-up screen. It reads the "signBundle" bundle from its launch intent
 * before super.onCreate and configures ViewPlus with headers and photo-album support.
 * setRootDelegate then passes that bundle as the arguments of a new MbpSignUpDelegate.
 */
package com.melvitix.ynrcc.openapi.activity;

import app.request.RequestConfig;
import app.webview.delegate.PhotoAlbumUtils;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import cn.jalsavo.vplus.core.activites.AbstractOnTouchMngProxyActivity;
import cn.jalsavo.vplus.core.app.ViewPlus;
import cn.jalsavo.vplus.core.delegates.AbstractViewPlusDelegate;

import com.melvitix.ynrcc.openapi.R;

public class MbpSignUpActivity extends AbstractOnTouchMngProxyActivity {

    /**
     * May be null if the intent carries no "signBundle" extra; it is passed on unchanged as the
     * delegate's arguments.
     */
    public Bundle signBundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Read before super.onCreate so the bundle is already set whenever setRootDelegate is
        // called.
        signBundle = intent.getBundleExtra("signBundle");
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
        AbstractViewPlusDelegate delegate = MbpSignUpDelegate.newInstance();
        // The sign-up delegate receives its input only through these arguments.
        delegate.setArguments(signBundle);
        return delegate;
    }
}
