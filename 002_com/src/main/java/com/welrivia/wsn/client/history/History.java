/*
 * Builds REST URLs for a feed's stored data, sends GET requests through Rest.doRest and returns
 * the string it gives back. Each query method joins the server address, the feed id and, where
 * given, a datastream name and time parameters into one URL, and passes the key as the credential
 * argument. Set the id and key through the two-argument constructor or setIdKey before any query,
 * because string concatenation would otherwise put the text "null" into the path. The queryLast
 * family sends a fixed duration together with the timezone offset held in mTimeZone.
 */
package com.welrivia.wsn.client.history;

import com.welrivia.wsn.client.Rest;

/**
 * <p> 历史数据查询类 </p>
 */

public class History {
    /**
     * Offset in hours, sent as the timezone parameter by the queryLast methods only. %+d always
     * prints a sign, so 8 becomes "+8".
     */
    private int mTimeZone = 8;
    private String mID;
    private String mKEY;
    private String mQueryServer = "iot-cloud.example:8080";
    
    public History() {
        
    }
    
    public History(String id, String key) {
        mID = id;
        mKEY = key;
    }
    
    public void setIdKey(String uid, String key) {
        mID = uid;
        mKEY = key;
    }
    
    public void setServerAddr(String sa) {
        mQueryServer = sa;
    }
    
    /**
     * Requests the feed itself, with no datastream segment.
     */
    public String query() throws Exception {
        String surl = "http://"+ mQueryServer +"/v2/feeds/" + mID;
        return Rest.doRest("GET", surl, mKEY, null);
    }
    
    public String query(String ch) throws Exception {
        String surl = "http://"+ mQueryServer +"/v2/feeds/" + mID + "/datastreams/" + ch;
        return Rest.doRest("GET", surl, mKEY, null);
    }
    
    /**
     * st and et are appended exactly as given, with no URL encoding. The caller must pass them
     * already in the form the server accepts, with no spaces or '&'.
     */
    public String query(String ch, String st, String et) throws Exception {
        String surl = "http://"+ mQueryServer +"/v2/feeds/" + mID + "/datastreams/" + ch + "?start=" + st + "&end=" + et;
        return Rest.doRest("GET", surl, mKEY, null);
    }

    /**
     * interval becomes one more query parameter after start and end.
     */
    public String query(String ch, String st, String et, String interval) throws Exception {
        String surl = "http://"+ mQueryServer +"/v2/feeds/" + mID + "/datastreams/" + ch + "?start=" + st + "&end=" + et+ "&interval=" + interval;
        return Rest.doRest("GET", surl, mKEY, null);
    }
    
    public String queryLast1H(String ch)throws Exception {
        String format = "http://%s/v2/feeds/%s/datastreams/%s?duration=1hours&timezone=%+d";
        String surl = String.format(format, mQueryServer, mID ,ch , mTimeZone);
        return Rest.doRest("GET", surl, mKEY, null);
    }
    
    public String queryLast6H(String datastream)throws Exception {
        String format = "http://%s/v2/feeds/%s/datastreams/%s?duration=6hours&timezone=%+d";
        String surl = String.format(format, mQueryServer, mID ,datastream , mTimeZone);
        return Rest.doRest("GET", surl, mKEY, null);
    }

    public String queryLast12H(String datastream)throws Exception {
        String format = "http://%s/v2/feeds/%s/datastreams/%s?duration=12hours&timezone=%+d";
        String surl = String.format(format, mQueryServer, mID ,datastream , mTimeZone);
        return Rest.doRest("GET", surl, mKEY, null);
    }

    public String queryLast1D(String datastream)throws Exception {
        String format = "http://%s/v2/feeds/%s/datastreams/%s?duration=1days&timezone=%+d";
        String surl = String.format(format, mQueryServer, mID ,datastream , mTimeZone);
        return Rest.doRest("GET", surl, mKEY, null);
    }

    public String queryLast5D(String datastream)throws Exception {
        String format = "http://%s/v2/feeds/%s/datastreams/%s?duration=5days&timezone=%+d";
        String surl = String.format(format, mQueryServer, mID ,datastream , mTimeZone);
        return Rest.doRest("GET", surl, mKEY, null);
    }

    public String queryLast14D(String datastream)throws Exception {
        String format = "http://%s/v2/feeds/%s/datastreams/%s?duration=14days&timezone=%+d";
        String surl = String.format(format, mQueryServer, mID ,datastream , mTimeZone);
        return Rest.doRest("GET", surl, mKEY, null);
    }

    /**
     * One month is sent as a fixed 30 days. The methods below send 90 days for three months, 180
     * for six months and 365 for a year.
     */
    public String queryLast1M(String datastream)throws Exception {
        String format = "http://%s/v2/feeds/%s/datastreams/%s?duration=30days&timezone=%+d";
        String surl = String.format(format, mQueryServer, mID ,datastream , mTimeZone);
        return Rest.doRest("GET", surl, mKEY, null);
    }

    public String queryLast3M(String datastream)throws Exception {
        String format = "http://%s/v2/feeds/%s/datastreams/%s?duration=90days&timezone=%+d";
        String surl = String.format(format, mQueryServer, mID ,datastream , mTimeZone);
        return Rest.doRest("GET", surl, mKEY, null);
    }
    
    public String queryLast6M(String datastream)throws Exception {
        String format = "http://%s/v2/feeds/%s/datastreams/%s?duration=180days&timezone=%+d";
        String surl = String.format(format, mQueryServer, mID ,datastream , mTimeZone);
        return Rest.doRest("GET", surl, mKEY, null);
    }
    
    public String queryLast1Y(String datastream)throws Exception {
        String format = "http://%s/v2/feeds/%s/datastreams/%s?duration=365days&timezone=%+d";
        String surl = String.format(format, mQueryServer, mID ,datastream , mTimeZone);
        return Rest.doRest("GET", surl, mKEY, null);
    }
}
