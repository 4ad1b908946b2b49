package com.networkbench.agent.impl.util;

import android.content.Context;

import com.lorroria.easycontrol.main.http.BaseRequest;
import com.lorroria.easycontrol.main.http.ErrorMsg;
import com.lorroria.easycontrol.main.http.OnUICallback;

public class NBSHttpAsyncTask extends NBSBaseAsyncTask{
    private static final String TAG = "HttpAsyncTask";
    private Context context;

    public NBSHttpAsyncTask(Context activity, OnUICallback callback){
        super (activity, callback);
        this.context = activity;
    }

    public NBSHttpAsyncTask(Context activity){
        super (activity);
        this.context = activity;
    }

    @Override
    protected BaseRequest doInBackground(Object... params)
    {
        // params[0] must be a BaseRequest or null. params[1] is optional and is read only into
        // progressObj.
        BaseRequest request = (BaseRequest) params[0]; // parameter request object
        Object progressObj = null;
        if (params.length >= 2)
            progressObj = params[1]; // parameter for progress

        try
        {
            // An unforced request returns early when local data exists, without any network call.
            if (request != null && !request.isForceUpdate)
            {
                boolean isHave = request.isHaveValueInLocal(); // 本地是否有值
                if (isHave)
                    return request;
            }

            if (request == null)
                throw new ErrorMsg("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");

            String url = request.getUrl();

            if (url != null && !isCancelled())
            {
                String result;
                // Type 2 (REQ_PUT) uploads the file at filePath. Any other type is fetched with
                // getString. Both responses pass through read, which throws ErrorMsg on a
                // non-"ok" reply.
                if (request.requestType != BaseRequest.REQ_PUT)
                {
                	result = NBSHttpUtils.getInstance(this.context).getString(activity, request.requestType, url, null);
                	request.read(result);
                }
                else
                {
                	result = NBSHttpUtils.getInstance(this.context).uploadFile(url, request.filePath);
                	request.read(result);
                }
            }
        }
        catch (ErrorMsg e)
        {
            // Every ErrorMsg is published as progress -1, which NBSBaseAsyncTask passes to the
            // callback. The task then cancels itself, so onPostExecute delivers no result.
            if (e.isNetWorkError())
            {
                // Network errors publish an ErrorMsg object instead of a string;
                // onProgressUpdate reads it through toString.
                publishProgress(-1, new ErrorMsg("network"));
            }
            else
            {
                publishProgress(-1, e.toString());
            }
            cancel(true);
        }

        return request;
    }



}
