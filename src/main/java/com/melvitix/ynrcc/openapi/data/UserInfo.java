/*
 * A single process-wide instance, created by Holder on the first getInstance call; the volatile
 * field lets a user set on one thread be read on another.
 */
package com.melvitix.ynrcc.openapi.data;

/**
 * 授权登录用户信息（服务端返回的用户 JSON 文本）
 */
public final class UserInfo {

    private volatile String user;

    private UserInfo() {
    }

    public static UserInfo getInstance() {
        return Holder.INSTANCE;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    private static class Holder {
        private static final UserInfo INSTANCE = new UserInfo();
    }
}
