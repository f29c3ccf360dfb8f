/*
 * Reads and writes named feed properties over REST. URLs are built under /v2/feeds/<id>/propertys
 * and the key is passed to Rest.doRest with each call.
 */
package com.welrivia.wsn.client.property;

import com.welrivia.wsn.client.Rest;

public class Property {
    String mUid;
    String mKey;
    String mServerAddr = "iot-cloud.example:8080";
    
    public Property() {
        
    }
    
    public Property(String uid, String key) {
        this.mUid = uid;
        this.mKey = key;
    }
    
    public void setIdKey(String uid, String key) {
        this.mUid = uid;
        this.mKey = key;
    }
    
    public void setServerAddr(String saddr) {
        mServerAddr = saddr;
    }
    /**
     * 获取属性，name 为 null 时获取全部属性
     * @param name 属性名称
     */
    public String get( String name) throws Exception {
		// With name "x" the URL ends in /propertys/x. With null the suffix is skipped and the
		// whole property list is requested.
		String format = "http://%s/v2/feeds/%s/propertys";
		String urlStr = String.format(format, mServerAddr, mUid);
		if(name != null){
			urlStr += "/"+name;
		}
        return Rest.doRest("GET", urlStr, mKey, null);
    }
    
    public String get() throws Exception {
    	return get(null);
    }
    
    /**
     * dat is sent as the PUT body. name must be non-null, or the last path segment reads "null".
     */
    public String put(String name, String dat) throws Exception {
		String format = "http://%s/v2/feeds/%s/propertys/%s";
		String urlStr = String.format(format, mServerAddr, mUid,name);
		return Rest.doRest("PUT", urlStr, mKey, dat);
    }
}
