/*
 * Robolectric tests that upload datapoints to a channel of the test feed through CloudRig and read
 * them back with WSNHistory. They check counts, order, time zone, and the sampling interval chosen
 * for a free range. Each test writes its own channel, so counts from other tests never mix in.
 * init sets the feed, the server and a +8 hour time zone before every test.
 */
package com.pritavia.wsn.droid;

import static com.pritavia.wsn.droid.CloudRig.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	static final long SECOND = 1000, MINUTE = 60 * SECOND, HOUR = 60 * MINUTE;
	final WSNHistory history = new WSNHistory();

	@Before
	public void init() {
		history.initZCloud(CloudRig.FEED, CloudRig.KEY);
		history.setServerAddr(CloudRig.cloud());
		// Timestamps in answers are then expected in GMT+8, as checked with gmt8 below.
		history.setTimeZone(8);
	}

	static JSONArray datapoints(String json) throws Exception {
		return new JSONObject(json).getJSONArray("datapoints");
	}

	@Test
	public void fixedSpansReturnTheirDatapointsInTheTimeZone() throws Exception {
		long now = System.currentTimeMillis();
		// Four points at 30 h, 2 h, 30 min and 10 min ago: the last hour holds 2, the last six
		// hours 3, and the last five days all 4.
		upload("span", now - 30 * HOUR, now - 2 * HOUR, now - 30 * MINUTE, now - 10 * MINUTE);
		JSONArray hour = datapoints(history.queryLast1H("span"));
		assertEquals(2, hour.length());
		SimpleDateFormat gmt8 = CloudRig.timeFormat("GMT+8");
		// The first point of the hour is the older one, from 30 minutes ago, formatted in GMT+8
		// although it was uploaded in UTC.
		assertEquals(gmt8.format(new Date(now - 30 * MINUTE)), hour.getJSONObject(0).getString("at"));
		assertEquals(3, datapoints(history.queryLast6H("span")).length());
		assertEquals(4, datapoints(history.queryLast5D("span")).length());
	}

	@Test
	public void pagesPast1000JoinWithoutRepeatingTheSeam() throws Exception {
		// There are 1500 points one second apart starting 40 minutes ago, so all of them fall
		// within the last hour but exceed 1000. Each must come back once and in order, which is
		// checked because value i must sit at index i.
		long[] times = new long[1500];
		for (int i = 0; i < times.length; i++)
			times[i] = System.currentTimeMillis() - 40 * MINUTE + i * SECOND;
		upload("paged", times);
		JSONArray all = datapoints(history.queryLast1H("paged"));
		assertEquals(1500, all.length());
		for (int i = 0; i < all.length(); i++)
			assertEquals(String.valueOf(i), all.getJSONObject(i).getString("value"));
	}

	@Test
	public void freeRangeMovesTheIntervalIntoTheSpansBand() throws Exception {
		// 540 points, 20 s apart, over the three hours before the end
		SimpleDateFormat utc = CloudRig.timeFormat("UTC");
		// A fixed end date keeps the range independent of the clock, and start lies three hours
		// before it.
		long end = utc.parse("2026-01-01T00:00:00").getTime(), start = end - 3 * HOUR;
		// Three hours is 10800 s, so 540 points at 20 s cover them exactly.
		long[] times = new long[540];
		for (int i = 0; i < times.length; i++)
			times[i] = start + i * 20 * SECOND;
		upload("band", times);
		String e = utc.format(new Date(end)), threeHours = utc.format(new Date(start)), twoDays = utc.format(new Date(end - 48 * HOUR));
		// up to six hours the band's interval is 0, and one longer than the span falls back to it
		assertEquals(540, datapoints(history.queryLast(threeHours, e, "0", "band")).length());
		assertEquals(540, datapoints(history.queryLast(threeHours, e, "99999", "band")).length());
		// from one to five days it is at least 300 s; a larger one inside the span stays
		assertEquals(36, datapoints(history.queryLast(twoDays, e, "0", "band")).length());
		assertEquals(18, datapoints(history.queryLast(twoDays, e, "600", "band")).length());
	}

	@Test
	public void wrongKeyThrows() {
		history.initZCloud(CloudRig.FEED, "wrong");
		// A wrong key is expected to throw rather than give an empty answer.
		assertThrows(Exception.class, () -> history.queryLast1D("span"));
	}
}
