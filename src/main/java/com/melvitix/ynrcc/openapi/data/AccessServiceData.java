/*
 * Input for the third-party service access call: the inherited data string plus a type and an ID
 * number. validate runs three checks in order, data first, then the ID number's format, then type.
 * It throws the first failure it finds as an OpenApiException.
 */
package com.melvitix.ynrcc.openapi.data;

import com.blankj.utilcode.util.RegexUtils;
import com.melvitix.ynrcc.openapi.exception.OpenApiException;
import com.melvitix.ynrcc.openapi.utils.StringUtil;

import lombok.Getter;
import lombok.NonNull;

/**
 * 第三方服务接入接口 入参
 */
@Getter
public final class AccessServiceData extends ConfigData {
  @NonNull
  public String type;
  @NonNull
  public String idNo;

  public AccessServiceData(@NonNull String data, @NonNull String type, @NonNull String idNo) {
    super(data);
    this.type = type;
    this.idNo = idNo;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Requires an exact class match, so a subclass instance never equals this one.
    if (o == null || AccessServiceData.class != o.getClass()) return false;
    if (!super.equals(o)) return false;
    AccessServiceData that = (AccessServiceData) o;
    return type.equals(that.type) && idNo.equals(that.idNo);
  }

  @Override
  public int hashCode() {
    // Folds the parent hash with type, then with idNo, multiplying by 31 at each step to match the
    // fields compared in equals.
    return (super.hashCode() * 31 + type.hashCode()) * 31 + idNo.hashCode();
  }

  public void validate() throws OpenApiException {
    validateData();
    // Accepts only the 15- or 18-character ID card formats checked by RegexUtils.
    if (!RegexUtils.isIDCard15(this.idNo) && !RegexUtils.isIDCard18(this.idNo))
      throw new OpenApiException(OpenApiException.ERR.IDNO_ERR_MAG);
    // Reached only when idNo is valid, so if both idNo and type are bad, only the idNo error is
    // thrown.
    if (StringUtil.isEmpty(this.type))
      throw new OpenApiException(OpenApiException.ERR.ASD_TYPE_EMPTY);
  }
}
