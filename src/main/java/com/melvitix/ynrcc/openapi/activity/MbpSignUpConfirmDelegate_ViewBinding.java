/*
 * Butter Knife binding for MbpSignUpConfirmDelegate. The constructor looks up each required view
 * by id in the root view and writes it into the fragment's public fields. It also wires the
 * get-code and confirm views to clickGetSms and clickCommit through debouncing click listeners.
 * unbind reverses this by clearing the fields and detaching the listeners, and it may succeed only
 * once per binding.
 */
package com.melvitix.ynrcc.openapi.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorvatix.mobile.pridator.PridaTorText;
import com.melvitix.ynrcc.openapi.R;

public class MbpSignUpConfirmDelegate_ViewBinding extends AbstractBaseView_ViewBinding {
  public MbpSignUpConfirmDelegate target;

  public View getSmsCodeView;

  public View confirmView;

  public MbpSignUpConfirmDelegate_ViewBinding(MbpSignUpConfirmDelegate target, View source) {
    // The base binding runs first, so inherited views are bound before this class's own fields.
    super(target, source);

    this.target = target;

    target.smsCode = Utils.findRequiredViewAsType(source, R.id.mbp_et_input_sms_code, "field 'smsCode'", EditText.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.mbp_set_input_trs_password, "field 'password'", PridaTorText.class);
    // The get-code view is both the mSms field and a click source, so it is found once and then
    // cast, and its description names both uses.
    View view = Utils.findRequiredView(source, R.id.mbp_tv_get_sms_code, "field 'mSms' and method 'clickGetSms'");
    target.mSms = Utils.castView(view, R.id.mbp_tv_get_sms_code, "field 'mSms'", TextView.class);
    getSmsCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.clickGetSms();
      }
    });
    target.name = Utils.findRequiredViewAsType(source, R.id.mbp_tv_name, "field 'name'", TextView.class);
    target.idType = Utils.findRequiredViewAsType(source, R.id.mbp_tv_id_type, "field 'idType'", TextView.class);
    target.idNo = Utils.findRequiredViewAsType(source, R.id.mbp_tv_idno, "field 'idNo'", TextView.class);
    target.acNo = Utils.findRequiredViewAsType(source, R.id.mbp_tv_acno, "field 'acNo'", TextView.class);
    target.trsLimit = Utils.findRequiredViewAsType(source, R.id.mbp_tv_trs_limit, "field 'trsLimit'", TextView.class);
    target.dayLimit = Utils.findRequiredViewAsType(source, R.id.mbp_tv_day_limit, "field 'dayLimit'", TextView.class);
    target.alreadySend = Utils.findRequiredViewAsType(source, R.id.mbp_tv_already_send_sms, "field 'alreadySend'", TextView.class);
    // The confirm view has no field; only its click handler is bound, and the view is kept in
    // confirmView so unbind can detach the listener.
    confirmView = Utils.findRequiredView(source, R.id.mbp_btn_confirm, "method 'clickCommit'");
    confirmView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.clickCommit();
      }
    });
  }

  @Override
  public void unbind() {
    MbpSignUpConfirmDelegate target = this.target;
    // A second unbind throws, because target is cleared by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.smsCode = null;
    target.password = null;
    target.mSms = null;
    target.name = null;
    target.idType = null;
    target.idNo = null;
    target.acNo = null;
    target.trsLimit = null;
    target.dayLimit = null;
    target.alreadySend = null;

    getSmsCodeView.setOnClickListener(null);
    getSmsCodeView = null;
    confirmView.setOnClickListener(null);
    confirmView = null;

    // Base bindings are cleared last, after this class's own fields and listeners.
    super.unbind();
  }
}
