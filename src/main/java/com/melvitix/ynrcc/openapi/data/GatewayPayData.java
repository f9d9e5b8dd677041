/*
 * Gateway payment input made of a plain text and its signature, Serializable and with
 * Lombok-generated accessors. validate checks plain before signature, so when both are empty only
 * the plain error is thrown.
 */
package com.melvitix.ynrcc.openapi.data;

import com.melvitix.ynrcc.openapi.exception.OpenApiException;
import com.melvitix.ynrcc.openapi.utils.StringUtil;

import java.io.Serializable;

import lombok.Data;

/**
 * 网关支付入参
 */
@Data
public class GatewayPayData implements Serializable {
  public String plain;
  public String signature;

  public GatewayPayData(String plain, String signature) {
    this.plain = plain;
    this.signature = signature;
  }

  public void validate() throws OpenApiException {
    if (StringUtil.isEmpty(this.plain))
      throw new OpenApiException(OpenApiException.ERR.GATE_WAY_PLAIN_NULL_ERR_MSG);
    if (StringUtil.isEmpty(this.signature))
      throw new OpenApiException(OpenApiException.ERR.GATE_WAY_SIGN_NULL_ERR_MAG);
  }
}
