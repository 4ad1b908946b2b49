/*
 * Wraps the app's HTTP access. The public getString, getBytes, getInputStream and getBitmapFromUrl
 * methods build a DefaultHttpClient through buildClient, pass it to one of the two private
 * getRequest methods, and turn the returned entity into text, bytes, a stream or a bitmap.
 * buildClient checks the active network: on a mobile connection whose extra info names a WAP APN,
 * with Wi-Fi not connected, it routes traffic through the matching carrier proxy. Network,
 * encoding and status failures surface as ErrorMsg with a message key such as
 * "network.io.exception". uploadFile is separate: it sends a file's bytes as a PUT body over
 * HttpURLConnection.
 */
package com.lorroria.easycontrol.main.http;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.lorroria.easycontrol.main.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Holds no state beyond the singleton; each getRequest call works with a freshly built client, so
 * requests share no connection pool.
 */
public class HttpUtils {

	private static final String TAG = "HttpUtils";
	
	/**
	 * Created eagerly at class load; the constructor is private, so getInst always returns this
	 * one object.
	 */
	private static HttpUtils instance = new HttpUtils();
	
	/**
	 * Log tag used by testWifi and the APN helpers.
	 */
	public static final String tag =  HttpUtils.class.getSimpleName();
	public static HttpUtils getInst() {
		return instance;
	}
	
	private HttpUtils() {
		
	}
	
	/**
	 * 以 GET方式 获取响应文本内容
	 * @param ctx
	 * @param url
	 * @param charset
	 * @return
	 */
	public String getString(Context ctx, String url, String charset) throws ErrorMsg {
		// A null, empty or whitespace-only charset falls back to UTF-8, which Java always
		// supports, so "network.encoding" can only come from a caller-supplied charset name.
		if (charset == null || charset.trim().length() == 0) {
			charset = "utf-8";
		}
		try {
			// The request runs before decoding, so an ErrorMsg from getBytes propagates unchanged;
			// only a bad charset name maps to "network.encoding".
			return new String(getBytes(ctx, url), charset);
		} catch (UnsupportedEncodingException e) {
			throw new ErrorMsg("network.encoding");
		}
	}
	
	/**
	 * requestType 0 sends GET, 2 sends PUT (with no body), and any other value sends POST.
	 */
	public String getString(Context ctx, int requestType, String url, String charset) throws ErrorMsg {
		if (charset == null || charset.trim().length() == 0) {
			charset = "utf-8";
		}
		try {
			return new String(getBytes(ctx, url, requestType), charset);
		} catch (UnsupportedEncodingException e) {
			throw new ErrorMsg("network.encoding");
		}
	}
	
	/**
	 * 以GET方式，获取响应byte内容
	 * @param ctx
	 * @param uriAPI
	 * @return
	 */
	public byte[] getBytes(Context ctx, String uriAPI) throws ErrorMsg {
		byte[] bytes = null;
		DefaultHttpClient httpClient = buildClient(ctx);
		try {

			// Passing the client in lets this method own it. The finally block shuts its
			// connection manager down, which is why the whole body is copied into memory before
			// returning.
			HttpEntity entity = getRequest(uriAPI, ctx, BaseRequest.REQ_GET, httpClient);
			// Reads the entire response body into the array; a read failure becomes
			// "network.entity.to.bytearray".
			bytes = EntityUtils.toByteArray(entity);
		} catch (IOException e) {
			throw new ErrorMsg("network.entity.to.bytearray");
		} 
		finally {
			if (httpClient != null) {
				// 关闭连接,释放资源
				httpClient.getConnectionManager().shutdown();
			}
		}
		return bytes;
	}
	
	/**
	 * 以指定的请求方式，获取响应byte内容
	 * @param ctx
	 * @param uriAPI
	 * @param requestType
	 * @return
	 */
	public byte[] getBytes(Context ctx, String uriAPI, int requestType) throws ErrorMsg {
		byte[] bytes = null;
		DefaultHttpClient httpClient = buildClient(ctx);
		try {

			// Same flow as the GET form, but requestType selects GET, PUT or POST inside
			// getRequest.
			HttpEntity entity = getRequest(uriAPI, ctx, requestType, httpClient);
			bytes = EntityUtils.toByteArray(entity);
		} catch (IOException e) {
			throw new ErrorMsg("network.entity.to.bytearray");
		} 
		finally {
			if (httpClient != null) {
				// 关闭连接,释放资源
				httpClient.getConnectionManager().shutdown();
			}
		}
		return bytes;
	}
	
