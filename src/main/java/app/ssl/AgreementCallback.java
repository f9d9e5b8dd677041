/*
 * Reports whether the user accepted the agreement, or refused with an error.
 */
package app.ssl;

import com.melvitix.ynrcc.openapi.exception.OpenApiException;

/**
 * 用户协议的同意/拒绝回调
 */
public interface AgreementCallback {
    public void onAgree();
    public void onRefuse(OpenApiException throwable);
}
