package com.pritavia.wsn.droid;

import com.welrivia.wsn.client.autocontrol.Autoctrl;

/**
 * @title     : WSN云平台联动控制android API
 */
public class WSNAutoctrl extends Autoctrl{
	
	/**
	 * 无参数构造
	 */
	public WSNAutoctrl() {
		super();	
	}
	
	/**
	 * 构造
	 * @param uid 用户ID
	 * @param key 用户KEY
	 */
	public WSNAutoctrl(String uid, String key) {
		// Passes the user ID and key straight to Autoctrl; nothing is checked here.
		super(uid, key);
	}
}
