/*
 * Stand-in for the liveness screen of the camera/OCR/liveness device SDK (a device SDK, not
 * rebuilt here): a plain replacement that lets the project's code run. It names the actions the
 * Bulider picked; the camera sees face.jpg in the camera folder. The picture is saved to
 * Bulider.publicFilePath and, for a server check, handed to the LivessCallBack with its ticket
 * (else the result callback gets it). Backing out returns RESULT_CANCELED with the "listener"
 * extra; too many captures without a face end with a failed result (RESULT_FIRST_USER).
 */
package com.melvitix.biometricsandocrlib.activity;

import android.content.Intent;
import android.widget.Toast;

import com.melvitix.biometricsandocrlib.util.Base64Utils;
import com.melvitix.biometricsandocrlib.util.FileUtil;
import com.melvitix.biometricsandocrlib.util.ImgUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public class LiveStartActivity extends CameraActivity {

    private int misses;

    private Bulider bulider() {
        return Bulider.current != null ? Bulider.current : new Bulider();
    }

    @Override
    String frameName() {
        return "face.jpg";
    }

    @Override
    String prompt() {
        Bulider bulider = bulider();
        StringBuilder text = new StringBuilder("请正对屏幕");
        if (bulider.showPrompt) {
            for (Integer action : bulider.actions) {
                text.append("，动作").append(action);
            }
        }
        return text.toString();
    }

    @Override
    Intent cancelResult() {
        return new Intent().putExtra("listener", getIntent().getStringExtra("listener"));
    }

    @Override
    void onCapture(File frame) {
        Bulider bulider = bulider();
        if (frame == null) {
            misses++;
            if (misses < bulider.maxRetries) {
                Toast.makeText(this, "未检测到人脸，请重试", Toast.LENGTH_SHORT).show();
                return;
            }
            setResult(RESULT_FIRST_USER);
            finish();
            if (bulider.resultCallBack != null) {
                bulider.resultCallBack.result(false, false, "未检测到人脸", 0d, 0, null, null);
            }
            return;
        }
        byte[] face;
        try {
            face = read(frame);
            if (Bulider.publicFilePath != null && FileUtil.mkDir(Bulider.publicFilePath)) {
                try (OutputStream out = new FileOutputStream(new File(Bulider.publicFilePath, "face.jpg"))) {
                    out.write(face);
                }
            }
        } catch (IOException e) {
            Toast.makeText(this, "保存人脸图片失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        String ticket = ImgUtil.md5(Base64Utils.encode(face));
        setResult(RESULT_OK, new Intent().putExtra("listener", getIntent().getStringExtra("listener")));
        finish();
        if (bulider.serverLive) {
            if (bulider.livessCallBack != null) {
                bulider.livessCallBack.OnLivessSerResult(face, ticket, face, ticket, true);
            }
        } else if (bulider.resultCallBack != null) {
            HashMap<Integer, byte[]> images = new HashMap<>();
            for (Integer action : bulider.actions) {
                images.put(action, face);
            }
            bulider.resultCallBack.result(true, false, null, 1d, 1, face, images);
        }
    }
}