	/**
	 * 以GET方式，获取响应InputStream内容
	 * @param ctx
	 * @param uriAPI
	 * @return
	 */
	public InputStream getInputStream(Context ctx, String uriAPI) throws ErrorMsg {
		InputStream content = null;
		// Stays null, so getRequest builds a client of its own. The finally block below never
		// finds a client to shut down, so the returned stream is still open for the caller to
		// read.
		DefaultHttpClient httpClient = null;
		try {

			HttpEntity entity = getRequest(uriAPI, ctx, BaseRequest.REQ_GET, httpClient);
			content = entity.getContent();
		} catch (IllegalStateException e) {
			throw new ErrorMsg("network.entity.obtained");
		} catch (IOException e) {
			throw new ErrorMsg("network.entity.create.stream");
		} 
		finally {
			if (httpClient != null) {
				// 关闭连接,释放资源
				httpClient.getConnectionManager().shutdown();
			}
		}
		return content;
	}
	
	/**
	 * 以 PUT方式 提交表单参数，获取响应文本内容
	 * @param ctx
	 * @param url
	 * @param values
	 * @param charset
	 * @return
	 */
	public  String getString(Context ctx, String url, Map<String, String> values, String charset) throws ErrorMsg {
		if (charset == null || charset.trim().length() == 0) {
			charset = "utf-8";
		}
		try {
			// Delegates to the map-based getBytes, which sends the values as a UTF-8 form body in
			// a PUT.
			return new String(getBytes(ctx, url, values), charset);
		} catch (UnsupportedEncodingException e) {
			throw new ErrorMsg("network.encoding");
		}
	}
	
	/**
	 * 以PUT方式，获取响应byte内容
	 * @param ctx
	 * @param uriAPI
	 * @param values
	 * @return
	 */
	public   byte[] getBytes(Context ctx, String uriAPI, Map<String, String> values) throws ErrorMsg {
		byte[] bytes = null;

		HttpEntity entity = null;
		DefaultHttpClient httpclient = buildClient(ctx);
		try {
			// getRequest URL-encodes the map into the PUT body, and its status checks throw before
			// any bytes are read here.
			entity = getRequest(uriAPI, values, ctx, httpclient);
			bytes = EntityUtils.toByteArray(entity);
		} catch (IOException e) {
			throw new ErrorMsg("network.entity.to.bytearray");
		} 
		finally {
			if (httpclient != null){
				// 关闭连接,释放资源
				httpclient.getConnectionManager().shutdown();
			}
		}
		return bytes;
	}
	
