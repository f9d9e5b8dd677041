/*
 * Wires an AbstractWebViewWrapperCommUIDelegate to its layout. The constructor looks up each
 * required view under the given source view, stores it in the delegate's fields, and attaches
 * debounced click listeners for the close, back and error-retry taps. unbind reverses this by
 * nulling the delegate's fields and detaching the three listeners. It may run only once per
 * binding, because a second call throws.
 */
package cn.jalsavo.vplus.core.webview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.jalsavo.vplus.core.R;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;

public class AbstractWebViewWrapperCommUIDelegate_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which then uses that null to detect a repeated call.
   */
  private AbstractWebViewWrapperCommUIDelegate target;

  /**
   * Kept so unbind can still remove the click listener after it has nulled the delegate's own
   * field for the same view.
   */
  private View toolbarCloseView;

  private View toolbarBackView;

  private View errContainerView;

  public AbstractWebViewWrapperCommUIDelegate_ViewBinding(
      final AbstractWebViewWrapperCommUIDelegate target, View source) {
    this.target = target;

    View view;
    // Each findRequired lookup throws, naming the field, if the id is absent under source or the
    // view has the wrong type, so a layout missing any of these ids cannot be bound.
    target.mLLRootContainer = Utils.findRequiredViewAsType(source, R.id.llc_root_container, "field 'mLLRootContainer'", ViewGroup.class);
    target.mCommonTitleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'mCommonTitleBar'", CommonTitleBar.class);
    target.bottomLine = Utils.findRequiredView(source, R.id.title_bar_bottom_line, "field 'bottomLine'");
    view = Utils.findRequiredView(source, R.id.toolbar_close, "field 'mToolBarCloseContainer' and method 'onToolBarCloseContainerClick'");
    target.mToolBarCloseContainer = view;
    toolbarCloseView = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks, so a quick double tap does not
    // call the close handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onToolBarCloseContainerClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.toolbar_back, "field 'mToolbarBackContainer' and method 'onToolBarBackContainerClick'");
    target.mToolbarBackContainer = view;
    toolbarBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onToolBarBackContainerClick();
      }
    });
    target.mPlaceholderContainer = Utils.findRequiredViewAsType(source, R.id.h5_placeholder_container, "field 'mPlaceholderContainer'", ViewGroup.class);
    target.mErrTextView = Utils.findRequiredViewAsType(source, R.id.tv_empty_page_err_txt, "field 'mErrTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rl_empty_page_container, "field 'mErrContainer' and method 'onErrRefreshBtnTap'");
    // errContainerView keeps the raw view while the delegate gets it cast to ViewGroup, and
    // castView throws if it is not one.
    target.mErrContainer = Utils.castView(view, R.id.rl_empty_page_container, "field 'mErrContainer'", ViewGroup.class);
    errContainerView = view;
    // A tap anywhere on the error container, not only on a button inside it, calls
    // onErrRefreshBtnTap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onErrRefreshBtnTap();
      }
    });
    target.mSmartRefreshLayout = Utils.findRequiredViewAsType(source, R.id.srl_refresh_layout, "field 'mSmartRefreshLayout'", SmartRefreshLayout.class);
    target.mTitleBarRightContainer = Utils.findRequiredViewAsType(source, R.id.h5_toolbar_right_menu_box, "field 'mTitleBarRightContainer'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    AbstractWebViewWrapperCommUIDelegate target = this.target;
    // Reached on a second unbind, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLLRootContainer = null;
    target.mCommonTitleBar = null;
    target.bottomLine = null;
    target.mToolBarCloseContainer = null;
    target.mToolbarBackContainer = null;
    target.mPlaceholderContainer = null;
    target.mErrTextView = null;
    target.mErrContainer = null;
    target.mSmartRefreshLayout = null;
    target.mTitleBarRightContainer = null;

    // Removing the listeners stops the views from holding the anonymous listeners, which capture
    // the delegate.
    toolbarCloseView.setOnClickListener(null);
    toolbarCloseView = null;
    toolbarBackView.setOnClickListener(null);
    toolbarBackView = null;
    errContainerView.setOnClickListener(null);
    errContainerView = null;
  }
}
