/*
 * Reads the price list from a raw reply. parse sends the text through BaseResp's parsing, whose
 * parseJson override here converts the "channels" array with ApiClient.GSON. parseWithRebate then
 * drops the rebate of every item except those of one rebate.
 */
package com.zalsabex.sdk.networking.model;

import com.google.gson.reflect.TypeToken;
import com.ixtefen.pay.android.data.GGPayment;
import com.zalsabex.sdk.networking.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/** The server's price list: the payment channels and the items each sells. */
public class ChannelsResp extends BaseResp {
    private List<GGPayment.PaymentChannel> channels;

    public static ChannelsResp parse(String raw) {
        return parse(raw, new ChannelsResp());
    }

    /** The price list for one rebate: an item keeps its rebate only when it is that one. */
    public static ChannelsResp parseWithRebate(String raw, long rebateId) {
        // A reply that is not JSON leaves channels null, and the check below skips it.
        ChannelsResp resp = parse(raw);
        if (resp.channels != null) {
            for (GGPayment.PaymentChannel channel : resp.channels) {
                for (GGPayment.Denomination denomination : channel.getDenominations()) {
                    // For rebateId 7, an item with rebate id 7 keeps its rebate and one with 9 has
                    // clearRebate called; items change in place in the parsed list.
                    if (denomination.getRebateId() != rebateId) {
                        denomination.clearRebate();
                    }
                }
            }
        }
        return resp;
    }

    @Override
    protected void parseJson(JSONObject json) {
        super.parseJson(json);
        JSONArray list = json.optJSONArray("channels");
        // The array goes back to text so Gson can read it; channels stays null when "channels" is
        // absent or is not an array.
        channels = list == null ? null
                : ApiClient.GSON.fromJson(list.toString(), new TypeToken<List<GGPayment.PaymentChannel>>() { }.getType());
    }

    public List<GGPayment.PaymentChannel> getChannels() {
        return channels;
    }

    public void setChannels(List<GGPayment.PaymentChannel> channels) {
        this.channels = channels;
    }
}
