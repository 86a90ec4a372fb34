/*
 * Constants: cid and the two network failure messages shown in sg_msg.
 */
package com.dranoto.sg.logic;

public interface Sanguo_h {
	int cid = 8849;

	String STR_NET_TEST_TIMEOUT = "网络连接超时，请稍后再试";
	String STR_NET_ERROR = "网络连接错误，请重新登录";
}
