/*
 * Declares the SDK entry points: reading the version, configuring the SDK against its server, and
 * opening a service. Configuration reports through ConfigListener, which has both a success and an
 * error callback. Opening a service reports only errors.
 */
package com.melvitix.ynrcc.openapi.service;

import android.app.Activity;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.melvitix.ynrcc.openapi.data.AccessServiceData;
import com.melvitix.ynrcc.openapi.data.ConfigData;
import com.melvitix.ynrcc.openapi.exception.OpenApiException;

@Keep
public interface OpenServiceApi {
    /**
     * 获取SDK版本信息
     */
    String getVersion();

    /**
     * 初始化sdk并配置服务器参数
     *
     * @param activity activity
     * @param configData configData
     * @param listener listener
     */
    void config(@NonNull Activity activity, @NonNull ConfigData configData, @NonNull ConfigListener listener);

    /**
     * 接入需要开通的服务
     *
     * @param activity activity
     * @param serviceData serviceData
     * @param listener listener
     */
    void access2Service(Activity activity, AccessServiceData serviceData, @NonNull Access2ServiceListener listener);

    /**
     * The result of config arrives here: success() once the configuration has been sent and
     * received, or error() with the failure.
     */
    interface ConfigListener {
        /**
         * 上送并获取配置成功
         */
        void success();

        /**
         * 上送并获取配置失败
         *
         * @param exception OpenApiException
         */
        void error(@NonNull OpenApiException exception);
    }

    /**
     * Has no success callback, so a caller of access2Service hears back only when opening the
     * service fails.
     */
    interface Access2ServiceListener {
        /**
         * 接入服务失败时传入异常信息
         *
         * @param exception OpenApiException
         */
        void error(@NonNull OpenApiException exception);
    }

}
