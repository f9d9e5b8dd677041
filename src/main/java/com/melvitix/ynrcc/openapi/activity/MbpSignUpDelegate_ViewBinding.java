/*
 * Binds the sign-up screen's views onto a MbpSignUpDelegate and wires its confirm button, on top
 * of the base binding that handles the inherited views. The constructor fills six input fields on
 * the target and attaches a debounced click listener that calls clickCommit. unbind reverses this,
 * clearing the fields and the listener before handing over to the base class, and may run only
 * once.
 */
package com.melvitix.ynrcc.openapi.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvitix.ynrcc.openapi.R;

import org.angmarch.views.NiceSpinner;

public class MbpSignUpDelegate_ViewBinding extends AbstractBaseView_ViewBinding {
  /**
   * Held so unbind can clear the target; it becomes null after the first unbind, which is how a
   * second call is detected.
   */
  public MbpSignUpDelegate target3;

  /**
   * Kept only so unbind can detach its listener.
   */
  public View view2951;

  public MbpSignUpDelegate_ViewBinding(final MbpSignUpDelegate target3, View source) {
    // The base binding sets up the inherited views before the fields below are filled.
    super(target3, source);

    this.target3 = target3;

    // Each lookup throws if the layout lacks the id or holds a view of another type, so the layout
    // must contain all six inputs.
    target3.name = Utils.findRequiredViewAsType(source, R.id.mbp_et_input_name, "field 'name'", EditText.class);
    target3.mIdType = Utils.findRequiredViewAsType(source, R.id.mbp_spinner_id_type, "field 'mIdType'", NiceSpinner.class);
    target3.idNo = Utils.findRequiredViewAsType(source, R.id.mbp_et_input_id_no, "field 'idNo'", EditText.class);
    target3.acNo = Utils.findRequiredViewAsType(source, R.id.mbp_et_input_ac_no, "field 'acNo'", EditText.class);
    target3.trsMax = Utils.findRequiredViewAsType(source, R.id.mbp_et_trs_max, "field 'trsMax'", EditText.class);
    target3.dayMax = Utils.findRequiredViewAsType(source, R.id.mbp_et_day_max, "field 'dayMax'", EditText.class);
    view2951 = Utils.findRequiredView(source, R.id.mbp_btn_confirm, "method 'clickCommit'");
    // The debouncing listener filters out rapid repeat taps, so one double tap does not call
    // clickCommit twice.
    view2951.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target3.clickCommit();
      }
    });
  }

  @Override
  public void unbind() {
    MbpSignUpDelegate target3 = this.target3;
    if (target3 == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target3 = null;

    target3.name = null;
    target3.mIdType = null;
    target3.idNo = null;
    target3.acNo = null;
    target3.trsMax = null;
    target3.dayMax = null;

    // The listener is removed before the reference is dropped, so the button no longer calls into
    // the target.
    view2951.setOnClickListener(null);
    view2951 = null;

    super.unbind();
  }
}
