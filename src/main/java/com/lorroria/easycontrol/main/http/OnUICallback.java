/*
 * UI-side listener for request progress and the finished request.
 */
package com.lorroria.easycontrol.main.http;

public interface OnUICallback {
	/*
	 * 返回请求进度
	 */
	public void onProgress(int progress, String text);
	/*
	 * 返回整个请求的结果
	 */
	public void onGetResult(BaseRequest req);
}
