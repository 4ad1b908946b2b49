/*
 * Base for requests whose JSON reply is consumed through read. read first builds the general reply
 * summary into returnMsg and stops with an ErrorMsg carrying its errorCode unless retMsg is "ok".
 * Only then does it hand the text to the subclass's parseRemaingInfo. The constructors store the
 * URL after passing it through SecureUtils.getSignature, together with a request type and an
 * optional file path. isForceUpdate defaults to true, and isHaveValueInLocal reports no local
 * value unless a subclass overrides it.
 */
package com.networkbench.agent.impl.util;

import com.lorroria.easycontrol.main.http.DataProcessor;
import com.lorroria.easycontrol.main.http.ErrorMsg;
import com.lorroria.easycontrol.main.http.SecureUtils;
import com.networkbench.agent.impl.data.NBSUploadParams;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * 请求的基类，具体若掉用者有自己的要求，可自行实现 实现了DataProcessor接口
 */
public abstract class NBSBaseRequest implements DataProcessor
{
    private String requestUrl;
    /**
     * Meant to hold REQ_GET (0), REQ_POST (1) or REQ_PUT (2). Neither the constructors nor
     * setRequestType check the range.
     */
    public int requestType;
    public boolean isForceUpdate = true;
    public boolean isNeedLogin = false;
    public final static int REQ_GET = 0;
    public final static int REQ_POST = 1;
    public final static int REQ_PUT = 2;
    public String filePath; // 文件上传路径
    public String fileName; // 文件名称
    public File respondFile; // 下载的文件
    protected HashMap<String, Object> retValue;
    /**
     * Starts as NBSUploadParams.NULL rather than null.
     */
    protected NBSUploadParams uploadParams = NBSUploadParams.NULL;
    protected List<BasicNameValuePair> requestValues;
    protected Map<String, String> requestMapValues;
    protected String reqGetValues;
    protected String agentVersion = "1.0";

    public NBSReturnMsg returnMsg; // 返回概要信息

    public NBSBaseRequest(String url, int requestType)
    {
        // The stored URL is the result of SecureUtils.getSignature, not the raw url. setUrl
        // stores its argument as given.
        this.requestUrl = SecureUtils.getSignature(url); // 接口地址
        this.requestType = requestType; // 请求类型
    }

    public NBSBaseRequest(String url, int requestType, String filePath)
    {
        this.requestUrl = SecureUtils.getSignature(url); // 接口地址
        this.requestType = requestType; // 请求类型
        this.filePath = filePath; // 文件路径
    }

    public NBSBaseRequest()
    {
    }

    public String getUrl()
    {
        return requestUrl;
    }

    public void setUrl(String url)
    {
        requestUrl = url;
    }

    public void setRequestType(int reqType)
    {
        requestType = reqType;
    }

    public void isForceUpdate(boolean isFor)
    {
        this.isForceUpdate = isFor;
    }

    @Override
    public void read(String jsonString) throws ErrorMsg
    {
        // This must run first, because it replaces returnMsg, which the check below reads.
        parseGeneralInfo(jsonString); // 先判断一下经常返回信息

        if (!"ok".equals(returnMsg.retMsg))
        {
            throw new ErrorMsg(returnMsg.errorCode);
        }

        try
        {
            parseRemaingInfo(jsonString);
        }
        catch (JSONException e)
        {
            // JSON failures from subclasses are turned into ErrorMsg("json.exception"), so read
            // only throws ErrorMsg.
            throw new ErrorMsg("json.exception");
        }
    }

    /**
     * Runs only after the summary check has passed. It may throw ErrorMsg directly, and read
     * converts its JSONException.
     */
    protected abstract void parseRemaingInfo(String jsonString) throws ErrorMsg, JSONException;

    /**
     * 解析返回的概要信息
     *
     * @return returnMsg
     */
    private NBSReturnMsg parseGeneralInfo(String jsonString)
    {
        // The object made here is replaced at once, so returnMsg ends up as whatever parseRetInfo
        // returns.
        returnMsg = new NBSReturnMsg();
        returnMsg = NBSBaseRequest.parseRetInfo(jsonString);

        return returnMsg;
    }

    /********************************** 下面是通用带返回信息的方法模式 ***************************************/
    public static NBSReturnMsg parseRetInfo(String json)
    {
        // A new NBSReturnMsg is returned on every call, including when json is null.
        NBSReturnMsg ret = new NBSReturnMsg();

        if (json != null)
        {
            "".trim().equals(json);
        }

        return ret;
    }

    /**
     * Returns false here; subclasses that hold replies locally can override it.
     */
    public boolean isHaveValueInLocal()
    {
        return false;
    }
}
