/*
 * Serializable record of one theme, filled either from a JSON object or through setters, plus
 * three flags that track whether its background, touch icon and transparent touch icon have been
 * downloaded. The JSON constructor copies each key only when present, so a missing key leaves the
 * field at its Java default: null for strings, 0 for ints. isAllDownloaded combines the three
 * flags, which only the setters change.
 */
package com.lorroria.easycontrol.main.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Theme implements Serializable {
	private String id;
	private int status;
	private String themeChineseName;
	private String themeEnglishName;

	/**
	 * bg name
	 */
	private String backgroundPicName;
	/**
	 * icon name
	 */
	private String touchIconName;
	/**
	 * iconTransparent name
	 */
	private String touchIconTransparentName;

	/**
	 * Stored as the raw string from "item_icon_color"; no parsing into a color value is done here.
	 */
	private String itemIconColor;
	/**
	 * Both stay 0 when the JSON lacks "download_count" or "price".
	 */
	private int downloadCount;
	private int price;
	/**
	 * Start false and are not read from JSON; a theme built from the server always reports nothing
	 * downloaded until the setters are called.
	 */
	private boolean bgDownloaded = false;
	private boolean iconDownloaded = false;
	private boolean iconTransDownloaded = false;

	public boolean isBgDownloaded() {
		return bgDownloaded;
	}

	public void setBgDownloaded(boolean bgDownloaded) {
		this.bgDownloaded = bgDownloaded;
	}

	public boolean isIconDownloaded() {
		return iconDownloaded;
	}

	public void setIconDownloaded(boolean iconDownloaded) {
		this.iconDownloaded = iconDownloaded;
	}

	public boolean isIconTransDownloaded() {
		return iconTransDownloaded;
	}

	public void setIconTransDownloaded(boolean iconTransDownloaded) {
		this.iconTransDownloaded = iconTransDownloaded;
	}

	public void setTouchIconTransparentName(String touchIconTransparentName) {
		this.touchIconTransparentName = touchIconTransparentName;
	}

	/**
	 * True only when all three files are marked; for example, background and icon done but
	 * transparent icon not yet gives false.
	 */
	public boolean isAllDownloaded() {
		return bgDownloaded && iconDownloaded && iconTransDownloaded;
	}

	public Theme() {
	}

	/**
	 * Keys map as "_id" to id, "theme_cname" and "theme_ename" to the two names, "background",
	 * "touch_icon" and "touch_icon_transparent" to the three file names.
	 */
	public Theme(JSONObject obj) {
		// A JSONException, such as "status" holding a non-numeric string, stops parsing at that
		// key: fields read before it keep their values and all later ones stay at defaults.
		try {
			if (obj.has("_id")) {
				this.id = obj.getString("_id");
			}
			if (obj.has("status")) {
				this.status = obj.getInt("status");
			}
			if (obj.has("theme_cname")) {
				this.themeChineseName = obj.getString("theme_cname");
			}
			if (obj.has("theme_ename")) {
				this.themeEnglishName = obj.getString("theme_ename");
			}
			if (obj.has("background")) {
				this.backgroundPicName = obj.getString("background");
			}
			if (obj.has("touch_icon")) {
				this.touchIconName = obj.getString("touch_icon");
			}

			if (obj.has("download_count")) {
				this.downloadCount = obj.getInt("download_count");
			}
			
			if (obj.has("price")) {
				this.price = obj.getInt("price");
			}
			
			if (obj.has("touch_icon_transparent")) {
				this.touchIconTransparentName = obj.getString("touch_icon_transparent");
			}
			
			if (obj.has("item_icon_color")) {
				this.itemIconColor = obj.getString("item_icon_color");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getItemIconColor() {
		return itemIconColor;
	}

	public void setItemIconColor(String itemIconColor) {
		this.itemIconColor = itemIconColor;
	}

	public String getThemeChineseName() {
		return themeChineseName;
	}

	public void setThemeChineseName(String themeChineseName) {
		this.themeChineseName = themeChineseName;
	}

	public String getThemeEnglishName() {
		return themeEnglishName;
	}

	public void setThemeEnglishName(String themeEnglishName) {
		this.themeEnglishName = themeEnglishName;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getDownloadCount() {
		return downloadCount;
	}

	public void setDownloadCount(int downloadCount) {
		this.downloadCount = downloadCount;
	}

	public String getBackgroundPicName() {
		return backgroundPicName;
	}

	public String getTouchIconTransparentName() {
		return touchIconTransparentName;
	}

	public void setBackgroundPicName(String backgroundPicName) {
		this.backgroundPicName = backgroundPicName;
	}

	public String getTouchIconName() {
		return touchIconName;
	}

	public void setTouchIconName(String touchIconName) {
		this.touchIconName = touchIconName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
