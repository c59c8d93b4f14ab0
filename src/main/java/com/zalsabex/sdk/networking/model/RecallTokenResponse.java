/*
 * Gson-mapped list of recall tokens. The field starts as an immutable empty list, so a response
 * without "tokens" yields no entries.
 */
package com.zalsabex.sdk.networking.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class RecallTokenResponse extends BaseResponse {

  @SerializedName("tokens")
  private List<RecallToken> tokens = Collections.emptyList();

  public List<RecallToken> getTokens() {
    return tokens;
  }
}
