/*
 * Holds the gateway's plain text and signature as public fields, which Lombok's @Getter also
 * exposes through getters.
 */
package com.melvitix.ynrcc.openapi.data;

import java.io.Serializable;

import lombok.Getter;

/**
 * 网关签约/支付/授权结果：服务端返回的明文与签名
 */
@Getter
public class GatewayPayRespData implements Serializable {
  public String plain;
  public String signature;

  public GatewayPayRespData(String plain, String signature) {
    this.plain = plain;
    this.signature = signature;
  }
}
