/*
 * Clickable, underline-free text span that opens the privacy policy page in MbpPolicyActivity.
 */
package app.ssl;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import com.melvitix.ynrcc.openapi.activity.MbpPolicyActivity;

import ui.span.NoUnderlineSpan;

/** 点击后打开用户隐私政策页面 */
public class PrivacyPolicyClickSpan extends NoUnderlineSpan {

    public final Activity activity;

    public PrivacyPolicyClickSpan(int color, Activity ctx) {
        super(color);
        this.activity = ctx;
    }

    @Override
    public void onClick(@NonNull View widget) {
        // Passes the page title and the address as the name and url extras.
        Intent intent = new Intent(activity, MbpPolicyActivity.class);
        intent.putExtra("name", "示例银行用户隐私政策");
        intent.putExtra("url", "https://bank.example/openbank/UserHome/PrivacyPolicyBook");
        activity.startActivity(intent);
    }
}
