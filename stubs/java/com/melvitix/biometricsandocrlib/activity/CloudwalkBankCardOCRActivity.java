/*
 * Stand-in for the bank card OCR screen of the camera/OCR/liveness device SDK (a device SDK, not
 * rebuilt here): a plain replacement that lets the project's code run. The camera sees
 * bankcard.jpg in the camera folder; the card's fields beside it in bankcard.properties
 * (bankNumber, bankName) come back as extras.
 */
package com.melvitix.biometricsandocrlib.activity;

import android.content.Intent;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class CloudwalkBankCardOCRActivity extends CameraActivity {

    @Override
    String frameName() {
        return "bankcard.jpg";
    }

    @Override
    String prompt() {
        return "请将银行卡正面放入框内";
    }

    @Override
    void onCapture(File frame) {
        Properties fields = null;
        try {
            fields = frame == null ? null : fieldsOf(frame);
        } catch (IOException e) {
            fields = null;
        }
        if (fields == null || fields.getProperty("bankNumber") == null) {
            Toast.makeText(this, "未识别到银行卡，请重试", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra("bankNumber", fields.getProperty("bankNumber"));
        data.putExtra("bankName", fields.getProperty("bankName"));
        setResult(RESULT_OK, data);
        finish();
    }
}
