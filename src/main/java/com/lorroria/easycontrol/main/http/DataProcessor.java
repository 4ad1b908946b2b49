/*
 * Contract for objects that consume a server reply through read(), plus shared constants: the
 * login error codes, the login message and the endpoint URLs. Every endpoint is built from
 * basic_url, which is read once when the interface is initialised. Changing the easycontrol.server
 * property afterwards therefore has no effect.
 */
package com.lorroria.easycontrol.main.http;

import org.json.JSONException;

public interface DataProcessor {
	
	//判断登录用 
		public static final String accessToken_Invalid_Code="10004";//无效的Token
		public static final String accessToken_Expired_Code="10005";//已过期的
		public static final String NEED_LOGIN = "亲,您还没有登录哦！";
	// The server's base address: the system property easycontrol.server, else the app's own.
	public static final String basic_url = System.getProperty("easycontrol.server", "http://203.0.113.10:81");
	public static final String image_port =":81";
	public static final String basic_port ="/api";
	public static final String get_image=basic_url + "/images/";
	public static final String base_url_port = basic_url + "/api";
	public static final String base_image_url = basic_url;
	
	//用户相关
	public static final String lg_login_url = base_url_port+"/user/login?";
	public static final String lg_logout_url = base_url_port+"/user/logout?";
	public static final String lg_register_url = base_url_port+"/user/register?";
	public static final String lg_update_clientid_url = base_url_port+"/user/add_clientid?";
	public static final String lg_update_pwd_url = base_url_port+"/user/update_pwd?";
	
	public static final String lg_nick_url = base_url_port+"/user/update_info?";


	
	//模板
	public static final String get_all_themes = base_url_port+"/theme/get_all_themes?";
	
	
	
	public void read(String response) throws ErrorMsg, JSONException;

}
