package com.welrivia.wsn.client.autocontrol;

import com.welrivia.wsn.client.Rest;

import org.json.JSONObject;

public class Autoctrl {
	String mServerAddr="cloud-service.example:8001";
	String mUid;
	String mKey;
	public Autoctrl(){
		
	}
	public Autoctrl(String uid,String key){
		mUid=uid;
		mKey=key;		
	}
	/**
	 * 设置用户名和密码
	 * @param uid 用户名
	 * @param key 密码
	 */
	public void setIdKey(String uid,String key){
		mUid=uid;
		mKey=key;
	}
	/**
	 * 设置服务器地址
	 * @param saddr
	 */
	public void setServerAddr(String saddr){
		mServerAddr=saddr;
	}
	
	/**
	 * 获取触发器
	 * @param id 触发器ID
	 * @return 触发器详细信息
	 * @throws Exception 
	 */
	public String getTrigger(String id) throws Exception{
		String url="http://"+mServerAddr+"/v2/trigger/"+mUid;
		if (id!=null) url+="?id="+id;		
		return Rest.doRest("GET", url, mKey, null);
	}
	/**
	 * 获取所有触发器
	 * @return 触发器详细信息
	 * @throws Exception
	 */
	public String getTrigger() throws Exception{
		return getTrigger(null);
	}
	/**
	 * 创建一个触发器
	 * @param name 触发器名称
	 * @param type 触发器类型
	 * @param param 触发器参数
	 * @return 返回值
	 * @throws Exception 
	 */
	public String createTrigger(String name,String type,JSONObject param) throws Exception{
		// The body is {"name","type","param"} with param nested as an object, POSTed to the same
		// collection URL that getTrigger reads.
		JSONObject jo=new JSONObject();
		jo.put("name", name);
		jo.put("type", type);
		jo.put("param", param);
		String dat=jo.toString();		
		String url="http://"+mServerAddr+"/v2/trigger/"+mUid;
		return Rest.doRest("POST", url, mKey, dat);
	}
	
	/**
	 * 删除一个触发器
	 * @param id 触发器ID
	 * @return 返回值
	 * @throws Exception
	 */
	public String deleteTrigger(String id) throws Exception{
		String url="http://"+mServerAddr+"/v2/trigger/"+mUid;
		// The id is appended as given, with no encoding.
		url+="?id="+id;
		return Rest.doRest("DELETE", url, mKey, null);
	}
	
	public String getActuator() throws Exception{
		return getActuator(null);
	}
	
	/**
	 * Same URL scheme as getTrigger, on the actuator path.
	 */
	public String getActuator(String id) throws Exception{
		String url="http://"+mServerAddr+"/v2/actuator/"+mUid;
		if (id!=null) url+="?id="+id;	
		return Rest.doRest("GET", url, mKey, null);
	}
	public String createActuator(String name,String type,JSONObject param) throws Exception{
		JSONObject jo=new JSONObject();
		jo.put("name", name);
		jo.put("type", type);
		jo.put("param", param);
		String dat=jo.toString();		
		String url="http://"+mServerAddr+"/v2/actuator/"+mUid;
		return Rest.doRest("POST", url, mKey, dat);
	}
	public String deleteActuator(String id) throws Exception{
		String url="http://"+mServerAddr+"/v2/actuator/"+mUid;
		url+="?id="+id;
		return Rest.doRest("DELETE", url, mKey, null);
	}
	public String getJob(String id) throws Exception{
		String url="http://"+mServerAddr+"/v2/job/"+mUid;
		if (id!=null) url+="?id="+id;
		return Rest.doRest("GET", url, mKey, null);
	}
	public String getJob() throws Exception{
		return getJob(null);
	}
	/**
	 * Unlike triggers and actuators, a job carries a boolean enable flag instead of a type.
	 */
	public String createJob(String name,boolean enable,JSONObject param) throws Exception{
		JSONObject jo=new JSONObject();
		jo.put("name", name);
		jo.put("enable", enable);
		jo.put("param", param);
		String dat=jo.toString();		
		String url="http://"+mServerAddr+"/v2/job/"+mUid;
		return Rest.doRest("POST", url, mKey, dat);
	}
	public String deleteJob(String id) throws Exception{
		String url="http://"+mServerAddr+"/v2/job/"+mUid;
		url+="?id="+id;
		return Rest.doRest("DELETE", url, mKey, null);
	}
	/**
	 * Only the enable flag is sent, as a PUT to the job's id URL; e.g. {"enable":false} switches a
	 * job off.
	 */
	public String setJob(String id,boolean enable) throws Exception{
		String url="http://"+mServerAddr+"/v2/job/"+mUid;
		url+="?id="+id;
		JSONObject jo=new JSONObject();
		jo.put("enable", enable);
		String dat=jo.toString();
		return Rest.doRest("PUT", url, mKey, dat);
	}
	
	public String getSchedudler(String jid,String duration) throws Exception{
		String url="http://"+mServerAddr+"/v2/schedudler/"+mUid;
		// The query is built from whichever of jid and duration are non-null, joined by &: jid 3
		// and duration 60 give ?id=3&duration=60, duration alone gives ?duration=60, and neither
		// gives no query.
		String pa="";
		if (jid!=null){
			if (pa.length()>0) pa+="&";
			pa+="id="+jid;
		}
		if (duration!=null){
			if (pa.length()>0) pa+="&";
			pa+="duration="+duration;
			
		}
		if (pa.length()>0) url+="?"+pa;
		return Rest.doRest("GET", url, mKey, null);
	}
	
	/**
	 * Both filters are null, so the bare schedule URL is requested.
	 */
	public String getSchedudler() throws Exception{
		return getSchedudler(null,null);
	}
	
	/**
	 * Same id-only query as the other delete methods, on the schedudler path.
	 */
	public String delSchedudler(String id) throws Exception{
		String url="http://"+mServerAddr+"/v2/schedudler/"+mUid;
		url+="?id="+id;
		return Rest.doRest("DELETE", url, mKey, null);
		
	}
		
}
