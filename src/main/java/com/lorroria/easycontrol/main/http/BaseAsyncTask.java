/*
 * Base for background tasks whose result is a BaseRequest. When the task finishes without being
 * cancelled, the finished request goes to the optional OnUICallback, and negative progress codes
 * reach that callback as error reports.
 */
package com.lorroria.easycontrol.main.http;

import android.content.Context;
import android.os.AsyncTask;

public abstract class BaseAsyncTask extends AsyncTask<Object, Object, BaseRequest>{
	protected OnUICallback callback;
	public  Context activity;	
	
	public BaseAsyncTask(Context activity) {
		this.activity = activity;
	}

	public BaseAsyncTask(Context activity,OnUICallback callback) {
		this.callback = callback;
		this.activity = activity;
	}

	@Override
	protected void onPostExecute(BaseRequest result) {
		if(isCancelled()){
			return;
		}
		if(callback != null){
			callback.onGetResult(result);
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		// Progress values arrive as (Integer code, message object), so a first value of another
		// type would throw ClassCastException here.
		int progess = (Integer) values[0];
		String msg = values[1].toString();
		if(progess < 0){
			if(callback != null)
				callback.onProgress(progess, msg);
			
			String reLoginMsg = "亲,您还没有登录哦！";
			if(msg.equals(reLoginMsg)){
			}
			new ErrorMsg("10004").toString();
			new ErrorMsg("10005").toString();
			new ErrorMsg("10003").toString();
		}
	}
}
