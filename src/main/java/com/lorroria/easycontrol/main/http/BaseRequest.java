/*
 * Base for requests that each target one URL, carry a method type, and parse a JSON reply made of
 * status, msg and data. The constructors pass the URL through SecureUtils.getSignature. read()
 * first decodes the status into returnMsg and throws ErrorMsg with the server's code unless the
 * status is "ok". Only then does it hand the whole text to the subclass's parseRemaingInfo. Static
 * helpers build query fragments of device parameters and upload details for subclasses to append
 * to their URLs.
 */
package com.lorroria.easycontrol.main.http;

import android.content.Context;

import com.lorroria.easycontrol.main.util.AndroidUtils;
import com.lorroria.easycontrol.main.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * 
 * Describe: 所有BOSS请求对象的基类,不可实例化.
 * 任何一个请求的对象，对应一个url。
 * 可以有多个参数。接口返回的是有整体的json结构，分层解析。
 */
public abstract class BaseRequest implements DataProcessor {
	
	public String fileName;
	public String filePath;
	public File respondFile;
	// 任务URL对象
	private String requestUrl;
	// 询问后台是否需要强制更新
	public boolean isForceUpdate=true;
	//是否需要登录后才能请求
	public boolean isNeedLogin = false;
	// 请求类型
	public int requestType;

	
	// BOSS请求发送参数
	protected List<BasicNameValuePair> requestValues;
	protected Map<String, String> requestMapValues;
	// get请求的参数
	protected String reqGetValues;

	// 返回结果
	protected HashMap<String, Object> retValue;

	/** 请求返回结果 */
	public ReturnMsg returnMsg;
	
	/** 任务请求类型 */
	public static final int REQ_GET = 0;
	public static final int REQ_POST = 1;
	public static final int REQ_PUT = 2;

	public BaseRequest() {
	}

	
	/**
	 * The URL is stored only after signing, while setUrl stores its argument unchanged.
	 */
	public BaseRequest(String URL, int type) {
		this.requestUrl = SecureUtils.getSignature(URL);
		this.requestType = type;
	}

	public BaseRequest(String URL, int type,String filePath) {
		this.requestUrl = SecureUtils.getSignature(URL);
		this.requestType = type;
		this.filePath = filePath;
	}

	public String getUrl() {
		return requestUrl;
	}

	public void setUrl(String url) {
		this.requestUrl = url;
	}

	public void setRequestType(int type) {
		requestType = type;
	}


	/**
	 * 通用参数：app_key、版本号、UUID、os、屏幕尺寸
	 * 
	 */
	public static String getGeneralInfo(Context c) {
		// Each AndroidUtils call appends its own fragment. If one throws, the fragments already
		// appended are kept and returned, so the result can be partial.
		StringBuilder builder = new StringBuilder();
		builder.append("app_key=").append("YOUR_APP_KEY");
		try {
			builder.append(AndroidUtils.getVerCodeParam(c));
			builder.append(AndroidUtils.getUUID(c));
			builder.append("&").append("os=").append("android");
			builder.append(AndroidUtils.getScreenSize(c));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return builder.toString();
	}
	public static String getUploadInfo(String filePath) {
		if(StringUtil.isEmpty(filePath)){
			return "";
		}
		File file = new File(filePath);
		if(file==null||!file.exists()){
			return "";
		}
		StringBuilder builder = new StringBuilder();
		String fileName=filePath.substring(filePath.lastIndexOf("/")+1,filePath.length());
		try {
		
			// The file_name value is the current time in milliseconds. For a 2048-byte file the
			// result is "&file_name=<millis>&file_bytes=2048".
			builder.append("&").append("file_name=").append(System.currentTimeMillis()+"");
			builder.append("&").append("file_bytes=").append(file.length());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return builder.toString();
	}
	/** 是否强制后台更新 */
	public void isForceUpdate(boolean forceUpdate){
		this.isForceUpdate = forceUpdate;
	}
	
	/**
	 * 返回的数据格式
		{
			“status”：“ok”/“error”，
			“msg”：{
				“code”：”error code”，
				“desc”：”error description”，
			}
			“data”：{
				“a_array”：[{},{},{}]，
				“another_array”：[{},{},{}]，
				"some_json"：{
					...
				}
			}
	}
	 */
	@Override
	public void read(String strjson) throws ErrorMsg {
		ReturnMsg msginfo = parseGeneralInfo(strjson);
		// parseGeneralInfo has just replaced returnMsg, so this tests the status of this reply. A
		// missing status leaves retMsg null, which also fails the test.
		if(!"ok".equals(returnMsg.retMsg)){
			// An answer without a status (not JSON) has no code of its own.
			throw new ErrorMsg(returnMsg.errorCode != null ? returnMsg.errorCode : "json.exception");
		}
		try {
			// Subclasses get the full reply text, not only data, and only for replies whose status
			// is ok. JSON errors raised there surface as ErrorMsg "json.exception".
			parseRemaingInfo(strjson);
		} catch (JSONException e) {
			throw new ErrorMsg("json.exception");
		}
	}
	
	/**
	 * 本地是否获取到Value值，默认是返回false的，重写的时候候请注意；
	 * hadValueInLocal,
	 */
	public boolean isHaveValueInLocal() {
		// An override that returns true lets HttpAsyncTask skip the network, but only when
		// isForceUpdate is false.
		return false;
	}
	
	protected abstract void parseRemaingInfo(String strjson) throws ErrorMsg, JSONException;
	
	private ReturnMsg parseGeneralInfo(String strjson) {
		returnMsg = new ReturnMsg();
		returnMsg = parseRetInfo(strjson);
		return returnMsg;
	}

	/** 状态和错误信息 */
	public static ReturnMsg parseRetInfo(String json) {
		ReturnMsg ret = new ReturnMsg();
		// For null or empty input, the fresh ReturnMsg is returned untouched.
		if (json != null && !"".trim().equals(json)) {

			Json rjson = new Json(json);
			ret.retMsg = rjson.getString("status");
			if (!StringUtil.isEmpty(ret.retMsg)) {
				// For example, status "error" with msg {code:"10004"} gives succeed false and
				// errorCode "10004". Status "ok" leaves errorCode and errorMsg unset.
				ret.succeed = ret.retMsg.equals("ok");
				if(!ret.succeed){
					Json errorJson=rjson.getJson("msg");
					ret.errorCode=errorJson.getString("code");
					ret.errorMsg=errorJson.getString("desc");
				}
			}
		}
		return ret;
	}
}
