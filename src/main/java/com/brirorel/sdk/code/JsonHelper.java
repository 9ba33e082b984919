/*
 * Converts server JSON for an ad SDK into Android and config objects. parseInitConfig reads the
 * init response into an AdConfigBuilder holding one PlacementConfig per placement id. It also
 * stores the "okid" value in the shared SpinKeyValueProvider. checkResponse turns a nonzero "code"
 * in a placement reply into an exception. toBundle and toStringArray flatten JSON values into a
 * Bundle or a String array.
 */
package com.brirorel.sdk.code;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelper {
	/**
	 * Returns null for a null object. Strings match before the wider CharSequence branch. Any
	 * other value, such as a nested JSONObject or JSONArray, is stored as its String.valueOf text.
	 */
	public static Bundle toBundle(JSONObject object) {
		if (object == null) {
			return null;
		}
		Object data;
		Iterator<String>  iterator = object.keys();
		Bundle bundle = new Bundle();
		String key;
		while (iterator.hasNext()) {
			key = iterator.next();
			data  = object.opt(key);
			if (data == null) {
				continue;
			}
			if (data instanceof Byte) {
				bundle.putByte(key, (Byte) data);
			} else if (data instanceof String) {
				bundle.putString(key, (String) data);
			} else if (data instanceof Character) {
				bundle.putChar(key, (Character) data);
			} else if (data instanceof Short) {
				bundle.putShort(key, (Short) data);
			} else if (data instanceof Integer) {
				bundle.putInt(key, (Integer) data);
			} else if (data instanceof Long) {
				bundle.putLong(key, (Long) data);
			} else if (data instanceof Float) {
				bundle.putFloat(key, (Float) data);
			} else if (data instanceof Double) {
				bundle.putDouble(key, (Double) data);
			} else if (data instanceof CharSequence) {
				bundle.putCharSequence(key,  (CharSequence) data);
			} else if (data instanceof byte[]) {
				bundle.putByteArray(key,  (byte[]) data);
			} else {
				bundle.putString(key, String.valueOf(data));
			}
		}
		return bundle;
	}
	/**
	 * Throws on empty input or malformed JSON, and when "log" or "lad" is empty. A duplicate
	 * placement id replaces the earlier entry in the map.
	 */
	public static AdConfigBuilder parseInitConfig(String data) throws Exception {
		if (TextUtils.isEmpty(data)) {
			throw new Exception("init response data error.");
		}
		Map<String, PlacementConfig> placements = new HashMap<>();
		JSONObject jo = new JSONObject(data);
		JSONObject api = jo.optJSONObject("api");
		JSONArray pls = jo.optJSONArray("pls");
		String log = api.optString("log", null);
		String lad = api.optString("lad", null);
		String al = api.optString("al", null);
		String cud = api.optString("cud", null);
		if (TextUtils.isEmpty(log) || TextUtils.isEmpty(lad)) {
			throw new NullPointerException("InitConfigError:Url not find.");
		}
		for (int i = 0; i < pls.length(); i++) {
			JSONObject item = pls.getJSONObject(i);
			// A missing or non-numeric id becomes "0", which is refused.
			String placementId = String.valueOf(item.optInt("id", 0));
			if ("0".equals(placementId)) {
				throw new NullPointerException("InitConfigError:PlacementId is 0.");
			}
			JSONArray crs = item.optJSONArray("crs");

			// Holds the template URL first (if "tml" is set), then every value of each "crs"
			// entry's "img" object, in array order.
			LinkedList<String> tasks = new LinkedList<>();
			if (crs != null && crs.length() != 0) {
				for (int j = 0; j < crs.length(); j++) {
					JSONObject crs_img = crs.getJSONObject(j).getJSONObject("img");
					Iterator<String> it = crs_img.keys();
					while (it.hasNext()) {
						tasks.add(crs_img.optString(it.next(), null));
					}
				}
			}
			String link = item.optString("link");
			String clickUrl = item.optString("click");
			item.optString("impr");
			String tml = item.optString("tml");
			int delay = item.optInt("fi", 0);
			int maxCaps = item.optInt("fc", 0);
			int capWindowHours = item.optInt("fu", 0);
			if (!TextUtils.isEmpty(tml)) {
				tasks.addFirst(tml);
			}
			PlacementConfig config = new PlacementConfig()
					.setPlacementName(placementId)
					.setPriority(item.optInt("type"))
					.setType(item.optInt("model"))
					.setLink(link)
					.setClickUrl(clickUrl)
					.setTemplateUrl(tml)
					.setTasks(tasks)
					.setDelay(delay)
					.setMaxCount(maxCaps)
					.setCapWindowHours(capWindowHours);
			// The callback tag is the placement's whole JSON text, taken from the array by index.
			placements.put(placementId, config
					.setEnabled(item.optInt("agb", 0) == 1)
					.setRetryCount(item.optInt("pt"))
					.setCallbackTag(pls.optString(i)));
		}
		JSONArray events_jsons = jo.optJSONArray("events");
		// Stays null, not an empty set, when "events" is missing or empty.
		Set<String> events = null;
		if (events_jsons != null && events_jsons.length() > 0) {
			events = new HashSet<>();
			int len = events_jsons.length();
			for (int i = 0; i < len; i++){
				events.add(events_jsons.optString(i));
			}
		}
		// Written only after every placement has parsed, so a failed parse leaves the stored value
		// untouched. A missing "okid" is stored as "".
		SpinKeyValueProvider.getInstance().putValue("okid", jo.optString("okid"));
		return new AdConfigBuilder()
				.setDuration(jo.optInt("d", 0))
				.setRefreshInterval(jo.optInt("ri", 0))
				.setLoadUrl(lad)
				.setAdditionalUrl(al)
				.setCustomUrl(cud)
				.setPlacements(placements)
				.setEvents(events)
				.setImageUrl(jo.optString("img"))
				.setMowConfig(jo.optJSONObject("mow"));
	}
	/**
	 * Returns false for empty data and true when "code" is missing or 0. For example, placement
	 * "12" with code 3 and msg "x" throws "Placement:12,ErrorCode:3,Message:x".
	 */
	public static boolean checkResponse(String placementId, String data)
			throws Exception {
		if (TextUtils.isEmpty(data)) {
			return false;
		}
		JSONObject jo = new JSONObject(data);
		int errorCode = jo.optInt("code");
		String errorMessage = jo.optString("msg");
		if (errorCode != 0) {
			throw new Exception("Placement:" + placementId + ",ErrorCode:" + errorCode
					+ ",Message:" + errorMessage);
		}
		return true;
	}
	/**
	 * Returns null for a null array. Each element becomes its string form, so [1,"a"] gives
	 * {"1","a"}.
	 */
	public static String[] toStringArray(JSONArray array) {
		if (array != null) {
			int length = array.length();
			String[] result = new String[length];
			for (int i = 0; i < length; i++) {
				result[i] = array.optString(i);
			}
			return result;
		}
		return null;
	}
}
