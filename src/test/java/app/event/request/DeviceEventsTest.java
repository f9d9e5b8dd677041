package app.event.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.ssl.SslManager;
import bankstandin.BankServer;
import bankstandin.BankStandInTestBase;

import cn.jalsavo.vplus.core.webview.AbstractWebViewWrapperCommUIDelegate;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.context.ViewPlusContextWebInterface;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.list.PlainListDialogAdapter;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.melvitix.biometricsandocrlib.activity.CloudwalkBankCardOCRActivity;
import com.melvitix.biometricsandocrlib.activity.LiveStartActivity;
import com.melvitix.biometricsandocrlib.activity.OcrCameraActivity;
import com.melvitix.ynrcc.openapi.activity.MbpActivity;
import com.melvitix.ynrcc.openapi.config.TestConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The H5 container's device features: page calls through the "ViewPlus"
 * JS interface, the pickers and scanners they start, and what reaches the page's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest extends BankStandInTestBase {

    /**
     * A new empty folder for each test, removed afterwards; it also holds the gallery pictures and
     * the served site.
     */
    @Rule
    public TemporaryFolder camera = new TemporaryFolder();
    private MbpActivity activity;

    @Before
    public void openPage() throws Exception {
        TestConfig.setHostUrl(bank.url("pweb/"));
        TestConfig.setWebUrl(bank.url("openbank/"));
        // A plain, fully set-up activity is the context for both SslManager calls, which run
        // before MbpActivity exists.
        AppCompatActivity merchant = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SslManager.initConfigurator(merchant);
        SslManager.initHttps(merchant);
        activity = Robolectric.buildActivity(MbpActivity.class, new Intent()
                .putExtra("name", "我的账户").putExtra("url", "UserHome/MyAccount")).setup().get();
        // Runs the tasks that setting up the activity queued on the main looper, before any test
        // touches the page.
        idle();
        System.setProperty("biometricsandocrlib.camera", camera.getRoot().getPath());
        // As on a device before the first pick: no picker has left its set-up behind.
        PictureSelectionConfig.destroy();
    }

    /** PictureSelector ignores an open that follows the last one within 800 ms. */
    private static void pickerCanOpen() throws InterruptedException {
        // Real time has to pass, so this sleeps the thread for 50 ms past the 800 ms window
        // instead of idling the looper.
        Thread.sleep(850);
    }

    private static void idle() {
        // Runs every task currently due on the main looper; tasks posted for later stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds, so work finishing on
        // other threads has time to post its answer. The condition is checked once more for the
        // assertion.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("waited too long", condition.getAsBoolean());
    }

    private WebView webView() {
        // The array lets the lambda hand the WebView out; null comes back if safetyUseWebView has
        // not run the callback by the time it returns.
        final WebView[] webView = new WebView[1];
        ((AbstractWebViewWrapperCommUIDelegate) activity.getTopFragment()).safetyUseWebView(w -> webView[0] = w);
        return webView[0];
    }

    private String lastJs() {
        // The script most recently passed to evaluateJavascript, which is how answers reach the
        // page's listener.
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    /** The page's JS call of event/action with params for its function listener. */
    private void call(String event, String action, String params, String listener) {
        // Calls the object registered under "ViewPlus" directly, as the page's script would.
        // event, action and listener go between quotes without escaping, and params must be JSON.
        // For example, ("ScanEvent", "ScanBankCard", "{}", "onCard") sends
        // {"event":"ScanEvent","action":"ScanBankCard","params":{},"listener":"onCard"}.
        ViewPlusContextWebInterface bridge = (ViewPlusContextWebInterface) shadowOf(webView()).getJavascriptInterface("ViewPlus");
        bridge.event("{\"event\":\"" + event + "\",\"action\":\"" + action + "\",\"params\":" + params
                + ",\"listener\":\"" + listener + "\"}");
        idle();
    }

    /** The JSON the page's function got in its last call, once js was run after an earlier one. */
    private JSONObject answerAfter(String earlier, String listener) throws InterruptedException {
        // A script equal to earlier does not count as an answer, so tests record lastJs just
        // before the step that should produce one.
        await(() -> lastJs() != null && !lastJs().equals(earlier));
        // The whole script must be one call of the listener; DOTALL lets the argument span several
        // lines.
        Matcher m = Pattern.compile("^" + listener + "\\((.*)\\)$", Pattern.DOTALL).matcher(lastJs());
        assertTrue(lastJs(), m.matches());
        // The argument is a JS string literal: wrapping it in brackets and parsing it as a String
        // array unescapes it, then that string is parsed as an object. For example,
        // onPhotos("{\"a\":1}") yields {"a":1}.
        return JSON.parseObject(JSON.parseObject("[" + m.group(1) + "]", String[].class)[0]);
    }

    /** The started activity's result handed back to MbpActivity, as the system does. */
    private void deliver(Intent started, Activity screen) {
        // Takes the code and intent the screen passed to setResult and hands them to MbpActivity
        // as the result of the started intent, then idles so its handling runs.
        ShadowActivity shadow = shadowOf(screen);
        shadowOf(activity).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** Presses the camera screen's shutter. */
    private static void shoot(Activity screen) {
        // The content frame's first child is the screen's layout; every Button directly in it is
        // clicked, and nested ones are not.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof Button) {
                root.getChildAt(i).performClick();
            }
        }
        idle();
    }

    /** The text of the latest toast (ToastUtils shows its text in its own view). */
    private static String toastText() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // A plainly made toast keeps its text in the shadow; one with a custom view does not, so
        // its text is looked up in the view.
        if (ShadowToast.getTextOfLatestToast() != null) {
            return ShadowToast.getTextOfLatestToast();
        }
        return textIn(toast.getView());
    }

    private static String textIn(View view) {
        // Searches depth first, and the first TextView found wins, even one with empty text;
        // returns null only when the tree has no TextView.
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = textIn(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private static String decode(String base64) {
        // Some answer fields arrive Base64-encoded; this turns one back into UTF-8 text.
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /** A JPEG of random pixels (hard to compress), width x height. */
    private static File jpeg(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Seeded with the width, so a given size always gives the same pixels.
        Random random = new Random(width);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Alpha is forced to 0xff, with 24 random colour bits per pixel; noise like this
                // keeps the quality-95 JPEG large.
                row[x] = 0xff000000 | random.nextInt(0x1000000);
            }
            bitmap.setPixels(row, 0, width, 0, y, width, 1);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private void cameraSees(String name, int width, int height, String fields) throws IOException {
        jpeg(new File(camera.getRoot(), name + ".jpg"), width, height);
        if (fields != null) {
            // The optional field file sits beside the picture under the same name and is written
            // as UTF-8.
            try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(camera.getRoot(), name + ".properties")), StandardCharsets.UTF_8)) {
                out.write(fields);
            }
        }
    }

    private Intent pickedImages(File... files) {
        List<LocalMedia> media = new ArrayList<>();
        for (File file : files) {
            LocalMedia m = new LocalMedia();
            m.setPath(file.getPath());
            media.add(m);
        }
        // Builds the result intent the picker would return for these paths.
        return PictureSelector.putIntentResult(media);
    }

    @Test
    public void galleryImagesReachThePageCompressedAsPhoneImgN() throws Exception {
        pickerCanOpen();
        // Of the two noise pictures, only the 1000 by 800 one is expected to be compressed.
        File big = jpeg(camera.newFile("big.jpg"), 1000, 800);
        File small = jpeg(camera.newFile("small.jpg"), 100, 80);
        call("DevicePhotoAlbumEvent", "openPhotoAlbum", "{\"count\":2}", "onPhotos");
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.luck.picture.lib.PictureSelectorActivity", gallery.getComponent().getClassName());
        // Recorded before the result arrives, so answerAfter accepts only the script that the
        // result produces.
        String opened = lastJs();

        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, pickedImages(big, small));
        JSONObject answer = answerAfter(opened, "onPhotos");
        File compressed = new File(answer.getString("phoneImg0"));
        // phoneImg0 is a new, smaller file that is still 1000 pixels wide, so the image was
        // re-encoded without being scaled down.
        assertNotEquals(big, compressed);
        assertTrue(compressed.length() > 0 && compressed.length() < big.length());
        assertEquals(1000, BitmapFactory.decodeFile(compressed.getPath()).getWidth());
        // Under the threshold an image goes as it is.
        assertEquals(small.getPath(), answer.getString("phoneImg1"));

        // A picked image that can no longer be read: the page is told, under the same key.
        pickerCanOpen();
        call("DevicePhotoAlbumEvent", "openPhotoAlbum", "{}", "onPhotos");
        gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        opened = lastJs();
        // gone.jpg is never written, so the picked path cannot be read.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, pickedImages(new File(camera.getRoot(), "gone.jpg")));
        assertTrue(answerAfter(opened, "onPhotos").getString("err").startsWith("选择图片出错["));
    }

    @Test
    public void showZipSizeZipsThePickedImagesAndToldThePage() throws Exception {
        pickerCanOpen();
        File small = jpeg(camera.newFile("small.jpg"), 120, 90);
        call("DevicePhotoAlbumEvent", "openPhotoAlbum", "{}", "showZipSize");
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        String opened = lastJs();

        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, pickedImages(small));
        JSONObject answer = answerAfter(opened, "showZipSize");
        // The zip is expected at the root of external storage, and zipSize is its length as a
        // string.
        File zip = new File(Environment.getExternalStorageDirectory(), "zipimage.zip");
        assertEquals(zip.getPath(), answer.getString("zipPath"));
        assertEquals(String.valueOf(zip.length()), answer.getString("zipSize"));
        try (ZipFile zipFile = new ZipFile(zip)) {
            // getSize is the entry's uncompressed size, so the picture went into the zip byte for
            // byte under its file name.
            assertEquals(small.length(), zipFile.getEntry("small.jpg").getSize());
        }
    }

    @Test
    public void fileChooserGetsThePickedFiles() throws Exception {
        pickerCanOpen();
        File one = jpeg(camera.newFile("one.jpg"), 50, 50);
        File two = jpeg(camera.newFile("two.jpg"), 50, 50);
        Uri[][] chosen = new Uri[1][];
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        // Opens the chooser as the WebView would for a file input, with no parameters; the
        // callback keeps the Uris it receives.
        chrome.onShowFileChooser(webView(), (ValueCallback<Uri[]>) value -> chosen[0] = value, null);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;

        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, pickedImages(one, two));
        // file: Uris, in the order the files were picked.
        assertArrayEquals(new Uri[]{Uri.fromFile(one), Uri.fromFile(two)}, chosen[0]);
    }

    /** The contacts app's data: one contact with a dashed number, one without a number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Phone queries are told apart by their URI prefix and name the contact by the first
            // selection argument; only contact 7 has a number, written with dashes and a trailing
            // space.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                if ("7".equals(args[0])) {
                    phones.addRow(new Object[]{"138-0000-1234 "});
                }
                return phones;
            }
            MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            // Any other URI is answered as a contact lookup: one row whose id is the URI's last
            // path segment.
            contact.addRow(new Object[]{uri.getLastPathSegment(), "7".equals(uri.getLastPathSegment()) ? "王芳" : "张伟"});
            return contact;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickedContactGivesNameAndNumberWithoutDashesAndOneWithoutNumberAToast() throws Exception {
        // Registered under the contacts authority so the activity's queries reach this provider;
        // the permission is granted so no prompt appears.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, Robolectric.setupContentProvider(Contacts.class));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        call("DeviceContactsContractEvent", "selectContact", "{}", "onContact");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // The picker is started with request code 5, and both receiveResult calls below reuse its
        // intent.
        assertEquals(5, picker.requestCode);
        String opened = lastJs();

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        JSONObject answer = answerAfter(opened, "onContact");
        assertEquals("王芳", answer.getString("ContactName"));
        // The dashes and the trailing space of 138-0000-1234 are gone.
        assertEquals("13800001234", answer.getString("PhoneNum"));

        // Contact 8 has no number, so the user gets a toast and the page gets no new script.
        String first = lastJs();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "8")));
        idle();
        assertEquals("联系人应用没有返回数据，请检查是否授予通讯录权限！", toastText());
        assertEquals(first, lastJs());
    }

    @Test
    public void scanBankCardGivesTheCardsNumberAndBank() throws Exception {
        // The camera is granted first, so the scanner starts at once rather than after a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The field file has spaces around the number, and the answer carries it trimmed.
        cameraSees("bankcard", 320, 200, "bankNumber= 6228480012345678901 \nbankName=农村信用社\n");
        call("ScanEvent", "ScanBankCard", "{}", "onCard");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8, scan.requestCode);
        String opened = lastJs();

        // The scanner screen is built from the intent MbpActivity started under request code 8,
        // then shot, and its result delivered.
        CloudwalkBankCardOCRActivity screen = Robolectric.buildActivity(CloudwalkBankCardOCRActivity.class, scan.intent).setup().get();
        shoot(screen);
        deliver(scan.intent, screen);
        JSONObject answer = answerAfter(opened, "onCard");
        assertEquals("6228480012345678901", answer.getString("bankNumber"));
        assertEquals("农村信用社", answer.getString("bankName"));
    }

    @Test
    public void scanIdCardGivesFrontAndBackFieldsWithTheCardImage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Front and back pictures with their fields; the front is scanned with type 0 and the back
        // with type 1, both under request code 7.
        cameraSees("idcard_front", 340, 214, "id=530102199001011234 \nname=李明\nsex=男\nrace=汉\naddress=昆明市五华区\n");
        cameraSees("idcard_back", 340, 214, "authority=昆明市公安局五华分局\nvaliddate1=20200101\nvaliddate2=20400101\n");

        call("ScanEvent", "ScanIDCard", "{\"type\":\"0\"}", "onIdCard");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, scan.requestCode);
        String opened = lastJs();
        OcrCameraActivity screen = Robolectric.buildActivity(OcrCameraActivity.class, scan.intent).setup().get();
        shoot(screen);
        deliver(scan.intent, screen);
        JSONObject front = answerAfter(opened, "onIdCard");
        // Field names change on the way to the page: id becomes code, sex becomes gender and race
        // becomes nation.
        assertEquals("530102199001011234", front.getString("code"));
        assertEquals("李明", front.getString("name"));
        assertEquals("男", front.getString("gender"));
        assertEquals("汉", front.getString("nation"));
        assertEquals("昆明市五华区", front.getString("address"));
        // image holds the camera picture's exact bytes, Base64-encoded.
        assertArrayEquals(Files.readAllBytes(new File(camera.getRoot(), "idcard_front.jpg").toPath()),
                Base64.decode(front.getString("image"), Base64.DEFAULT));

        call("ScanEvent", "ScanIDCard", "{\"type\":\"1\"}", "onIdCard");
        scan = shadowOf(activity).getNextStartedActivityForResult();
        // Recorded again so the back's answer can be told apart from the front's.
        opened = lastJs();
        screen = Robolectric.buildActivity(OcrCameraActivity.class, scan.intent).setup().get();
        shoot(screen);
        deliver(scan.intent, screen);
        JSONObject back = answerAfter(opened, "onIdCard");
        // On the back, authority becomes issue, and validdate1 and validdate2 become startValid
        // and endValid.
        assertEquals("昆明市公安局五华分局", back.getString("issue"));
        assertEquals("20200101", back.getString("startValid"));
        assertEquals("20400101", back.getString("endValid"));
        assertArrayEquals(Files.readAllBytes(new File(camera.getRoot(), "idcard_back.jpg").toPath()),
                Base64.decode(back.getString("image"), Base64.DEFAULT));
    }

    @Test
    public void refusedCameraPermissionAnswersTheListener() throws Exception {
        // No camera permission is granted here, so the call ends in a request for the camera
        // permission alone.
        call("ScanEvent", "ScanBankCard", "{}", "onCard");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        String asked = lastJs();

        // Answers the request with a refusal; ReturnMessage comes back Base64-encoded.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        JSONObject answer = answerAfter(asked, "onCard");
        assertEquals("用户未授予相机使用权限", decode(answer.getString("ReturnMessage")));
        // Drains every activity started so far, checking each one against the scanner screen.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(CloudwalkBankCardOCRActivity.class.getName(), String.valueOf(started.getComponent()));
        }
    }

    /**
     * Grants the camera, sends StartFaceCheck with params to listener onFace, and returns the
     * live-check intent started under request code 11.
     */
    private Intent startFaceCheck(String params) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        call("ScanEvent", "StartFaceCheck", params, "onFace");
        ShadowActivity.IntentForResult live = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LiveStartActivity.class.getName(), live.intent.getComponent().getClassName());
        assertEquals(11, live.requestCode);
        return live.intent;
    }

    @Test
    public void faceCheckSendsTheFaceToCheckFaceAndRegAndHandsOnTheAnswer() throws Exception {
        // A 480 by 640 face picture and no field file.
        cameraSees("face", 480, 640, null);
        Intent live = startFaceCheck("{\"name\":\"李明\",\"idType\":\"01\",\"\":\"530102199001011234\"}");
        String opened = lastJs();
        LiveStartActivity screen = Robolectric.buildActivity(LiveStartActivity.class, live).setup().get();
        shoot(screen);
        deliver(live, screen);

        JSONObject answer = answerAfter(opened, "onFace");
        assertEquals("000000", answer.getString("ReturnCode"));
        assertEquals("C0000001", answer.getString("cifNo"));

        // Someone the bank does not know gets the server's refusal.
        live = startFaceCheck("{\"name\":\"赵六\",\"idType\":\"01\",\"\":\"530102199001011234\"}");
        opened = lastJs();
        screen = Robolectric.buildActivity(LiveStartActivity.class, live).setup().get();
        shoot(screen);
        // This time the answer arrives after the shutter alone, without deliver.
        answer = answerAfter(opened, "onFace");
        assertEquals("face.customer.notfound", answer.getString("ReturnCode"));
    }

    @Test
    public void backingOutOfTheScannerTellsThePageTheUserWentBack() throws Exception {
        Intent live = startFaceCheck("{}");
        String opened = lastJs();
        LiveStartActivity screen = Robolectric.buildActivity(LiveStartActivity.class, live).setup().get();
        // Backs out of the live check; the delivered result gives the page 555555 with a plain
        // message, not a Base64 one.
        screen.onBackPressed();
        deliver(live, screen);
        JSONObject answer = answerAfter(opened, "onFace");
        assertEquals("555555", answer.getString("ReturnCode"));
        assertEquals("用户点击返回", answer.getString("ReturnMessage"));
    }

    /** Robolectric's WebView leaves its size to a browser engine it lacks; this one takes the size it is laid out at. */
    @Implements(WebView.class)
    public static class SizedWebView extends ShadowWebView {
        @RealObject
        private WebView real;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Runs View's own setFrame through the reflector, past the shadow, so layout gives the
            // WebView its real bounds.
            return reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
        }

        @ForType(View.class)
        interface ViewFrame {
            @Direct
            boolean setFrame(int left, int top, int right, int bottom);
        }
    }

    @Test
    @Config(shadows = SizedWebView.class)
    public void saveWebViewShotsPutsThePageImageIntoTheAlbum() throws Exception {
        // Advances the main looper's clock by 100 ms, running tasks posted with delays up to then
        // before the event is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        WebView page = webView();
        call("ScanEvent", "SaveWebViewShots", "{}", "onShot");

        // Waits until the album has received an insert named screenshot.png.
        await(() -> albumEntry("screenshot.png") != null);
        Bitmap shot = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "screenshot.png").getPath());
        // The saved image has exactly the WebView's laid-out size.
        assertEquals(page.getWidth(), shot.getWidth());
        assertEquals(page.getHeight(), shot.getHeight());
    }

    /** What the album got for the picture named name (the last one, when it has several). */
    private ContentValues albumEntry(String name) {
        // name is a regular expression matched against DISPLAY_NAME. Every matching insert into
        // external images must have RELATIVE_PATH Pictures, and the last one is returned, or null
        // if none matches.
        ContentValues entry = null;
        for (ShadowContentResolver.InsertStatement insert : shadowOf(activity.getContentResolver()).getInsertStatements()) {
            ContentValues values = insert.getContentValues();
            if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(insert.getUri())
                    && values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(name)) {
                assertEquals(Environment.DIRECTORY_PICTURES, values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
                entry = values;
            }
        }
        return entry;
    }

    @Test
    public void longPressedImageIsShownAndSavedToTheAlbum() throws Exception {
        // The page's image, served over HTTP like the pages' own.
        File site = camera.newFolder("site");
        Files.copy(new File("stubs/bank/bank-data.json").toPath(), new File(site, "bank-data.json").toPath());
        assertTrue(new File(site, "www").mkdir());
        jpeg(new File(site, "www/page.jpg"), 64, 48);
        BankServer server = BankServer.start(site);
        try {
            // The long press is made to land on an image whose URL is that file.
            shadowOf(webView()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, server.url("page.jpg")));

            assertTrue(shadowOf(webView()).getOnLongClickListener().onLongClick(webView()));
            // Item 0 of the long-press menu shows the picture; the viewer dialog takes over from
            // the menu once the image has loaded.
            MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
            ((PlainListDialogAdapter) DialogListExtKt.getListAdapter(menu)).itemClicked(0);
            await(() -> ShadowDialog.getLatestDialog() != menu);
            android.app.Dialog viewer = ShadowDialog.getLatestDialog();
            assertTrue(viewer.isShowing());
            ImageView shown = (ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
            // 64 pixels wide, as page.jpg was written.
            assertEquals(64, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

            assertTrue(shadowOf(webView()).getOnLongClickListener().onLongClick(webView()));
            // Item 1 saves the picture; the toast and an album entry named IMG_, digits, .jpg
            // confirm it.
            MaterialDialog second = (MaterialDialog) ShadowDialog.getLatestDialog();
            ((PlainListDialogAdapter) DialogListExtKt.getListAdapter(second)).itemClicked(1);
            await(() -> "图片已保存到相册".equals(toastText()));
            assertNotNull(albumEntry("IMG_\\d+\\.jpg"));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
