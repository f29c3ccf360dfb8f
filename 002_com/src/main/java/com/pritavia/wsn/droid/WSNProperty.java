package com.pritavia.wsn.droid;

import com.welrivia.wsn.client.property.Property;

/**
 * @title     : WSN云平台WSNProperty android API
 */
public class WSNProperty extends Property {
	/**
	 * 无参数构造
	 */
	public WSNProperty() {
		super();	
	}
	
	/**
	 * 构造
	 * @param uid 用户ID
	 * @param key 用户KEY
	 */
	public WSNProperty(String uid, String key) {
		// Passes the user ID and key straight to Property; nothing is checked here.
		super(uid,key);
	}
}
