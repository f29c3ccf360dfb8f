/*
 * Instance wrapper around static SHistory calls: each method forwards its arguments and returns or
 * throws exactly what SHistory does. It holds no fields, so any settings made by initZCloud,
 * setTimeZone or setServerAddr are kept, if at all, by SHistory and not per instance.
 */
package com.pritavia.wsn.droid;

import com.welrivia.wsn.sclient.history.SHistory;

public  class WSNHistory{
	public void initZCloud(String myZCloudID, String myZCloudKey){SHistory.init(myZCloudID, myZCloudKey);}
	/**
	 * Unlike the fixed-span methods, this one takes explicit start, end and interval strings;
	 * SHistory replaces an interval that does not fit the span.
	 */
	public String queryLast(String start,String end,String interval,String channel)throws Exception{return SHistory.queryWithInterval(start,end,interval, channel);}
	/**
	 * These methods take only a channel; which method is called fixes the span, and SHistory's
	 * string comes back unchanged.
	 */
	public String queryLast1H(String channel)throws Exception{return SHistory.queryLast1H(channel);}
	public String queryLast6H(String channel)throws Exception{return SHistory.queryLast6H(channel);}
	public String queryLast12H(String channel)throws Exception{return SHistory.queryLast12H(channel);}
	public String queryLast1D(String channel)throws Exception{return SHistory.queryLast1D(channel);}
	public String queryLast5D(String channel)throws Exception{return SHistory.queryLast5D(channel);}
	public String queryLast14D(String channel)throws Exception{return SHistory.queryLast14D(channel);}
	public String queryLast1M(String channel)throws Exception{return SHistory.queryLast1M(channel);}
	public String queryLast3M(String channel)throws Exception{return SHistory.queryLast3M(channel);}
	public String queryLast6M(String channel)throws Exception{return SHistory.queryLast6M(channel);}
	public String queryLast1Y(String channel)throws Exception{return SHistory.queryLast1Y(channel);}
	/**
	 * After this, later queries depend on SHistory being initialised again through initZCloud.
	 */
	public void freeZCloud(){SHistory.free();}
	public void setTimeZone(int tz){SHistory.setTimeZone(tz);}
	public void setServerAddr(String sa){SHistory.setServerAddr(sa);}
}
