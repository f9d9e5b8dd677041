/*
 * Binds the result screen's three TextViews onto MbpSignUpResultDelegate and wires its go-back
 * button to clickGoBackMer through a debounced listener. unbind clears the fields and the
 * listener, then calls the base unbind, and it throws if it is called a second time.
 */
package com.melvitix.ynrcc.openapi.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvitix.ynrcc.openapi.R;

public class MbpSignUpResultDelegate_ViewBinding extends AbstractBaseView_ViewBinding {
  /**
   * Non-null only between construction and the first unbind.
   */
  public MbpSignUpResultDelegate target4;

  public View view2958;

  public MbpSignUpResultDelegate_ViewBinding(final MbpSignUpResultDelegate target4, View source) {
    super(target4, source);

    this.target4 = target4;

    target4.acNo = Utils.findRequiredViewAsType(source, R.id.mbp_tv_pay_acno, "field 'acNo'", TextView.class);
    target4.perLimit = Utils.findRequiredViewAsType(source, R.id.mbp_tv_per_limit, "field 'perLimit'", TextView.class);
    target4.perDayLimit = Utils.findRequiredViewAsType(source, R.id.mbp_tv_per_day_limit, "field 'perDayLimit'", TextView.class);
    // After binding, only the listener needs this view, so it is kept in a field for unbind.
    view2958 = Utils.findRequiredView(source, R.id.mbp_btn_go_back, "method 'clickGoBackMer'");
    view2958.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target4.clickGoBackMer();
      }
    });
  }

  @Override
  public void unbind() {
    MbpSignUpResultDelegate target4 = this.target4;
    if (target4 == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Nulling the target first makes any later unbind fail fast.
    this.target4 = null;

    target4.acNo = null;
    target4.perLimit = null;
    target4.perDayLimit = null;

    view2958.setOnClickListener(null);
    view2958 = null;

    super.unbind();
  }
}
