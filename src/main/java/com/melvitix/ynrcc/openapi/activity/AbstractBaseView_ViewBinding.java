/*
 * Binds the views AbstractBaseView needs and unbinds them again. The constructor looks up the
 * required views by id, copies the title bar and close view into the target's fields and attaches
 * debouncing click listeners. The close view calls onToolBarCloseContainerClick and the back view
 * calls goBack. unbind clears those fields and listeners, and it may run only once.
 */
package com.melvitix.ynrcc.openapi.activity;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.jalsavo.vplus.core.R;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;

public  class AbstractBaseView_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks this binding as released.
   */
  public AbstractBaseView target;

  /**
   * Kept only so unbind can detach its listener.
   */
  public View closeView;

  public View backView;

  public AbstractBaseView_ViewBinding(final AbstractBaseView target, View source) {
    this.target = target;

    // findRequiredViewAsType throws with the quoted field name if the view is missing or has the
    // wrong type.
    target.mCommonTitleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'mCommonTitleBar'", CommonTitleBar.class);
    View view;
    view = Utils.findRequiredView(source, R.id.toolbar_close, "field 'mRLCommonTitleClose' and method 'onToolBarCloseContainerClick'");
    target.mRLCommonTitleClose = view;
    closeView = view;
    // ButterKnife's debouncing listener drops repeat clicks that arrive before the current click
    // has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onToolBarCloseContainerClick();
      }
    });
    // The back view is not stored on the target; it is held only in backView.
    view = Utils.findRequiredView(source, R.id.toolbar_back, "field 'mRLCommonTitleBack' and method 'onClickToolbarBack'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goBack();
      }
    });
    // Required lookup, so the constructor throws if the layout lacks this container.
    ViewGroup group = Utils.findRequiredViewAsType(source, R.id.h5_toolbar_right_menu_box, "field 'mTitleBarRightContainer'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    AbstractBaseView target = this.target;
    // A second unbind call fails here, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCommonTitleBar = null;
    target.mRLCommonTitleClose = null;

    // Removing the listeners releases the anonymous classes that hold the target.
    closeView.setOnClickListener(null);
    closeView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
