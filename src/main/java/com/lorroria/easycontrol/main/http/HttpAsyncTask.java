/*
 * Runs one BaseRequest on a background thread. It may return local data early; otherwise it checks
 * connectivity, sends the request according to its type and lets the request parse the reply. Any
 * ErrorMsg becomes a progress update with code -1, and the task then cancels itself. BaseAsyncTask
 * therefore reports the failure through onProgress and skips onGetResult.
 */
package com.lorroria.easycontrol.main.http;

import android.content.Context;

import com.networkbench.agent.impl.logging.NBSAgentLog;
import com.networkbench.agent.impl.logging.NBSAgentLogManager;
import com.lorroria.easycontrol.main.util.AndroidUtils;

public class HttpAsyncTask extends BaseAsyncTask{

	private static final String TAG = "HttpAsyncTask";
	NBSAgentLog log = NBSAgentLogManager.getAgentLog();
	public HttpAsyncTask(Context activity) {
		super(activity);
	}

	public HttpAsyncTask(Context activity, OnUICallback callback) {
		super(activity,callback);
	}

	/**
	 * Describe:后台数据处理
	 * @param params 请求的url处理
	 */
	@Override
	protected BaseRequest doInBackground(Object... params) {
		BaseRequest request = (BaseRequest) params[0];
		Object jsonParam = (params.length >= 2) ? params[1] : null;
		String result = "";
		
			try {
				/**1.判断本地是否有数据*/
				boolean isHave = false;
				// Local data is consulted only when isForceUpdate is false. Because it defaults to
				// true, callers must clear it to take this path.
				if(null != request && !request.isForceUpdate ){
					isHave = request.isHaveValueInLocal();
					if(isHave){
						return request;
					}
				}
				/**1.1没有网络的情况下*/
				if(!AndroidUtils.isNetworkAvailable(activity)){
					throw new ErrorMsg("network");
				}
				
				if(null == request && !isCancelled()){
					throw new ErrorMsg("请求数据错误");
				}
				/**2.获取URL信息*/
				String url = request.getUrl();
				if(url == null&&!isCancelled()){
					return request;
				}
				/**3.发送网络请求*/
				if(request.requestType == BaseRequest.REQ_PUT){
					
					// REQ_PUT means uploading the file at filePath. GET and POST both go through
					// getString, with the type passed along.
					result = HttpUtils.getInst().uploadFile(url, request.filePath);
					log.info("result"+result);
					request.read(result);
					
				}else{
					result = HttpUtils.getInst().getString(activity,request.requestType, url, null);
					log.info("result"+result);
					request.read(result);
					
				}
		} catch (ErrorMsg e) {
			if(e.isNetWorkError()){
				// Network errors are reported with a fixed message object rather than the caught
				// one. onProgressUpdate turns either into text with toString.
				publishProgress(-1,new ErrorMsg("网络连接错误，请检查网络设置！"));
			}else publishProgress(-1,e.toString());
			// Cancelling here makes the callback receive only the error report, never the request.
			this.cancel(true);
		}
		return request;
	}

}
