/*
 * Base AsyncTask for requests, where subclasses do the work in doInBackground and report through
 * an optional OnUICallback. The finished result reaches the callback only if a callback was given
 * and the task wasn't cancelled. Progress updates carry an Integer code and a description, and
 * only negative codes are passed on.
 */
package com.networkbench.agent.impl.util;

import android.content.Context;
import android.os.AsyncTask;

import com.lorroria.easycontrol.main.http.BaseRequest;
import com.lorroria.easycontrol.main.http.ErrorMsg;
import com.lorroria.easycontrol.main.http.OnUICallback;

/**
 * Used to assist execute http request asynchronous
 */
public abstract class NBSBaseAsyncTask extends AsyncTask<Object, Object, BaseRequest>
{
    protected OnUICallback callback;
    public Context activity;

    /**
     * 异步任务使用
     * 
     * @param activity
     *            当前使用环境
     * @param callback
     *            抽象借口，由调用者进行实现，返回结果
     */
    public NBSBaseAsyncTask(Context activity, OnUICallback callback)
    {
        this.callback = callback;
        this.activity = activity;
    }

    public NBSBaseAsyncTask(Context activity)
    {
        this.activity = activity;
    }

    @Override
    protected void onPostExecute(BaseRequest result)
    {
        if (!isCancelled() && callback != null)
        {
            callback.onGetResult(result);
        }
    }

    @Override
    protected void onProgressUpdate(Object... values)
    {
        // values must hold at least two entries with an Integer first, or the cast or index
        // throws.
        int progress = (Integer) values[0];
        String desc = values[1].toString();

        if (progress < 0)
        {
            if (callback != null)
                callback.onProgress(progress, desc);
            new ErrorMsg("10003").toString();
        }
    }
}
