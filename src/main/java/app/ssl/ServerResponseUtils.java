/*
 * Interprets JSON responses from the server: a response counts as a success only when its
 * ReturnCode is 000000. Error responses become an OpenApiException or a plain message string.
 * Fallback texts cover an empty object, a missing code and a parse failure. The role.invalid_user
 * code also clears the stored user id when it is turned into an exception.
 */
package app.ssl;

import android.text.TextUtils;

import app.webview.delegate.PhotoAlbumUtils;

import cn.jalsavo.vplus.core.app.ViewPlus;
import cn.jalsavo.vplus.core.exception.ViewPlusException;
import cn.jalsavo.vplus.core.util.log.LoggerProxy;

import com.alibaba.fastjson.JSONObject;
import com.melvitix.ynrcc.openapi.exception.OpenApiException;
import com.melvitix.ynrcc.openapi.service.YNRCCOpenServiceApi;

public class ServerResponseUtils {

    static {
        // Runs once when the class is loaded, before any method here is first used.
        ViewPlus.getHandler();
    }

    /**
     * An empty object, a missing code or any other code gives false, for example ReturnCode
     * 000001. A null response fails inside the try and is rethrown as ViewPlusException.
     */
    public static boolean isSuccess(JSONObject response) throws ViewPlusException {
        try {
            if (!response.isEmpty()) {
                String returnCode = response.getString("ReturnCode");
                if (!TextUtils.isEmpty(returnCode) && returnCode.equals("000000")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            LoggerProxy.e(e, "解析服务端返回数据（需要json字符串）出错");
            throw new ViewPlusException("解析服务端返回数据[json字符串]出错");
        }
    }

    private final static String EXIST_LOGIN_DEV_CHANGE = "role.invalid_user";

    /**
     * Never throws: every path, including a null response caught below, returns an
     * OpenApiException carrying a message for display.
     */
    public static OpenApiException parseErrorResponse(JSONObject response) {
        try {
            if (!response.isEmpty()) {
                String returnCode = response.getString("ReturnCode");
                if (!TextUtils.isEmpty(returnCode)) {
                    int code = -1;
                    switch (returnCode) {
                        // A role.invalid_user code also clears the stored user id before the error
                        // is built.
                        case EXIST_LOGIN_DEV_CHANGE:
                            // 清除当前userId
                            YNRCCOpenServiceApi.getInstance().clearUserId();
                            code = 0;
                            break;
                        default:
                            break;
                    }
                    // Each branch returns the message taken by PhotoAlbumUtils.extractMessage,
                    // with a fixed fallback text, and the server-error code.
                    switch (code) {
                        case 0:
                            return new OpenApiException(
                                    PhotoAlbumUtils.extractMessage(response, "未解析到错误消息"), OpenApiException.ERR.SERVER_ERR_MSG.getCode());
                        default:
                            return new OpenApiException(
                                    PhotoAlbumUtils.extractMessage(response, "未解析到错误消息"), OpenApiException.ERR.SERVER_ERR_MSG.getCode());
                    }

                } else {
                    // 未解析到 ReturnCode
                    return new OpenApiException("服务端响应状态码为空", OpenApiException.ERR.SERVER_ERR_MSG.getCode());
                }
            }  else {
                // An empty object maps to the library's NULL_MSG error.
                return new OpenApiException(OpenApiException.ERR.NULL_MSG);
            }
        } catch (Exception e) {
            LoggerProxy.e(e, "处理服务端返回字符串出错");
            return new OpenApiException("服务端返回的不是一个正确的json字符串",
                    OpenApiException.ERR.SERVER_ERR_MSG.getCode());
        }
    }

    /**
     * Gives the same messages as parseErrorResponse but as plain text, and does not clear the user
     * id for role.invalid_user.
     */
    public static String getErrorMessage(JSONObject response) {
        try {
            if (!response.isEmpty()) {
                String returnCode = response.getString("ReturnCode");
                if (!TextUtils.isEmpty(returnCode)) {
                    return PhotoAlbumUtils.extractMessage(response, "未解析到错误消息");
                } else {
                    // 未解析到 ReturnCode
                    return "服务端响应状态码为空";
                }
            }  else {
                return OpenApiException.ERR.NULL_MSG.getMessage() ;
            }
        } catch (Exception e) {
            return "服务端返回的不是一个正确的json字符串";
        }
    }

    /**
     * 获取异常信息
     *
     * @param t Throwable
     * @return 异常信息，为空时返回默认提示
     */
    public static String getThrowableMessage(Throwable t) {
        // Only null is replaced by the default text; an empty message is returned as it is.
        String msg = t.getMessage();
        if (msg != null) {
            return msg;
        } else {
            return "请求出错，请稍后再试！";
        }
    }

}
