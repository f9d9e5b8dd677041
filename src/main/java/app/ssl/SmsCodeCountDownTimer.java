/*
 * Drives the resend button for an SMS code. startCountDown runs a 60-second countdown that ticks
 * each second, during which the TextView is unclickable and shows the seconds left with the number
 * highlighted. When it ends, the label, colour and clickability are restored.
 */
package app.ssl;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvitix.ynrcc.openapi.R;

public class SmsCodeCountDownTimer extends CountDownTimer {
    //当调用start()方法后，倒计时就开始了

    public TextView textView;  // 显示倒计时的textview
    public Context context;    // 上下文对象

    /**
     * @param millisInFuture    总时间, 单位毫秒
     * @param countDownInterval 时间间隔，多久回调一次onTick
     */
    public SmsCodeCountDownTimer(TextView textView, Context context,long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.textView = textView;
        this.context = context;
    }

    public static void startCountDown(Context ctx, TextView tv) {
        // 60000 ms in total with a 1000 ms interval, so the label counts down from about 60
        // seconds.
        new SmsCodeCountDownTimer(tv,ctx,60000,1000).start();
    }

    /**
     * 定时过程调用
     *
     * @param millisUntilFinished 剩余时间
     */
    @Override
    public void onTick(long millisUntilFinished) {
        textView.setClickable(false);
        // Integer division drops the fraction: 59400 ms left shows as 59.
        textView.setText("获取验证码(" + millisUntilFinished / 1000 + "秒)");
        textView.setTextColor(ContextCompat.getColor(context, R.color.mbp_textGray));
        SpannableString s = new SpannableString(textView.getText().toString());
        ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.mbp_theme_red));
        // The six characters 获取验证码( come first, so for 获取验证码(59秒), length 10, the span covers
        // indices 6 to 8, the number and 秒, and leaves the closing bracket grey.
        s.setSpan(span, 6, s.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        textView.setText(s);
    }

    /**
     * 定时结束调用
     */
    @Override
    public void onFinish() {
        textView.setText("获取验证码");
        textView.setClickable(true);// 重新获得点击
        textView.setTextColor(ContextCompat.getColor(context, R.color.mbp_theme_red));
    }
}
