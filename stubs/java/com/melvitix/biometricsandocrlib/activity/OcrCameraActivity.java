/*
 * Stand-in for the ID card OCR screen of the camera/OCR/liveness device SDK (a device SDK, not
 * rebuilt here): a plain replacement that lets the project's code run. The int extra the caller
 * passes picks the side (0: the front with the photo, else the back). The camera sees
 * idcard_front.jpg or idcard_back.jpg in the camera folder, the fields beside it in
 * idcard_front.properties (id, name, sex, race, address) or idcard_back.properties (authority,
 * validdate1, validdate2) come back as extras with "front_or_back", and the picture is kept in
 * the app's files with its path in Hawk under "front" or "back".
 */
package com.melvitix.biometricsandocrlib.activity;

import android.content.Intent;
import android.widget.Toast;

import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class OcrCameraActivity extends CameraActivity {

    private String side() {
        return getIntent().getIntExtra("", 1) == 0 ? "front" : "back";
    }

    @Override
    String frameName() {
        return "idcard_" + side() + ".jpg";
    }

    @Override
    String prompt() {
        return "front".equals(side()) ? "请将身份证人像面放入框内" : "请将身份证国徽面放入框内";
    }

    @Override
    void onCapture(File frame) {
        if (frame == null) {
            Toast.makeText(this, "未识别到身份证，请重试", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Properties fields = fieldsOf(frame);
            File dir = new File(getFilesDir(), "ocr");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("can't create " + dir);
            }
            File kept = new File(dir, frame.getName());
            try (OutputStream out = new FileOutputStream(kept)) {
                out.write(read(frame));
            }
            if (!Hawk.isBuilt()) {
                Hawk.init(this).build();
            }
            Hawk.put(side(), kept.getPath());

            Intent data = new Intent();
            data.putExtra("front_or_back", side());
            for (String key : fields.stringPropertyNames()) {
                data.putExtra(key, fields.getProperty(key));
            }
            setResult(RESULT_OK, data);
            finish();
        } catch (IOException e) {
            Toast.makeText(this, "身份证识别失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
