/*
 * Parses a raw rebate-options response into an error code and, only when that code is SUCCESS, the
 * list of rebate options.
 */
package com.zalsabex.sdk.networking.model;

import com.ixtefen.pay.android.PaymentResultType;
import com.ixtefen.pay.android.ndk.RebateOptionItem;

import java.util.List;

public class RebatesResp extends BaseResp {

  private List<RebateOptionItem> rebates;

  public List<RebateOptionItem> getRebates() {
    return rebates;
  }

  /**
   * A null body yields the parse-fail code. Any non-success code returns early, so getRebates
   * stays null whenever the error code is not SUCCESS.
   */
  public static RebatesResp parse(String rawResponse) {
    RebatesResp rebatesResp = new RebatesResp();
    if( rawResponse == null ) {
      rebatesResp.errorCode = PaymentResultType.NETWORK_RESPONSE_PARSE_FAIL.getCode();
      return rebatesResp;
    }

    rebatesResp.errorCode = rebatesResp.parseErrorCode(rawResponse);
    if( rebatesResp.errorCode  != PaymentResultType.SUCCESS.getCode().intValue() ) {
      return rebatesResp;
    }

    rebatesResp.rebates = RebateOptionItem.parseList(rawResponse);
    return rebatesResp;
  }
}
