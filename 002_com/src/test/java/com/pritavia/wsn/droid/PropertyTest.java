/*
 * Robolectric test of WSNProperty. Two values put under names are read back singly and, through
 * get(), as one JSON object keyed by name. Reading a name that was never put must throw.
 */
package com.pritavia.wsn.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropertyTest {
	@Test
	public void putGetAndGetAll() throws Exception {
		WSNProperty property = new WSNProperty(CloudRig.FEED, CloudRig.KEY);
		property.setServerAddr(CloudRig.cloud());
		property.put("threshold", "30");
		property.put("mode", "auto");
		assertEquals("30", property.get("threshold"));
		assertEquals("auto", new JSONObject(property.get()).getString("mode"));
		assertThrows(Exception.class, () -> property.get("nosuchname"));
	}
}
