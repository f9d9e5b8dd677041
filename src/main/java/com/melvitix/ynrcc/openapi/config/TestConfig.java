/*
 * Static setters that overwrite the two shared base URLs in RequestConfig; the change is global
 * and affects everything read afterwards.
 */
package com.melvitix.ynrcc.openapi.config;

import app.request.RequestConfig;

/**
 * 配置类
 */
public class TestConfig {
    public static void setHostUrl(String hostUrl) {
        RequestConfig.pwebBaseUrl = hostUrl;
    }

    public static void setWebUrl(String webUrl) {
        RequestConfig.openBaseUrl = webUrl;
    }
}
