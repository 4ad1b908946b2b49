/*
 * Requests the list of all themes with the common device parameters and collects them into
 * allThemes in reply order. After a reply with status ok, the raw text is also saved in
 * preferences under lastAllthemes. The String constructor rebuilds the same set from such saved
 * text without using the network.
 */
package com.lorroria.easycontrol.main.http;

import android.content.Context;

import com.lorroria.easycontrol.main.bean.Theme;
import com.lorroria.easycontrol.main.util.PreferenceUtil;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Describe: 所有模板主题请求
 */
public class GetAllThemesRequest extends BaseRequest {

	public User currentUser = null;
	public String jsonUser = "";
	private Context context;

	/**
	 * LinkedHashSet keeps the server's order and drops entries that are equal under Theme's equals
	 * and hashCode.
	 */
	public LinkedHashSet<Theme> allThemes = new LinkedHashSet<Theme>();

	/** GetAllThemesRequest，获取现有的主题 */
	public GetAllThemesRequest(Context context) {
		super(DataProcessor.get_all_themes + getGeneralInfo(context),
				REQ_POST);
		this.context = context;
	}
	/** 解析返回的结果，获取现在的主题 */
	public GetAllThemesRequest(String strjson) {
			// Parse failures are only printed, leaving allThemes empty or partly filled. A reply
			// whose status is not ok leaves it empty.
			try {
				JSONObject respons = new JSONObject(strjson);
				
				if (respons.getString("status").equals("ok")) {
					allThemes.clear();
					JSONArray aThemesArr = respons.getJSONObject("data").getJSONArray("all_themes");
					for (int i = 0; i < aThemesArr.length(); i++) {
						JSONObject tmpFeed = aThemesArr.getJSONObject(i);
						Theme aTheme = new Theme(tmpFeed);
						allThemes.add(aTheme);
					}
				}
				 
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	

	@Override
	protected void parseRemaingInfo(String strjson) throws ErrorMsg,
			JSONException {
		// The reply is saved before parsing, so a reply that then fails to parse still replaces
		// the saved copy.
		PreferenceUtil.getInstance(context).save("lastAllthemes",
				strjson);

		JSONObject respons = new JSONObject(strjson);
		if (respons.getString("status").equals("ok")) {
			allThemes.clear();
			JSONArray aThemesArr = respons.getJSONObject("data").getJSONArray("all_themes");
			for (int i = 0; i < aThemesArr.length(); i++) {
				JSONObject tmpFeed = aThemesArr.getJSONObject(i);
				Theme aTheme = new Theme(tmpFeed);
				allThemes.add(aTheme);
			}
		}
	}

}