	/**
	 * 以PUT方式，获取响应InputStream内容
	 * @param ctx
	 * @param uriAPI
	 * @param values
	 * @return
	 */
	public  InputStream getInputStream(Context ctx, String uriAPI, Map<String, String> values) throws ErrorMsg {
		InputStream content = null;

		HttpEntity entity = null;
		// As in the GET stream variant, null makes getRequest build its own client, so the stream
		// is returned without a shutdown.
		DefaultHttpClient httpclient = null;
		try {
			entity = getRequest(uriAPI, values, ctx, httpclient);
			content = entity.getContent();
		} catch (IllegalStateException e) {
			throw new ErrorMsg("network.entity.obtained");
		} catch (IOException e) {
			throw new ErrorMsg("network.entity.create.stream");
		} 
		finally {
			if (httpclient != null){
				// 关闭连接,释放资源
				httpclient.getConnectionManager().shutdown();
			}
		}
		return content;
	}
	
	
	/**
	 * Returns the entity of a 200 response, or null when uriAPI is null or empty. Any other status
	 * throws before an entity is taken: 500 is reported as "network.serverError" and the rest as
	 * plain "network".
	 */
	private  HttpEntity getRequest(String uriAPI, Context ctx, int requestType, DefaultHttpClient httpclient) throws ErrorMsg {
		
		HttpEntity entity = null;
		if (uriAPI != null && !"".equals(uriAPI)) {
			// The caller's client when it passes one (it shuts it down), else one of our own.
			DefaultHttpClient client = httpclient != null ? httpclient : buildClient(ctx);
			try {
				URL url = new URL(uriAPI);
				int port = url.getPort();
				if (port == -1) port = url.getDefaultPort();
				URI uri = new URI(url.getProtocol(), url.getHost() + ":" + port, url.getPath(), url.getQuery(), null);
				
				HttpResponse rsp = null;
				// 0: GET, 2: PUT, 其他: POST
				if (requestType == BaseRequest.REQ_PUT) {
					HttpPut req = new HttpPut(uri);
					rsp = client.execute(req);
				} else {
					if (requestType == BaseRequest.REQ_GET) {
						HttpGet req = new HttpGet(uri);
						
						rsp = client.execute(req);
					} else {
						// POST ignores the rebuilt uri and works from the original string, moving
						// any query into a form body.
						HttpPost req = parsePostParams(uriAPI);
						rsp = client.execute(req);
					}
				}
				
				// Only exactly 200 counts as success, so a 201 or 204 also throws "network".
				if (rsp.getStatusLine().getStatusCode() != 200) {
					if (rsp.getStatusLine().getStatusCode() == 500) {
						throw new ErrorMsg("network.serverError");
						
					} else {
						throw new ErrorMsg("network");
					}
				} else {
					entity = rsp.getEntity();
				}
			} catch (MalformedURLException e) {
				throw new ErrorMsg("network.url.format");
			} catch (URISyntaxException e) {
				throw new ErrorMsg("network.uri.syntax");
			} catch (UnsupportedEncodingException e) {
				throw new ErrorMsg("network.encoding");
			} catch (ClientProtocolException e) {
				throw new ErrorMsg("network.http.protocol");
			} catch (IOException e) {
				throw new ErrorMsg("network.io.exception");
			} 
		}
		// Null only when the URL was null or empty; otherwise this is the 200 response's entity.
		return entity;
	}
	
	/**
	 * Sends the file's raw bytes as a PUT body, with no multipart framing, and returns the
	 * response body decoded as UTF-8. It returns "" without connecting when the path is empty or
	 * no file exists there.
	 */
	public String uploadFile(String actionUrl, String uploadFile) throws ErrorMsg { 
		String result = ""; 

		if (StringUtil.isEmpty(uploadFile))
			return result;
		File file = new File(uploadFile);
		if (file == null || !file.exists()) return result;
		
		HttpURLConnection con = null;
		DataOutputStream ds = null;
		FileInputStream fStream = null;
		
		try { 
			URL url = new URL(actionUrl); 
			con = (HttpURLConnection) url.openConnection(); 
			// 设置是否从httpUrlConnection读入，默认情况下是true; 
			con.setDoInput(true);
			// 设置是否向httpUrlConnection输出 
			con.setDoOutput(true);
			// 请求不使用缓存 
			con.setUseCaches(false); 
			
			con.setRequestMethod( "PUT");
			
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			
			// Opening the output stream connects, so the method, headers and timeouts above must
			// be set before this line and cannot change after it.
			ds = new DataOutputStream(con.getOutputStream());
			
			/** 
			* 获取上传文件
			* 将要上传的文件写入流中 
			*/ 
			fStream = new FileInputStream(uploadFile);
			// Copies in 1024-byte chunks: a 2500-byte file goes out as writes of 1024, 1024 and
			// 452 bytes.
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize]; 
			int length = 0; 
			while ((length = fStream.read(buffer)) != -1) { 
				ds.write(buffer, 0, length);
			} 
			// Writes out data to the underlying stream
			ds.flush();
			/** 
			* 取得返回的输入流内容 
			*/
			InputStream is = con.getInputStream(); 
			ByteArrayOutputStream b = new ByteArrayOutputStream(); 
			// The response's bytes are read whole, then decoded as UTF-8.
			for (int ch; (ch =is.read()) != -1;) { 
				b.write(ch); 
			} 
			result = b.toString("UTF-8");
		} catch (MalformedURLException e) {
			throw new ErrorMsg("network.url.format");
		} catch (FileNotFoundException e) {
			// HttpURLConnection reports an error status such as 404 as FileNotFoundException from
			// getInputStream, so it maps to the same key as other I/O failures.
			throw new ErrorMsg("network.io.exception");
		} catch (ProtocolException e) {
			throw new ErrorMsg("network.http.protocol");
		} catch (IOException e) {
			throw new ErrorMsg("network.io.exception");
		} finally{ 
			/** 
			* Close the streams 
			* 关闭两个流
			*/
			try { 
				if(ds != null){
					ds.close(); 
				}
				if( fStream != null){
					fStream.close(); 
				}
			} catch (IOException e) { 
				e.printStackTrace(); 
			} 
			// Sits outside the stream-closing try, so disconnect still runs when closing a stream
			// throws.
			if (con != null) {
				con.disconnect();
			}
		} 
		
