/*
 * Plain holder for a reply summary: a success flag, message, error code, error text and a data
 * total. toString shows only retMsg.
 */
package com.networkbench.agent.impl.util;

/************** 下面是针对返回值通用信息，包括成功标示、错误代码、错误信息、返回信息 **************************/
public class NBSReturnMsg {
	public boolean succeed;
	public String  retMsg;
	public String  errorCode;
	public String  errorMsg;
	public long    dataTotal;

	public String toString() {
		return "msg=" + this.retMsg;
	}
}
