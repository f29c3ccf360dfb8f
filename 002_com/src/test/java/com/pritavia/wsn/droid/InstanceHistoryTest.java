/*
 * Robolectric tests of WSNHistory built with feed and key. Three points uploaded to a temp channel
 * at 2 h, 30 min and 10 min ago are read back in several forms: as the feed, as the channel's
 * current value, over a UTC range and over fixed spans. A wrong key must throw.
 */
package com.pritavia.wsn.droid;

import static com.pritavia.wsn.droid.CloudRig.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstanceHistoryTest {
	static final long MINUTE = 60000, HOUR = 60 * MINUTE;

	static int count(String json) throws Exception {
		return new JSONObject(json).getJSONArray("datapoints").length();
	}

	@Test
	public void feedCurrentValueRangesAndSpans() throws Exception {
		long now = System.currentTimeMillis();
		upload("temp", now - 2 * HOUR, now - 30 * MINUTE, now - 10 * MINUTE);
		WSNHistory history = new WSNHistory(CloudRig.FEED, CloudRig.KEY);
		history.setServerAddr(CloudRig.cloud());
		assertEquals(CloudRig.FEED, new JSONObject(history.query()).getString("id"));
		// The current value is that of the last point, which is valued by its index, 2.
		assertEquals("2", new JSONObject(history.query("temp")).getString("current_value"));
		SimpleDateFormat utc = CloudRig.timeFormat("UTC");
		String st = utc.format(new Date(now - HOUR)), et = utc.format(new Date(now));
		// The last hour holds the two newer points.
		assertEquals(2, count(history.query("temp", st, et)));
		// With interval 1800 s, the hour's two points, only 20 minutes apart, are expected to give
		// one.
		assertEquals(1, count(history.query("temp", st, et, "1800")));
		assertEquals(2, count(history.queryLast1H("temp")));
		// A day also includes the point from 2 h ago, making 3.
		assertEquals(3, count(history.queryLast1D("temp")));
	}

	@Test
	public void wrongKeyThrows() {
		WSNHistory history = new WSNHistory(CloudRig.FEED, "wrong");
		history.setServerAddr(CloudRig.cloud());
		assertThrows(Exception.class, () -> history.query("temp"));
	}
}
