/*
 * Stand-in for the liveness set-up of the camera/OCR/liveness device SDK (a device SDK, not
 * rebuilt here): a plain replacement written from this project's calls. It keeps the settings,
 * starts the liveness screen (LiveStartActivity) for request 11 with the caller's listener name,
 * and passes the caller's server verdict (setFaceLiveResult) on to the result callback.
 */
package com.melvitix.biometricsandocrlib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.melvitix.biometricsandocrlib.callback.LivessCallBack;
import com.melvitix.biometricsandocrlib.callback.ResultCallBack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Bulider {

    /** Request code of the liveness screen; backing out of it returns RESULT_CANCELED with "listener". */
    public static final int REQUEST_CODE = 11;
    /** The server verdict that means the face passed. */
    public static final int FACE_LIVE_PASSED = 0;

    /** Folder the liveness screen saves its pictures to. */
    public static String publicFilePath;

    /** The set-up of the liveness screen started last. */
    static Bulider current;

    String licence = "";
    LivessCallBack livessCallBack;
    ResultCallBack resultCallBack;
    boolean serverLive;
    boolean resultPage;
    final List<Integer> actions = new ArrayList<>();
    boolean showPrompt = true;
    int maxRetries = 1;

    public Bulider setLicence(String licence) {
        this.licence = licence;
        return this;
    }

    public Bulider setLivessFace(LivessCallBack callBack) {
        this.livessCallBack = callBack;
        return this;
    }

    /** true: the captured face goes to the LivessCallBack for the caller's server to judge. */
    public Bulider isServerLive(boolean serverLive) {
        this.serverLive = serverLive;
        return this;
    }

    /** true: the server verdict is shown to the user. */
    public Bulider isResultPage(boolean resultPage) {
        this.resultPage = resultPage;
        return this;
    }

    public Bulider setPublicFilePath(String path) {
        publicFilePath = path;
        return this;
    }

    public Bulider setResultCallBack(ResultCallBack callBack) {
        this.resultCallBack = callBack;
        return this;
    }

    /**
     * @param list       the actions the user may be asked to do
     * @param count      how many of them are asked
     * @param random     true: they are picked at random, else the first count in order
     * @param showPrompt true: the screen names the actions to do
     * @param maxRetries how many captures without a face end the check as failed
     */
    public Bulider setLives(ArrayList<Integer> list, int count, boolean random, boolean showPrompt, int maxRetries) {
        List<Integer> pool = new ArrayList<>(list);
        if (random) {
            Collections.shuffle(pool);
        }
        actions.clear();
        actions.addAll(pool.subList(0, Math.min(Math.max(count, 0), pool.size())));
        this.showPrompt = showPrompt;
        this.maxRetries = Math.max(maxRetries, 1);
        return this;
    }

    /** Opens the liveness screen; its result comes back for REQUEST_CODE with the listener name. */
    public void startActivityForResult(Activity activity, Class<?> cls, String listener) {
        current = this;
        Intent intent = new Intent(activity, cls);
        intent.putExtra("LICENCE", licence);
        intent.putExtra("listener", listener);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * The caller's server verdict on the face; shown when a result page was asked for, then handed
     * to the result callback.
     */
    public void setFaceLiveResult(Context context, int resultCode, int faceLiveResult) {
        boolean passed = resultCode == FACE_LIVE_PASSED;
        String message = passed ? "活体检测通过" : "活体检测未通过(" + resultCode + ")";
        if (resultPage) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
        if (resultCallBack != null) {
            resultCallBack.result(passed, false, passed ? null : message, passed ? 1d : 0d, faceLiveResult, null, null);
        }
    }
}
