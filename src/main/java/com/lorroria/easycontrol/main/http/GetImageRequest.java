/*
 * Requests the images address, optionally with a suffix, and parses the reply's data.all_themes
 * array into a list of Theme objects.
 */
package com.lorroria.easycontrol.main.http;

import android.content.Context;

import com.lorroria.easycontrol.main.bean.Theme;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Describe: 图片请求
 */
public class GetImageRequest extends BaseRequest {

	public User currentUser = null;
	public String jsonUser = "";

	public ArrayList<Theme> allThemes;
	private Context context;

	/** GetImageRequest，获取图片 */
	public GetImageRequest(Context context) {
		// get_image comes through DataProcessor, and no common device parameters are appended.
		super(BaseRequest.get_image,REQ_POST);
		this.context = context;
	}
	
	@Override
	protected void parseRemaingInfo(String strjson) throws ErrorMsg,JSONException {
			// The list is created on first use and cleared on every parse, so it holds only the
			// latest reply's themes.
			if (allThemes == null) {
				allThemes = new ArrayList<Theme>();
			}
			allThemes.clear();
			JSONObject respons = new JSONObject(strjson);
			if (respons.getString("status").equals("ok")) {
				JSONArray aThemesArr = respons.getJSONObject("data").getJSONArray("all_themes");
				for (int i = 0; i < aThemesArr.length(); i++) {
					JSONObject tmpFeed = aThemesArr.getJSONObject(i);
					Theme aTheme = new Theme(tmpFeed);
					allThemes.add(aTheme);
				}
			}
	}


	public GetImageRequest(Context context, String next) {
		// next is appended exactly as given, so it must already be a valid path or query tail.
		super(BaseRequest.get_image+next,REQ_POST);
		this.context = context;
	}

}