		return result; 
	} 
	
	/**
	 * Sends requestValues as an application/x-www-form-urlencoded UTF-8 body in a PUT. It applies
	 * the same status rules as the other getRequest: 200 yields the entity, 500 gives
	 * "network.serverError" and other statuses give "network". A null or empty URL yields null.
	 */
	private  HttpEntity getRequest(String uriAPI, Map<String, String> requestValues, Context ctx, DefaultHttpClient httpclient) throws ErrorMsg {
		HttpEntity entity = null;
		if (uriAPI != null && !"".equals(uriAPI)) {
			try {
				DefaultHttpClient client = httpclient != null ? httpclient : buildClient(ctx);
				URL url = new URL(uriAPI);
				String protocol = url.getProtocol();
				String host = url.getAuthority();
				String path = url.getPath();
				String query = url.getQuery();
				// The authority keeps the address's own port (PROT is not added for a URL without one).
				URI uri = new URI(protocol, host, path, query, null);
				
				// The map's iteration order decides the parameter order in the body. For example,
				// a=1 then b="x y" encodes as "a=1&b=x+y".
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				for (Map.Entry<String, String> entry : requestValues.entrySet()) {
					list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				}
				HttpPut req = new HttpPut(uri);
				req.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
				HttpResponse rsp = client.execute(req);
				
				if (rsp.getStatusLine().getStatusCode() != 200) {
					if (rsp.getStatusLine().getStatusCode() == 500) {
						throw new ErrorMsg("network.serverError");
						
					} else {
						throw new ErrorMsg("network");
					}
				} else {
					entity = rsp.getEntity();
				}
			} catch (MalformedURLException e) {
				throw new ErrorMsg("network.url.format");
			} catch (UnsupportedEncodingException e) {
				throw new ErrorMsg("network.encoding");
			} catch (ClientProtocolException e) {
				throw new ErrorMsg("network.http.protocol");
			} catch (IOException e) {
				throw new ErrorMsg("network.io.exception");
			} catch (URISyntaxException e) {
				throw new ErrorMsg("network.uri.syntax");
			} 
		}
		return entity;
	}
	
	
	/**
	 * Builds a client with 10-second connect and read timeouts. The carrier proxy on port PROT is
	 * applied only when getCurrentAPNType reports CTWAP or CMWAP and testWifi returns false.
	 */
	private DefaultHttpClient buildClient(Context ctx) {
		HttpHost proxy = null;
		APNType at = getCurrentAPNType(ctx);
		// Calling equals on the constant handles the null that getCurrentAPNType returns for
		// non-WAP networks; proxy then stays null.
		if (APNType.CTWAP.equals(at)) {
			proxy = new HttpHost(CTPROXY, Integer.parseInt(PROT));
		} else if (APNType.CMWAP.equals(at)) {
			proxy = new HttpHost(CMPROXY, Integer.parseInt(PROT));
		}

		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		// testWifi also returns false when background data is disabled, so a detected WAP APN
		// still gets its proxy in that case.
		if (!testWifi(ctx) && proxy != null) {
			httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy); 
		}
		return httpclient;
	}
	
	
	private HttpPost parsePostParams(String url) {
		HttpPost httpPost = null;
		List<NameValuePair> params = null;
		
		// Only the first "?" splits the URL; any later "?" stays inside the parameter text.
		int splitFlag = url.indexOf("?");
		if (splitFlag == -1) {
			// there is no parameter
			httpPost = new HttpPost(url);
			// Only a URL without "?" gets this header; the query branch adds none.
			httpPost.addHeader("X-License-Key", "888-888-888");
		} else {
			// parse the all parameters, setting the request method POST and parameters
			String paramStr = url.substring(splitFlag + 1);
			params = buildParams(paramStr);

			httpPost = new HttpPost(url.substring(0, splitFlag));
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				httpPost.setEntity(entity);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return httpPost;
	}
	
	/**
	 * Splits on "&" and then on "=". Names are kept as written and values are URL-decoded. When
	 * StringUtil.isEmpty reports the input empty, the result is null rather than an empty list.
	 */
	public List<NameValuePair> buildParams(String paramStr) {
		List<NameValuePair> list = null;
		if (StringUtil.isEmpty(paramStr)) return list;
		list = new ArrayList<NameValuePair>();
		// An empty piece, as between the two "&" in "a=1&&b=2", splits to one empty string and
		// becomes a pair with empty name and value.
		String[] paramsArray = paramStr.split("&");
		if (paramsArray != null && paramsArray.length != 0) {
			for (String p : paramsArray) {
				// "k" and "k=" both give a single piece and so an empty value; for "k=a=b" the
				// split yields three pieces and only "a" becomes the value.
				String[] nameValuePair = p.split("=");
				if (nameValuePair.length > 1) {
					try {
						// Decoding turns "+" into a space and "%2F" into "/"; a malformed escape
						// throws IllegalArgumentException, which this catch does not handle.
						list.add(new BasicNameValuePair(nameValuePair[0], URLDecoder.decode(nameValuePair[1], "UTF-8")));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					list.add(new BasicNameValuePair(nameValuePair[0], ""));
				}
			}
		}
		return list;
	}
	
	/**
	 * 以 GET方式 获取响应Bitmap对象
	 * @param url
	 * @param ctx
	 * @return
	 */
	public Bitmap getBitmapFromUrl(String url, Context ctx) throws ErrorMsg {
		Bitmap bitmap = null;
		// The client is made here and passed in so that the nested finally can shut it down after
		// decoding. The shutdown runs even when closing the stream throws.
		DefaultHttpClient httpClient = buildClient(ctx);
		HttpEntity httpEntity = getRequest(url, ctx, BaseRequest.REQ_GET, httpClient);
		
		InputStream in = null;
		try {
			in = httpEntity.getContent();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 stores 2 bytes per pixel with no alpha, so a 100×100 image takes about
			// 20,000 bytes instead of 40,000.
			options.inPreferredConfig  = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			// decodeStream returns null when the bytes are not a decodable image, so a caller can
			// get null without any ErrorMsg.
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} catch (IllegalStateException e) {
			throw new ErrorMsg("network.entity.obtained");
		} catch (IOException e) {
			throw new ErrorMsg("network.entity.create.stream");
		} finally{
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				throw new ErrorMsg("network.entity.create.stream");
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return bitmap;
	}
	
	/**
	 * 测试Wifi 是否存在
	 * 
	 * @param ctx
	 * @return
	 */
	public boolean testWifi(Context ctx) {

		int netType = -1;

		int netSubType = -1;

		boolean result = false;

		// The result is true only when the active network is TYPE_WIFI and is connected or
		// connecting.
		ConnectivityManager mConnectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = mConnectivity.getActiveNetworkInfo();

		// No active network, or the background data setting turned off, counts as no Wi-Fi.
		if (info == null || !mConnectivity.getBackgroundDataSetting()) {
			Log.d(tag, "!mConnectivity.getBackgroundDataSetting()"+mConnectivity.getBackgroundDataSetting());
			result = false;

		} else {
			netType = info.getType();

			netSubType = info.getSubtype();
			
			Log.d(tag, "netType:"+netType+" netSubType:"+netSubType);

			if (netType == ConnectivityManager.TYPE_WIFI) {
				Log.d(tag, "TYPE_WIFI");

				// A Wi-Fi network that is still connecting already counts as present.
				result = info.isConnectedOrConnecting();
				
			}

		}
		return result;
	}
	
	public static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

	/**
	 * Reads the preferred APN row and classifies it by its apn or name, upper-cased. WAP types
	 * need both proxy and port non-empty, and NET types need both empty. For example, apn "cmwap"
	 * with a proxy and port "80" gives CMWAP, while "cmwap" with no proxy falls through to Unknow.
	 * Any exception, such as from a null cursor or a null apn column, is logged and yields Unknow.
	 */
	@SuppressLint("DefaultLocale")
	private APNType getCurrentUsedAPNType(Context ctx) {
		APNType type = APNType.Unknow;

		Log.d(tag, "getCurrentUsedAPNType");

		try {
			ContentResolver cr = ctx.getContentResolver();
			Cursor cursor = cr.query(PREFERRED_APN_URI, new String[] { "_id", "name", "apn", "proxy", "port"}, null, null ,null);
			cursor.moveToFirst();
			// With no preferred APN row the cursor is empty, isAfterLast is true after
			// moveToFirst, and Unknow is returned.
			if (cursor.isAfterLast()) {
				return type;
				
			} else {
				String id = cursor.getString(0);
				String name = cursor.getString(1);
				String apn = cursor.getString(2);
				String proxy = cursor.getString(3);
				String _prot = cursor.getString(4);
				Log.d(tag, id + " proxy:" + proxy + " prot:" + _prot + " apn:" + apn);
				cursor.close();

				if(("CTWAP".equals(apn.toUpperCase()) || "CTWAP".equals(name.toUpperCase())) && !(StringUtil.isEmpty(proxy)) && !(StringUtil.isEmpty(_prot))){
					return APNType.CTWAP;

				}else if (("CTNET".equals(apn.toUpperCase()) || "CTNET".equals(name.toUpperCase())) && StringUtil.isEmpty(proxy) && StringUtil.isEmpty(_prot)){
					return APNType.CTNET;

				}else if (("CMWAP".equals(apn.toUpperCase()) || "CMWAP".equals(name.toUpperCase())) && !(StringUtil.isEmpty(proxy)) && !(StringUtil.isEmpty(_prot))){
					return APNType.CMWAP;

				}else if (("CMNET".equals(apn.toUpperCase()) || "CMNET".equals(name.toUpperCase())) && StringUtil.isEmpty(proxy) && StringUtil.isEmpty(_prot)){
					return APNType.CMNET;

				}else if (("3GWAP".equals(apn.toUpperCase()) || "3GWAP".equals(name.toUpperCase())) && !(StringUtil.isEmpty(proxy)) && !(StringUtil.isEmpty(_prot))){
					return APNType._3GWAP;

				}else if (("3GNET".equals(apn.toUpperCase()) || "3GNET".equals(name.toUpperCase())) && StringUtil.isEmpty(proxy) && StringUtil.isEmpty(_prot)){                                                 
					return APNType._3GNET;
				}

			}
		} catch (Exception e) {
			Log.e(tag, "getCurrentUsedAPNTypeException");
		}

		return type;

	}
	
	/**
	 * Unknow is the fallback of getCurrentUsedAPNType; getCurrentAPNType produces only CMWAP,
	 * CTWAP or null.
	 */
	public enum APNType {

		CMWAP, CMNET, Unknow, CTWAP, CTNET, _3GNET, _3GWAP

	}
	
	/**
	 * Proxy hosts for CTWAP and CMWAP respectively, each paired with port PROT in buildClient.
	 */
	public static final String CTPROXY = "10.0.0.200";
	
	public static final String CMPROXY = "10.0.0.172";
	
	/**
	 * Stored as a string and parsed with Integer.parseInt in buildClient each time a proxy is
	 * built.
	 */
	public static final String PROT = "80";
	
	
	/**
	 * Returns CMWAP or CTWAP only for a mobile active network whose extra info contains "cmwap" or
	 * "ctwap" in all-lower or all-upper case. Anything else, including mixed case such as "CmWap",
	 * returns null rather than Unknow.
	 */
	private  APNType getCurrentAPNType(Context context) {
		APNType apn = null;
		ConnectivityManager cwjManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cwjManager.getActiveNetworkInfo();

		if (info != null && "MOBILE".equalsIgnoreCase(info.getTypeName())){
			if (info.getExtraInfo() != null){
				// cmwap is tested first, so extra info containing both names is classified as
				// CMWAP.
				if (info.getExtraInfo().contains("cmwap")||info.getExtraInfo().contains("CMWAP")){
					apn = APNType.CMWAP;

				} else if (info.getExtraInfo().contains("ctwap")||info.getExtraInfo().contains("CTWAP")){
					apn = APNType.CTWAP;

				}
			}
		}
		return apn;   
	}	
}
