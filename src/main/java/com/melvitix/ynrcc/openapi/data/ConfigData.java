/*
 * Base input holding one data string; validateData throws an OpenApiException when StringUtil
 * reports it empty, and AccessServiceData runs this check before its own.
 */
package com.melvitix.ynrcc.openapi.data;

import com.melvitix.ynrcc.openapi.exception.OpenApiException;
import com.melvitix.ynrcc.openapi.utils.StringUtil;

import lombok.Data;

@Data
public class ConfigData {
  public String data;

  public ConfigData(String data) {
    this.data = data;
  }

  public void validateData() throws OpenApiException {
    if (StringUtil.isEmpty(this.data)) throw new OpenApiException(OpenApiException.ERR.COMMON_CONFIG_PARAMS_IS_EMPTY);
  }
}
