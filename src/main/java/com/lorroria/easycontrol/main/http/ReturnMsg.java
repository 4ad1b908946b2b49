/*
 * Collects the outcome fields of a server reply. toString reports only retMsg, so a message "ok"
 * prints as "msg=ok", and the success flag, error code and record total are left out.
 */
package com.lorroria.easycontrol.main.http;

public class ReturnMsg {
    /**
     * 是否成功
     */
    public boolean succeed;
    /**
     * 原始错误码
     */
    public String errorCode;

    /**
     * 错误消息
     */
    public String errorMsg;
    /**
     * 返回消息
     */
    public String retMsg;
    /**
     * 数据总记录
     */
    public long dataTotal;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("msg=").append(this.retMsg);
        return builder.toString();
    }
}
