package com.pritavia.wsn.droid;

import com.welrivia.wsn.client.history.History;

/**
 * @title     : WSN云平台WSNHistory android API
 */
public class WSNHistory extends History {
	
	/**
	 * 构造
	 */
	public WSNHistory() {
		super();
	}
	
	/**
	 * 构造
	 * @param id 用户ID
	 * @param key 用户KEY
	 */
	public WSNHistory(String id, String key) {
		// Passes the user ID and key straight to History; nothing is checked here.
		super(id,key);
	}
}
