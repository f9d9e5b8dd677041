/*
 * Base screen for the app's fragment delegates, built on the view-plus delegate class. ButterKnife
 * injects the title bar and the close button. onCreateView writes the subclass's getTitle() into
 * the title bar's centre text, and onBindView turns off swipe-back and hides the close button.
 * Both the back key and goBack hide the soft keyboard and pop one level, while the close button
 * hides it and pops to the root delegate.
 */
package com.melvitix.ynrcc.openapi.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.jalsavo.vplus.core.app.ConfigKeys;
import cn.jalsavo.vplus.core.app.ViewPlus;
import cn.jalsavo.vplus.core.delegates.AbstractViewPlusDelegate;
import cn.jalsavo.vplus.core.delegates.BaseDelegate;

import com.melvitix.ynrcc.openapi.R;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;

/**
 * 框架全局的、App通用抽象View基类，定义了框架允许的注入View节点
 */
public abstract class AbstractBaseView extends AbstractViewPlusDelegate {
  /**
   * 标题栏
   */
  @BindView(R.id.title_bar)
  public CommonTitleBar mCommonTitleBar;
  /**
   * 关闭窗口
   */
  @BindView(R.id.toolbar_close)
  public View mRLCommonTitleClose;

  /**
   * 中间的标题view
   */
  public TextView centerTitleView;

  /**
   * 标题栏标题
   */
  public String title;

  /**
   * 通过子view实现本方法，自适应调整TitleBar title
   */
  public abstract String getTitle();

  /**
   * Hands the injected title bar to the base delegate, so it is null until the binding has run.
   */
  @Override
  public View titleBar() {
    return mCommonTitleBar;
  }

  /**
   * Returning true marks the back press as consumed, so the default back handling never runs after
   * goBack.
   */
  @Override
  public boolean onBackPressedSupport() {
    goBack();
    return true;
  }

  /**
   * The keyboard is hidden before popping so it does not stay open over the screen being returned
   * to.
   */
  public void goBack() {
    hideSoftInput();
    pop();
  }

  /**
   * Unlike goBack, this clears the whole stack down to the root delegate instead of removing just
   * the top one.
   */
  @OnClick(R.id.toolbar_close)
  public void onToolBarCloseContainerClick() {
    hideSoftInput();
    popToRoot();
  }

  /**
   * Needs the binding done first, because mRLCommonTitleClose is dereferenced here and would throw
   * if still null.
   */
  @Override
  public void onBindView(Bundle savedInstanceState, View view) {
    // 禁用掉滑动到左侧自动关闭功能
    setSwipeBackEnable(false);
    // 隐藏关闭按钮
    mRLCommonTitleClose.setVisibility(View.GONE);
  }

  /**
   * Points at this abstract class, so any subclass reports the same root class.
   */
  @Override
  public Class<? extends BaseDelegate> getRootClazz() {
    return AbstractBaseView.class;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
      final LayoutInflater inflater,
      final ViewGroup container,
      final Bundle savedInstanceState
  ) {

    // mCommonTitleBar is dereferenced right after this returns, so the injection has to be
    // complete by then.
    final View rootView = super.onCreateView(inflater, container, savedInstanceState);
    assert(rootView != null);

    // 设置标题面bar的可显示、设置标题
    this.centerTitleView = mCommonTitleBar.getCenterTextView();
    this.centerTitleView.setVisibility(View.VISIBLE);
    // Stores getTitle() in title and checks it in one step; with null or "" the centre text is
    // left as it was, though it is still made visible.
    if (!TextUtils.isEmpty(this.title = this.getTitle())) {
      this.centerTitleView.setText(this.title);
    }

    return rootView;
  }

  static {
    // 读取退出等待时间配置
    ((Long) ViewPlus.getConfiguration(ConfigKeys.EXIT_APP_WAIT_TIME)).longValue();
  }
}
