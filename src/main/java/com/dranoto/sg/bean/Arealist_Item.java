/*
 * Mutable data holder with public fields and a no-argument constructor; numeric fields start at 0,
 * strings at null, and both byte arrays stay null until assigned.
 */
package com.dranoto.sg.bean;

public class Arealist_Item {
	public short id 				= 0;
	public short style          	= 0;
	public short state          	= 0;
	public byte[] name;
	public byte[] descr;
	public String smod_url 			= null;
	public short  r             	= 0;
	public short g              	= 0;
	public short b              	= 0;
	public short socket_enabled 	= 0;
	public short socket_port    	= 0;
	public String socket_ip     	= null;
	
	public Arealist_Item(){}
	
}
