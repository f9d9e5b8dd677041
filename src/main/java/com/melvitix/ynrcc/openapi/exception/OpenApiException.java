/*
 * Defines the SDK's checked exception, which carries a numeric code alongside its message. Callers
 * either build it from one of the predefined ERR constants, copying that constant's message and
 * code, or pass free text with a code of their own. Listeners elsewhere receive these exceptions
 * as their failure result.
 */
package com.melvitix.ynrcc.openapi.exception;

import androidx.annotation.Keep;

import lombok.NonNull;

@Keep
public class OpenApiException extends Exception {
    /**
     * Public and mutable: the constructors set it, and setCode can overwrite it later, so getCode
     * returns whatever was stored last.
     */
    public int code;

    public OpenApiException(@NonNull ERR err) {
        super(err.message);
        this.code = err.code;
    }

    /**
     * 根据错误代码、错误文本生成异常对象
     * @param message 错误文本
     * @param code 错误代码
     */
    public OpenApiException(String message, int code) {
        // Free text with an arbitrary code. The gateway code pairs this with
        // ERR.HTTP_ERR_MSG.getCode() to keep server or network text under a known code.
        super(message);
        this.code = code;
    }


    /**
     * 逻辑错误时的错误定义
     */
    public enum ERR{

        //预加密异常状态码
        GET_SER_RAN_ERR_MSG("预加密失败，请稍后再试！",1),
        //加密异常状态码
        GET_SER_PWD_ERR_MSG("加密失败，请稍后再试！",2),
        //网络连接异常码
        NET_CAN_NOT_CONNECT_ERR_MSG("网络连接失败，请检查网络状态！",3),
        /**
         * Codes 1 to 8 cover local failures such as encryption, network, face scan and
         * permissions. Server and business codes start at 32769 and skip from 32777 to 32784, so
         * look codes up by constant, never by ordinal or arithmetic.
         */
        SCAN_FACE_FAILED("人脸识别失败，请重试！",4),
        /**
         * 以下为权限申请异常
         */
        //未授予应用读写手机存储权限
        PERMISSIONS_ERR_MSG_WRITEEXTERNALSTORAGE("未授予应用读写手机存储权限，相关功能将不能使用，请到手机设置中开启应用【读写手机存储】权限。 ", 5),
        //未授予应用相机权限
        PERMISSIONS_ERR_MSG_CAMERA("未授予应用相机权限，相关功能将不能使用，请到手机设置中开启应用【相机】权限。", 6),
        //未授予应用读取联系人权限
        PERMISSIONS_ERR_MSG_PHONE_NUMBER("未授予应用读取联系人权限，相关功能将不能使用，请到手机设置中开启应用【读取联系人】权限。", 7),
        //未授予应用获取手机信息权限
        PERMISSIONS_ERR_MSG_PHONE_ID("未授予应用获取手机信息权限，相关功能将不能使用，请到手机设置中开启应用【获取手机信息】权限。", 8),
        //通用配置参数为空错误
        COMMON_CONFIG_PARAMS_IS_EMPTY("通用配置参数为空错误", 32769),
        //未解析到服务器返回信息
        NULL_MSG("未解析到服务器消息", 32770),
        //返回用户数据为空错误
        USER_DATA_ERR_MSG("用户数据为空", 32771),
        //用户证件号码有误
        IDNO_ERR_MAG("证件号码有误", 32772),
        //平台未返回业务功能类型
        ASD_TYPE_EMPTY("业务功能类型为空", 32773),
        //平台端没有返回相应的业务逻辑数据错误
        FUN_DATA_NULL_ERR_MSG("服务端未返回应用业务数据，请稍后再试！", 32774),
        //未正确获取用户信息错误
        NULL_USER_ERR_MSG("未获取到授权登录用户信息", 32775),
        //用户未开通此功能
        NOT_HAVE_ABILITY("当前应用尚未开通此项服务", 32776),
        //该功能禁用
        FUN_CAN_NOT_USE("此项服务暂被停用", 32777),
        //授权登录会话锁超时
        OPERATION_TIMEOUT_ERR_MSG("授权登录会话超时，请重新访问此项服务进行再次授权！", 32784),
        //服务器返回的错误信息
        SERVER_ERR_MSG("服务器返回错误", 32785),
        //请求发生错误
        HTTP_ERR_MSG("请求出错，请稍后再试！", 32786),
        //应用当前状态处于禁用状态
        FUN_ERR_STATUS_MAG("此项服务维护中，敬请期待！", 32787),
        //网关用户数据为空
        GATE_WAY_PLAIN_NULL_ERR_MSG("网关用户数据为空", 32788),
        //网关签名数据为空
        GATE_WAY_SIGN_NULL_ERR_MAG("网关签名数据为空", 32789),
        //用户签约取消
        USER_CANCEL_SIGN_UP("用户已取消", 32790),
        /**
         * The lone semicolon ends the constant list, so new constants can go above it with a
         * trailing comma.
         */
        ;


        /**
         * Each enum constant exists once per process, so assigning to this public field changes
         * the code of every exception built from that constant afterwards.
         */
        public int code;

        /**
         * Public and non-final like code; a change here alters the message copied by every later
         * OpenApiException(ERR).
         */
        public String message;

        ERR(String message, int code){
            this.message=message;
            this.code=code;
        }

        public int getCode(){
            return code;
        }

        public String getMessage(){
            return message;
        }
    }

    public int getCode(){
        return code;
    }

    public void setCode(int code){
        this.code=code;
    }
}
