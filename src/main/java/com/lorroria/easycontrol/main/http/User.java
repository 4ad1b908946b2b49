/*
 * Holds a user profile read from a server JSON record, and can be serialized. The Json constructor
 * copies fields through Json's lenient getters, so a missing text field becomes "" and a missing
 * number becomes 0. That constructor never sets levelTag, isFollowing or onlineDay, so they keep
 * their Java defaults: null, false and 0.
 */
package com.lorroria.easycontrol.main.http;

import com.lorroria.easycontrol.main.util.StringUtil;

import java.io.Serializable;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	public String name;
	public String password;
	public String id;
	public String nickName;
	public Integer levelTag;
	/**
	 * Holds UNKNOWN, MALE or FEMALE from the constants below; a record with no sex reads as 0,
	 * which is UNKNOWN.
	 */
	public int sex; // 1 男 2 女

	public String headUrl;
	public String accessToken;// 访问令牌
	public String expiresIn;// 访问令牌有效期
	public int grade;
	public int vote_count;// 获赞总数
	public String deviceId;// 设备号
	public String role;// 标识
	public String city;
	public String birth;
	public String qq;
	public String weChat;
	public String personalInfo;
	public static final int UNKNOWN = 0;
	public static final int MALE = 1;
	public static final int FEMALE = 2;

	public boolean isFollowing;
	public int onlineDay;

	public User() {
	}

	/**
	 * JSON keys differ from field names: "_id" fills id, "profile" fills personalInfo and "wechat"
	 * fills weChat.
	 */
	public User(Json json) {
		id = json.getString("_id");
		name = json.getString("username");
		nickName = json.getString("nickname");
		headUrl = json.getString("head_url");
		accessToken = json.getString("access_token");
		grade = json.getInt("grade");
		vote_count = json.getInt("vote_count");
		deviceId = json.getString("device_id");
		role = json.getString("role");
		city = json.getString("city");
		birth = json.getString("birth");
		qq = json.getString("qq");
		expiresIn = json.getString("expires_in");
		weChat = json.getString("wechat");
		password = json.getString("password");
		personalInfo = json.getString("profile");
		sex = json.getInt("sex");
	}

	/**
	 * Adds the "_114x114" suffix at most once: "a.jpg" becomes "a.jpg_114x114", and a URL already
	 * ending in it is returned unchanged. An empty URL is also returned unchanged.
	 */
	public String getHeadUrl() {
		if (!StringUtil.isEmpty(headUrl)&&!headUrl.endsWith("_114x114")) {
			return headUrl + "_114x114";
		} else
			return headUrl;
	}
	
}
