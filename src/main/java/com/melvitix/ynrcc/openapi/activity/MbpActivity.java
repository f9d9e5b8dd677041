/*
 * Host activity for the main web page and the bridge for native pickers and scanners started on
 * the page's behalf. onCreate reads name and url from the launch intent, configures ViewPlus and
 * initialises photo-album support, and setRootDelegate builds a MainWebDelegate from those two
 * values. The listener methods save callback names in fields. onActivityResult routes each result
 * by request code, builds an EventResponse JSON from intent extras, contacts queries or images
 * stored in Hawk, and passes it with the saved callback name to the chooser fragment's
 * safetyCallH5. Results are dropped silently when no chooser fragment is found.
 */
package com.melvitix.ynrcc.openapi.activity;

import app.callback.ActionCallback;
import app.event.EventResponse;
import app.event.request.CodeVerifyEvent;
import app.event.request.DeviceContactsEventHandler;
import app.event.request.DevicePhotoAlbumEventHandler;
import app.event.request.ScanActionHandler;
import app.request.RequestConfig;
import app.ssl.WebUploadHelper;
import app.webview.delegate.MainWebDelegate;
import app.webview.delegate.PhotoAlbumUtils;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.app.ActionBar;

import cn.jalsavo.vplus.core.activites.AbstractOnTouchMngProxyActivity;
import cn.jalsavo.vplus.core.app.ViewPlus;
import cn.jalsavo.vplus.core.delegates.AbstractViewPlusDelegate;
import cn.jalsavo.vplus.core.webview.AbstractWebViewWrapperCommUIDelegate;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.luck.picture.lib.config.PictureConfig;
import com.melvitix.ynrcc.openapi.R;
import com.orhanobut.hawk.Hawk;

