/*
 * Sends the mobile-number flows (request an OTP, read the bound number, bind, unbind, verify an
 * OTP) and turns each reply into a typed response. requestJson and parseJson form the shared path:
 * a form POST, then parsing that reports any bad body as a RegistrationException with
 * NETWORK_RESPONSE_PARSE_FAIL. Every call takes the access token from the holder it is given.
 */
package com.zalsabex.sdk.networking.service;

import errors.RegistrationException;

import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.networking.HttpClient;
import com.zalsabex.sdk.networking.model.BoundMobileNumberResponse;
import com.zalsabex.sdk.networking.model.GetOTPResponse;
import com.zalsabex.sdk.networking.model.UnBindMobileNumberResponse;
import com.zalsabex.sdk.networking.model.UpdateMobileNumberResponse;
import com.zalsabex.sdk.networking.model.VerifyOTPResponse;
import com.ixtefen.pay.android.PaymentResultType;

import auth.AccessTokenHolder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MobileNumberService {

  /**
   * authRequired is passed through to HttpClient.post. getOtp passes true, while the bind, unbind
   * and verify calls pass false.
   */
  static JSONObject requestJson(String url, Map params, boolean authRequired) throws RegistrationException {
    String response = HttpClient.getInstance().post(url, null, params, false, null, null, authRequired, HttpClient.ContentType.FORM);
    return parseJson(response);
  }

  /**
   * Catches every Exception from the JSONObject constructor, so callers see one
   * RegistrationException type for any unparseable reply rather than a JSONException.
   */
  static JSONObject parseJson(String response) throws RegistrationException {
    try {
      return new JSONObject(response);
    } catch (Exception e) {
      throw new RegistrationException(PaymentResultType.NETWORK_RESPONSE_PARSE_FAIL);
    }
  }

  public static GetOTPResponse getOtp(AccessTokenHolder token, String mobileNo, String region) throws RegistrationException {
    String url = SdkConfig.getSendSmsOtpUrl();
    Map params = new HashMap();
    params.put("access_token", token.getToken());
    params.put("mobile_no", mobileNo);
    params.put("region", region);
    // Sends getAppIdAsInt here, while getBoundMobileNumber sends getAppId under the same key.
    params.put("app_id", SdkFacade.getAppIdAsInt());
    return GetOTPResponse.parse(requestJson(url, params, true));
  }

  /**
   * The only GET here. It builds the response with a constructor instead of a static parse, and it
   * sends the String app id.
   */
  public static BoundMobileNumberResponse getBoundMobileNumber(AccessTokenHolder token) throws RegistrationException {
    String url = SdkConfig.getMobileInfoUrl();
    Map params = new HashMap();
    params.put("access_token", token.getToken());
    params.put("app_id", SdkFacade.getAppId());
    String response = HttpClient.getInstance().get(url, params, false, false, null);
    JSONObject json = parseJson(response);
    return new BoundMobileNumberResponse(json);
  }

  public static UnBindMobileNumberResponse unbindMobileNumber(AccessTokenHolder token, String mobileNo, String smsOtp) throws RegistrationException {
    String url = SdkConfig.getUnbindMobileUrl();
    Map params = new HashMap();
    params.put("access_token", token.getToken());
    params.put("mobile_no", mobileNo);
    params.put("sms_otp", smsOtp);
    params.put("app_id", SdkFacade.getAppIdAsInt());
    return UnBindMobileNumberResponse.parse(requestJson(url, params, false));
  }

  /**
   * Posts to the bind URL with the same four fields as unbind, so only the URL and response type
   * differ.
   */
  public static UpdateMobileNumberResponse updateMobileNumber(AccessTokenHolder token, String mobileNo, String smsOtp) throws RegistrationException {
    String url = SdkConfig.getBindMobileUrl();
    Map params = new HashMap();
    params.put("access_token", token.getToken());
    params.put("mobile_no", mobileNo);
    params.put("sms_otp", smsOtp);
    params.put("app_id", SdkFacade.getAppIdAsInt());
    return UpdateMobileNumberResponse.parse(requestJson(url, params, false));
  }

  /**
   * The globalOtp argument is sent under the same sms_otp key that bind and unbind use.
   */
  public static VerifyOTPResponse verifyOtp(AccessTokenHolder token, String mobileNo, String globalOtp) throws RegistrationException {
    String url = SdkConfig.getVerifySmsOtpUrl();
    Map params = new HashMap();
    params.put("access_token", token.getToken());
    params.put("mobile_no", mobileNo);
    params.put("sms_otp", globalOtp);
    params.put("app_id", SdkFacade.getAppIdAsInt());
    return VerifyOTPResponse.parse(requestJson(url, params, false));
  }
}
