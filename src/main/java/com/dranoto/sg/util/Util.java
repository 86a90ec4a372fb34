/*
 * Process-wide strings: the device id set at launch and the id from the logon reply.
 */
package com.dranoto.sg.util;

public class Util {
	public static String imei = "";
	public static String encrypt_userid = "";
}
