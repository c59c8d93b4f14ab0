/*
 * Base of the org.json replies: parseJson reads the "error" field into message and an error code,
 * and subclasses override it to read their own fields after calling it. The static parse(raw,
 * resp) drives parsing through parseErrorCode, so a subclass's parseJson runs by virtual dispatch.
 * A reply that is not JSON never reaches parseJson and leaves every subclass field at its Java
 * default.
 */
package com.zalsabex.sdk.networking.model;

import com.ixtefen.pay.android.PaymentResultType;
import com.zalsabex.sdk.networking.ErrorCodeMapper;

import org.json.JSONException;
import org.json.JSONObject;

/** A backend reply whose non-empty "error" names the failure; no error is SUCCESS. */
public class BaseResp {
    /**
     * Defaults to SUCCESS, so a reply that was never parsed counts as successful.
     */
    protected int errorCode = PaymentResultType.SUCCESS.getCode();
    protected String message = "";
    /** The reply's numeric result (a ResultCode's code). */
    protected int result;

    public BaseResp() {
    }

    public BaseResp(int result, int errorCode, String message) {
        this.result = result;
        this.errorCode = errorCode;
        this.message = message;
    }

    /** A reply that carries only its error. */
    public static BaseResp parse(JSONObject json) {
        BaseResp reply = new BaseResp();
        reply.parseJson(json);
        return reply;
    }

    protected void parseJson(JSONObject json) {
        message = json.optString("error", "");
        // Any non-empty error goes through the mapper; only an absent or empty "error" gives
        // SUCCESS.
        errorCode = message.isEmpty() ? PaymentResultType.SUCCESS.getCode() : ErrorCodeMapper.fromErrorString(message).getCode();
    }

    /** The error code of a raw reply; NETWORK_RESPONSE_PARSE_FAIL when it is not a JSON object. */
    protected int parseErrorCode(String raw) {
        try {
            parseJson(new JSONObject(raw));
        } catch (JSONException e) {
            // message keeps its earlier value; only the code marks the failure.
            errorCode = PaymentResultType.NETWORK_RESPONSE_PARSE_FAIL.getCode();
        }
        return errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return errorCode == PaymentResultType.SUCCESS.getCode();
    }

    public boolean hasError() {
        return !isSuccess();
    }

    /** resp with the error code of a raw reply, and what its parseJson reads. */
    protected static <T extends BaseResp> T parse(String raw, T resp) {
        resp.parseErrorCode(raw);
        return resp;
    }
}
