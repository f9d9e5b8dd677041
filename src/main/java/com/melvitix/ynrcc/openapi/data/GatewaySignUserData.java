/*
 * Serializable holder of a sign-up user's name, ID type, ID number and account number, with Lombok
 * accessors and equality, and with both a no-argument and a full constructor.
 */
package com.melvitix.ynrcc.openapi.data;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class GatewaySignUserData implements Serializable {
  public String name;
  public String idType;
  public String idNo;
  public String acNo;

  public GatewaySignUserData(String name, String idType, String idNo, String acNo) {
    this.name = name;
    this.idType = idType;
    this.idNo = idNo;
    this.acNo = acNo;
  }
}
