/*
 * Fetches the history of one datastream of a feed from an HTTP JSON API, sending the key set by
 * init in the X-ApiKey header. queryWithInterval takes an explicit start and end; each queryLast
 * method asks for a fixed duration and interval with the configured timezone offset. Every query
 * parses the first response with getList, which fills the static list and endTime. getResult then
 * uses them to fetch one follow-up page when the first one is full and joins the two JSON texts.
 * The static fields are shared by all calls, so getList must run before getResult for the same
 * response.
 */
package com.welrivia.wsn.sclient.history;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class SHistory {
	private static String mID;
	private static String mKEY;
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Returns the body with its lines joined and no separators; HttpURLConnection throws for error
	 * status codes when getInputStream is called.
	 */
	private static String query(String surl, String key) throws Exception {
		HttpURLConnection connection = null;
		InputStreamReader in = null;
		URL url = new URL(surl);
		connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("X-ApiKey", key);
		in = new InputStreamReader(connection.getInputStream());
		BufferedReader bufferedReader = new BufferedReader(in);
		StringBuffer strBuffer = new StringBuffer();
		String line = null;
		while ((line = bufferedReader.readLine()) != null) {
			strBuffer.append(line);
		}
		bufferedReader.close();
		return strBuffer.toString();
	}

	/**
	 * Formatted with %+d in the query URLs, so the default becomes "+8" and -5 becomes "-5".
	 */
	private static int mTimeZone = 8;
	public static void setTimeZone(int tz) {
		mTimeZone = tz;
	}
	private static String mQueryServer = "api.xively.com";
	public static void setServerAddr(String sa) {
		mQueryServer = sa;
	}

	public static void init(String id, String key) {
		mID = id;
		mKEY = key;
	}

	/**
	 * After this the URLs carry the text "null" as the feed id, and the key header is given a null
	 * value.
	 */
	public static void free() {
		mID = null;
		mKEY = null;
	}

	private static String endTime;
	private static List<HashMap<String, Object>> list;

	/**
	 * Replaces the caller's interval with the minimum for the span when it is too fine or longer
	 * than the span itself. Example: a span of 10 h falls in (6 h, 12 h], so i = 1 and the floor
	 * is "30"; a requested "10" or "60000" (above 36000 s) becomes "30", while "300" is kept.
	 * Spans of zero or less, or over 365 days, match no range and keep the caller's value. A
	 * non-numeric interval throws NumberFormatException.
	 */
	public static String queryWithInterval(String start, String end, String interval, String datastream) throws Exception {
		Date sdate = simpleDateFormat.parse(start);
		Date edate = simpleDateFormat.parse(end);
		long time = edate.getTime() - sdate.getTime();
		long hours_6 = 3600L * 6 * 1000;
		long hours_12 = 3600L * 12 * 1000;
		long hours_24 = 3600L * 24 * 1000;
		long days_5 = hours_24 * 5;
		long days_14 = hours_24 * 14;
		long days_31 = hours_24 * 31;
		long days_90 = hours_24 * 90;
		long days_180 = hours_24 * 180;
		long year = hours_24 * 365;
		long date[] = { 0, hours_6, hours_12, hours_24, days_5, days_14, days_31, days_90, days_180, year };
		String[] intervals = { "0", "30", "60", "300", "900", "1800", "10800", "21600", "43200" };
		for (int i = 0; i < intervals.length; i++) {
			// intervals has one entry fewer than date, so date[i + 1] stays in bounds.
			if (time > date[i] && time <= date[i + 1]) {
				if (Long.valueOf(interval) > time / 1000 || Long.valueOf(interval) < Long.valueOf(intervals[i])) {
					interval = intervals[i];
					break;
				}
			}
		}

		String format = "http://%s/v2/feeds/%s/datastreams/%s?start=" + start + "&end=" + end + "&interval=" + interval + "&limit=1000";
		String surl = String.format(format, mQueryServer, mID, datastream);
		System.out.println(surl);
		String result = query(surl, mKEY);
		list = getList(result);
		return getResult(result, interval, end, mID, mKEY, datastream, false);
	}

	/**
	 * Obtain the latest data from the past 1H
	 */
	public static String queryLast1H(String datastream) throws Exception {
		String format = "http://%s/v2/feeds/%s/datastreams/%s?duration=1hours&interval=0&limit=1000&timezone=%+d";
		String surl = String.format(format, mQueryServer, mID, datastream, mTimeZone);
		String result = query(surl, mKEY);
		list = getList(result);
		return getResult(result, "0", endTime, mID, mKEY, datastream, true);
	}

	/**
	 * Obtain the latest data from the past 6H
	 */
	public static String queryLast6H(String datastream) throws Exception {
		String format = "http://%s/v2/feeds/%s/datastreams/%s?duration=6hours&interval=0&limit=1000&timezone=%+d";
		String surl = String.format(format, mQueryServer, mID, datastream, mTimeZone);
		String result = query(surl, mKEY);
		list = getList(result);
		return getResult(result, "0", endTime, mID, mKEY, datastream, true);
	}

	/**
	 * Obtain the latest data from the past 12H
	 */
	public static String queryLast12H(String datastream) throws Exception {
		String format = "http://%s/v2/feeds/%s/datastreams/%s?duration=12hours&interval=30&limit=1000&timezone=%+d";
		String surl = String.format(format, mQueryServer, mID, datastream, mTimeZone);
		String result = query(surl, mKEY);
		list = getList(result);
		return getResult(result, "30", endTime, mID, mKEY, datastream, true);
	}

	/**
	 * Obtain the latest data from the past 1D
	 */
	public static String queryLast1D(String datastream) throws Exception {
		String format = "http://%s/v2/feeds/%s/datastreams/%s?duration=1days&interval=60&limit=1000&timezone=%+d";
		String surl = String.format(format, mQueryServer, mID, datastream, mTimeZone);
		String result = query(surl, mKEY);
		list = getList(result);
		return getResult(result, "60", endTime, mID, mKEY, datastream, true);
	}

	/**
	 * Obtain the latest data from the past 5D
	 */
	public static String queryLast5D(String datastream) throws Exception {

		String format = "http://%s/v2/feeds/%s/datastreams/%s?duration=5days&interval=300&limit=1000&timezone=%+d";
		String surl = String.format(format, mQueryServer, mID, datastream, mTimeZone);
		String result = query(surl, mKEY);
		list = getList(result);
		return getResult(result, "300", endTime, mID, mKEY, datastream, true);
	}

	/**
	 * Obtain the latest data from the past 14D
	 */
	public static String queryLast14D(String datastream) throws Exception {

		String format = "http://%s/v2/feeds/%s/datastreams/%s?duration=14days&interval=900&limit=1000&timezone=%+d";
		String surl = String.format(format, mQueryServer, mID, datastream, mTimeZone);
		String result = query(surl, mKEY);
		list = getList(result);
		return getResult(result, "900", endTime, mID, mKEY, datastream, true);
	}

	/**
	 * Obtain the latest data from the past 1M
	 */
	public static String queryLast1M(String datastream) throws Exception {

		String format = "http://%s/v2/feeds/%s/datastreams/%s?duration=30days&interval=1800&limit=1000&timezone=%+d";
		String surl = String.format(format, mQueryServer, mID, datastream, mTimeZone);
		String result = query(surl, mKEY);
		list = getList(result);
		return getResult(result, "1800", endTime, mID, mKEY, datastream, true);
	}

	/**
	 * Obtain the latest data from the past 3M
	 */
	public static String queryLast3M(String datastream) throws Exception {

		String format = "http://%s/v2/feeds/%s/datastreams/%s?duration=90days&interval=10800&limit=1000&timezone=%+d";
		String surl = String.format(format, mQueryServer, mID, datastream, mTimeZone);

		String result = query(surl, mKEY);
		list = getList(result);
		return getResult(result, "10800", endTime, mID, mKEY, datastream, true);
	}

	/**
	 * Obtain the latest data from the past 6M
	 */
	public static String queryLast6M(String datastream) throws Exception {
		String format = "http://%s/v2/feeds/%s/datastreams/%s?duration=180days&interval=21600&limit=1000&timezone=%+d";
		String surl = String.format(format, mQueryServer, mID, datastream, mTimeZone);
		String result = query(surl, mKEY);
		list = getList(result);
		return getResult(result, "21600", endTime, mID, mKEY, datastream, true);
	}

	/**
	 * Obtain the latest data from the past 1Y
	 */
	public static String queryLast1Y(String datastream) throws Exception {
		String format = "http://%s/v2/feeds/%s/datastreams/%s?duration=365days&interval=43200&limit=1000&timezone=%+d";
		String surl = String.format(format, mQueryServer, mID, datastream, mTimeZone);
		String result = query(surl, mKEY);
		list = getList(result);
		return getResult(result, "43200", endTime, mID, mKEY, datastream, true);
	}

	/**
	 * Fetches at most one follow-up page, and only when the first page holds 1000 or more points.
	 * That page starts at the last point's "At" value, so its first datapoint repeats the first
	 * page's last one.
	 */
	public static String getResult(String firstResult, String interval, String end, String id, String key, String datastream, boolean withTimeZone) throws Exception {
		String lastResult = "";
		// Reads the static list, so getList must already have parsed firstResult.
		if (list.size() >= 1000) {
			String reStart = list.get(list.size() - 1).get("At").toString();
			String format, surl1;
			if (withTimeZone) {
				format = "http://%s/v2/feeds/%s/datastreams/%s?start=" + reStart + "&end=" + end + "&interval=" + interval + "&limit=1000&timezone=%+d";
				surl1 = String.format(format, mQueryServer, id, datastream, mTimeZone);
			} else {
				format = "http://%s/v2/feeds/%s/datastreams/%s?start=" + reStart + "&end=" + end + "&interval=" + interval + "&limit=1000";
				surl1 = String.format(format, mQueryServer, id, datastream);
			}
			lastResult = query(surl1, key);
		}

		/*
		 * Append the follow-up page's datapoints, minus its first entry,
		 * to the datapoints of the first page
		 */
		int idx2 = lastResult.indexOf("[");
		int idx1 = firstResult.indexOf("]");
		if (idx1 > 0 && idx2 > 0) {
			firstResult = firstResult.substring(0, idx1);
			lastResult = lastResult.substring(idx2 + 1);
			idx2 = lastResult.indexOf("}");
			lastResult = lastResult.substring(idx2 + 1);
		}
		return firstResult + lastResult;
	}

	/**
	 * Any parse error is caught and yields the points parsed so far, often an empty list. endTime
	 * is updated only when the top-level "at" field was read. Values and timestamps are kept as
	 * strings under the keys "Value" and "At".
	 */
	public static List<HashMap<String, Object>> getList(String resultJson) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		try {
			JSONObject jsonObjs = new JSONObject(resultJson);
			endTime = jsonObjs.getString("at");
			JSONArray datapoints = jsonObjs.getJSONArray("datapoints");
			for (int i = 0; i < datapoints.length(); i++) {
				JSONObject jsonObj = datapoints.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("Value", jsonObj.getString("value"));
				map.put("At", jsonObj.getString("at"));
				list.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
