/*
 * Stand-in for the camera screen of the camera/OCR/liveness device SDK (a device SDK, not rebuilt
 * here): a plain replacement that lets the project's code run. There is no camera: what the
 * camera sees is read from the folder the run names in the system property
 * "biometricsandocrlib.camera" (images, and for the OCR screens the fields printed on the card as
 * UTF-8 properties files). The screen shows that image and a button that takes the picture; back
 * leaves with RESULT_CANCELED.
 */
package com.melvitix.biometricsandocrlib.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

abstract class CameraActivity extends Activity {

    /** System property naming the folder that holds what the camera sees. */
    static final String CAMERA_PROPERTY = "biometricsandocrlib.camera";

    TextView hint;
    Button shutter;

    /** The picture file this screen looks at, in the camera folder. */
    abstract String frameName();

    /** Text over the picture. */
    abstract String prompt();

    /** The shutter was pressed and the camera sees frame (null: it sees nothing). */
    abstract void onCapture(File frame);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, cancelResult());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        hint = new TextView(this);
        hint.setText(prompt());
        hint.setGravity(Gravity.CENTER);
        root.addView(hint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        File frame = cameraFile(frameName());
        if (frame != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            preview.setImageBitmap(BitmapFactory.decodeFile(frame.getPath(), options));
        }
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        shutter = new Button(this);
        shutter.setText("拍照");
        shutter.setOnClickListener(v -> onCapture(cameraFile(frameName())));
        root.addView(shutter, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /** The result data given when the user backs out (null: none). */
    Intent cancelResult() {
        return null;
    }

    /** The named file of the camera folder, or null when the camera does not see it. */
    static File cameraFile(String name) {
        String dir = System.getProperty(CAMERA_PROPERTY);
        if (dir == null) {
            return null;
        }
        File file = new File(dir, name);
        return file.isFile() ? file : null;
    }

    /** The fields printed next to an image (name.properties beside name.jpg); empty when none. */
    static Properties fieldsOf(File frame) throws IOException {
        Properties fields = new Properties();
        String name = frame.getName();
        int dot = name.lastIndexOf('.');
        File file = new File(frame.getParentFile(), (dot < 0 ? name : name.substring(0, dot)) + ".properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file);
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                fields.load(reader);
            }
        }
        return fields;
    }

    static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
