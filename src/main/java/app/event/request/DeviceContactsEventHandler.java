/*
 * Handles the selectContact bridge action. It hands the H5 listener name to the ContactListener,
 * then asks for contacts permission on the delegate's activity. If granted, it starts the system
 * contact picker for request code 5; if refused, it answers the listener directly with an error
 * message.
 */
package app.event.request;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;

import app.event.EventResponse;
import app.webview.delegate.PhotoAlbumUtils;

import cn.jalsavo.vplus.core.app.ViewPlus;
import cn.jalsavo.vplus.core.util.base64.Base64Util;
import cn.jalsavo.vplus.core.util.ui.ViewUtil;
import cn.jalsavo.vplus.core.webview.event.BaseEvent;
import cn.jalsavo.vplus.core.webview.event.model.EventParams;
import cn.jalsavo.vplus.core.webview.event.model.EventResData;
import cn.jalsavo.vplus.core.webview.jsbridgehandler.exception.JSBridgeException;

/**
 * 通讯录事件（DeviceContactsContractEvent）。
 * selectContact: the activity records the H5 listener and, once reading the contacts is allowed,
 * the system contact picker opens for request 5; the activity's result sends ContactName and
 * PhoneNum to the listener.
 */
public class DeviceContactsEventHandler extends BaseEvent {

    /**
     * 记录接收所选联系人的H5监听函数名
     */
    public interface ContactListener {
        void onContactSelected(String callback);
    }

    public final ContactListener listener;

    public DeviceContactsEventHandler(ContactListener listener) {
        this.listener = listener;
    }

    @Override
    public EventResData doAction(EventParams params) throws JSBridgeException {
        // Unknown actions give null; selectContact is the only supported action.
        EventResData eventResData = null;
        switch (params.getAction()) {
            case "selectContact":
                eventResData = selectContact(params.getListener());
                break;
        }
        return eventResData;
    }

    public final EventResData selectContact(String callback) {
        // The listener is recorded before the activity check, so it is stored even when nothing
        // opens.
        this.listener.onContactSelected(callback);
        final Activity activity = getDelegate().getActivity();
        // If the activity is gone, no permission request or picker happens and H5 gets only the
        // immediate success.
        if (ViewUtil.activityIsLiving(activity)) {
            // 读取所选联系人的电话号码需要通讯录权限
            PhotoAlbumUtils.requestContactsPermission(activity, granted -> {
                if (granted) {
                    // withStartOtherActivity(true) is set right before leaving for the picker, as
                    // the photo album handler also does before its gallery.
                    ViewPlus.getConfigurator().withStartOtherActivity(true);
                    activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 5);
                } else {
                    // On refusal the listener gets EventResponse.of with an empty first argument
                    // and the Base64 of the refusal text.
                    safetyCallH5(callback, EventResponse.of("", Base64Util.base64EncodeToStr("用户未授予读取通讯录权限")).toJson());
                }
            });
        }
        // Success is returned at once, before the user has answered the permission prompt or the
        // picker.
        return EventResponse.success();
    }

    @Override
    public String[] getSupportActions() {
        return new String[]{"selectContact"};
    }
}
