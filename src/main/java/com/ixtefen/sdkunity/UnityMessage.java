/*
 * Provides the single shared serialiser and sender for results going from this plugin to Unity. It
 * holds one Gson instance with hand-written serializers for SecurityVerifierBindInfo and
 * SwapTokenInfo. The Object and JSONObject overloads of sendToUnity first turn their argument into
 * a string. Each overload then ends in the String overload, which logs the text and delivers it
 * through UnityPlayer.UnitySendMessage.
 */
package com.ixtefen.sdkunity;

import com.zalsabex.sdk.account.security.model.SecurityVerifierBindInfo;
import com.zalsabex.sdk.account.security.model.SwapTokenInfo;
import com.zalsabex.sdk.plugin.PluginData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.util.Hashtable;

import org.json.JSONObject;

/**Sends messages to the GarenaMSDK object of the Unity plugin */
public class UnityMessage {
	/**
	 * Created when the class loads, so getInstance never returns null and every caller shares the
	 * same Gson configuration.
	 */
	private static final UnityMessage instance = new UnityMessage();
	private final String objectName = "GarenaMSDK";
	private Gson gson;
	
	private UnityMessage() {
		// initialize Gson
		gson = new GsonBuilder()
				.registerTypeAdapter(SecurityVerifierBindInfo.class, new JsonSerializer<SecurityVerifierBindInfo>() {
					@Override
					public JsonElement serialize(SecurityVerifierBindInfo src, Type typeOfSrc, JsonSerializationContext context) {
						JsonObject json = new JsonObject();
						json.addProperty("mobile", src.getMobile());
						json.addProperty("email", src.getEmail());
						json.addProperty("mobileToBe", src.getMobileToBe());
						json.addProperty("emailToBe", src.getEmailToBe());
						json.addProperty("remainingCoolDownTime", src.getRemainingCoolDownTime());
						json.addProperty("isInCoolDown", src.isInCoolDown());
						return json;
					}
				})
				.registerTypeAdapter(SwapTokenInfo.class, new JsonSerializer<SwapTokenInfo>() {
					@Override
					public JsonElement serialize(SwapTokenInfo src, Type typeOfSrc, JsonSerializationContext context) {
						JsonObject json = new JsonObject();
						json.addProperty("token", src.getToken());
						json.addProperty("openId", src.getOpenId());
						return json;
					}
				})
				.create();
	}
	
	public static UnityMessage getInstance() {
		return instance;
	}
	
	public void sendToUnity(String funcName, Object argument) {
		// serialize
		String argument_serialized = null;
		// PluginData is reduced to its four fields in a Hashtable, which rejects null values, so a
		// null field here throws NullPointerException.
		if (argument instanceof PluginData) {
			PluginData plugin_result = (PluginData) argument;
			Hashtable<String, Object> temp = new Hashtable<String, Object>();
			temp.put("flag", plugin_result.flag);
			temp.put("status", plugin_result.status);
			temp.put("message", plugin_result.message);
			temp.put("source", plugin_result.source);
			argument_serialized = gson.toJson(temp);
		} else {
			argument_serialized = gson.toJson(argument);
		}
		sendToUnity(funcName, argument_serialized);
	}
	
	public String toJson(Object src) {
		return gson.toJson(src);
	}
	
	/**
	 * toString is called on the argument, so it must be non-null.
	 */
	public void sendToUnity(String funcName, JSONObject argument) {
		sendToUnity(funcName, argument.toString());
	}
	
	public void sendToUnity(String funcName, String argument) {
		SdkUnity.Log("@UnityMessage.sendToUnity(): " + funcName + ": " + argument);
		// Unity calls the method named funcName on the object named objectName, passing the
		// serialised string as its single argument.
		UnityPlayer.UnitySendMessage(objectName, funcName, argument);
	}
}