public class MbpActivity extends AbstractOnTouchMngProxyActivity implements
        DeviceContactsEventHandler.ContactListener,
        DevicePhotoAlbumEventHandler.PhotoListener,
        ScanActionHandler.BankCardScanListener, ScanActionHandler.IdCardScanListener,
        CodeVerifyEvent.CodeVerifyListener, ActionCallback {
    /**
     * Read from the launch intent in onCreate and passed to MainWebDelegate in setRootDelegate.
     */
    public String name, url;
    /**
     * Holds only the most recent value, since each onContactSelected call overwrites it.
     */
    public String contactCallback = null; //联系人回调
    public String galleryCallback = null; //相册回调
    public String bankCardCallback = null; //银行卡扫描
    public String idCardCallback = null;  //身份证扫描
    /**
     * Passed to the configurator in onCreate.
     */
    public boolean appFirstLaunched = true;
    /**
     * Saves the name that the id-card result (request 7) will call back.
     */
    @Override
    public void onIdCardScan(String callback) {
        this.idCardCallback = callback;
    }

    /**
     * Saves the name that the bank-card result (request 8) will call back.
     */
    @Override
    public void onBankCardScan(String callback) {
        this.bankCardCallback = callback;
    }

    /**
     * Saves the name that the photo result (request 6) will call back.
     */
    @Override
    public void onPhotoSelected(String callback) {
        this.galleryCallback = callback;
    }

    /**
     * Saves the name that the contact result (request 5) will call back.
     */
    @Override
    public void onContactSelected(String callback) {
        this.contactCallback = callback;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    //startActivityForResult方法运行完后会来到这个方法
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Resets the start-other-activity flag on every result, whether OK, cancelled or of an
        // unhandled code.
        ViewPlus.getConfigurator().withStartOtherActivity(false);
        //选择为空
        if (resultCode == RESULT_CANCELED) {
            // On cancel the intent may be null and is forwarded as it is.
            switch (requestCode) {
                case 11:
                    WebUploadHelper.handleListenerResult(this, intent);
                    break;
                case PictureConfig.CHOOSE_REQUEST:
                    // The file-chooser result is forwarded on both cancel and OK.
                    WebUploadHelper.handleFileChooserResult(intent);
                    break;
                default:
                    break;
            }

        } else if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 6://相册
                    WebUploadHelper.handlePhotoResult(this, intent, galleryCallback);
                    break;
                case 7://身份证扫描
                    // The callback name is captured before the lookup, so the response goes to the
                    // name stored when the scan began.
                    String icCallbackStr = idCardCallback;
                    AbstractWebViewWrapperCommUIDelegate idCardPage =
                            WebUploadHelper.getChooserFragment(this);
                    if (idCardPage != null) {
                        // Only the exact extra "back" selects the back-side branch; any other
                        // value, or a missing extra, is treated as the front side.
                        if ("back".equals(intent.getStringExtra("front_or_back"))) {
                            // Reads the back-side image that Hawk stores under "back" and encodes
                            // it as Base64.
                            String base64 = PhotoAlbumUtils.toBase64(Hawk.get("back"));
                            String authority = intent.getStringExtra("authority");
                            String validDate1 = intent.getStringExtra("validdate1");
                            String validDate2 = intent.getStringExtra("validdate2");
                            // Each null extra is sent as "", so a scan with no authority returns
                            // "issue":"" instead of omitting the key.
                            String response = EventResponse.success()
                                    .putData("issue", authority == null ? "" : authority)
                                    .putData("startValid", validDate1 == null ? "" : validDate1)
                                    .putData("endValid", validDate2 == null ? "" : validDate2)
                                    .putData("image", base64 == null ? "" : base64).toJson();
                            idCardPage.safetyCallH5(icCallbackStr, response);
                        } else {
                            String base64 = PhotoAlbumUtils.toBase64(Hawk.get("front"));
                            String idcard = intent.getStringExtra("id");
                            String _address = intent.getStringExtra("address");
                            String _name = intent.getStringExtra("name");
                            String sex = intent.getStringExtra("sex");
                            String minZu = intent.getStringExtra("race");
                            String response = EventResponse.success()
                                    .putData("code", idcard != null ? idcard.trim() : "")
                                    .putData("address", _address == null ? "" : _address)
                                    .putData("name", _name == null ? "" : _name)
                                    .putData("gender", sex == null ? "" : sex)
                                    .putData("nation", minZu == null ? "" : minZu)
                                    .putData("image", base64 == null ? "" : base64).toJson();
                            idCardPage.safetyCallH5(icCallbackStr, response);
                        }
                    }
                    break;
                case 5: //选择联系人
                    String callbackStr = contactCallback;
                    Uri contactUri = intent.getData();
                    String[] contact = new String[2];
                    // Queries the contact URI that the picker returned and reads only the first
                    // row.
                    Cursor contactCursor = getContentResolver().query(contactUri, null, null, null, null);
                    if (contactCursor != null) {
                        if (contactCursor.getCount() > 0) {
                            contactCursor.moveToFirst();
                            contact[0] = contactCursor.getString(contactCursor
                                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            String contactId = contactCursor.getString(contactCursor
                                    .getColumnIndex(ContactsContract.Contacts._ID));
                            // Looks up phone rows by the contact's _ID and keeps only the first
                            // number found.
                            Cursor phoneCursor = getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{String.valueOf(contactId)}, null);
                            if (phoneCursor != null && phoneCursor.getCount() > 0) {
                                phoneCursor.moveToFirst();
                                contact[1] = phoneCursor
                                        .getString(phoneCursor
                                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            }
                            // Both cursors are closed on every path that opened them; contact
                            // becomes null when the query returns no cursor or an empty one.
                            if (phoneCursor != null) {
                                phoneCursor.close();
                            }
                            contactCursor.close();
                        } else {
                            contactCursor.close();
                            contact = null;
                        }
                    } else {
                        contact = null;
                    }
                    if (contact != null) {
                        String phoneNum = contact[1];
                        if (!StringUtils.isTrimEmpty(phoneNum)) {
                            // Dashes are removed before trimming, so "138-0000-0000 " becomes
                            // "13800000000".
                            if (phoneNum.contains("-")) {
                                phoneNum = phoneNum.replace("-", "");
                            }
                            phoneNum = phoneNum.trim();
                        } else {
                            phoneNum = null;
                        }
                        // A blank or missing number shows the permission toast and returns from
                        // the whole method, so the page gets no callback.
                        if (StringUtils.isTrimEmpty(phoneNum)) {
                            ToastUtils.showLong("联系人应用没有返回数据，请检查是否授予通讯录权限！");
                            return;
                        }
                        // 将数据返回前端H5
                        AbstractWebViewWrapperCommUIDelegate contactPage = WebUploadHelper
                                .getChooserFragment(this);
                        if (contactPage != null) {
                            // The contact name may still be null here, because only the phone
                            // number is checked.
                            contactPage.safetyCallH5(callbackStr, EventResponse.success()
                                    .putData("ContactName", contact[0])
                                    .putData("PhoneNum", phoneNum)
                                    .toJson());
                        }
                    } else {
                        ToastUtils.showLong("联系人应用没有返回数据，请检查是否授予通讯录权限！");
                    }
                    break;
                case PictureConfig.CHOOSE_REQUEST:
                    WebUploadHelper.handleFileChooserResult(intent);
                    break;
                case 8: //银行卡扫描
                    String card_callback = bankCardCallback;
                    AbstractWebViewWrapperCommUIDelegate bankCardPage = WebUploadHelper.getChooserFragment(this);
                    if (bankCardPage != null) {
                        // The card number is trimmed while the bank name is passed through
                        // unchanged.
                        String card_num = intent.getStringExtra("bankNumber");
                        String card_bank = intent.getStringExtra("bankName");
                        String response = EventResponse.success()
                                .putData("bankNumber", card_num.trim())
                                .putData("bankName", card_bank).toJson();
                        bankCardPage.safetyCallH5(card_callback, response);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // name and url are assigned before super.onCreate, so they are already in place whenever
        // the base class asks setRootDelegate for the root delegate.
        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        url = intent.getStringExtra("url");
        super.onCreate(savedInstanceState);
        ActionBar localActionBar = this.getSupportActionBar();

        if (localActionBar != null) {
            localActionBar.hide();
        }

        //每个fragment的背景色
        this.setDefaultFragmentBackground(R.color.fragment_bgc);

        // Registers this activity with ViewPlus and resets the start flags, passing
        // appFirstLaunched along.
        ViewPlus.getConfigurator().withStartOtherActivity(false)
                .withActivity(this)
                .withAppFirstLaunched(appFirstLaunched)
                .withStartThirdWebViewDelegateFlag(false);
        // Builds the request headers that the framework uses for the app's own H5 pages.
        ViewPlus.getConfigurator().withSelfH5CommParams(RequestConfig.buildHeaders(this));

        // 初始化选相册相关
        PhotoAlbumUtils.init(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * 设置Fragment代理
     */
    @Override
    public AbstractViewPlusDelegate setRootDelegate() {
        // The raw url is resolved first; name and the resolved url go to the web delegate.
        return MainWebDelegate.newInstance(name, RequestConfig.resolveUrl(url));
    }

    /**
     * Used as the ActionCallback, and it closes this activity.
     */
    @Override
    public void run() {
        // 关闭app
        finish();
    }

    /**
     * Verification results are ignored.
     */
    @Override
    public void onCodeVerify(String result) {

    }
}
