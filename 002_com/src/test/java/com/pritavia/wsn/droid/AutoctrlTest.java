/*
 * Robolectric test that walks WSNAutoctrl through a full life cycle against the local cloud. It
 * creates a trigger, an actuator and a job that links them by id, reads them back, schedules and
 * unschedules the job, and then deletes all three. The ids from the create answers feed every
 * later call, so the steps must run in this order.
 */
package com.pritavia.wsn.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoctrlTest {
	@Test
	public void triggersActuatorsJobsAndTheirSchedule() throws Exception {
		WSNAutoctrl ctrl = new WSNAutoctrl(CloudRig.FEED, CloudRig.KEY);
		ctrl.setServerAddr(CloudRig.cloud());
		String tid = new JSONObject(ctrl.createTrigger("hot", "sensor", new JSONObject().put("ch", "A0").put("gt", 30))).getString("id");
		String aid = new JSONObject(ctrl.createActuator("fan", "rt", new JSONObject().put("addr", "00:12:4B:00:0D"))).getString("id");
		String jid = new JSONObject(ctrl.createJob("cool", false, new JSONObject().put("trigger", tid).put("actuator", aid))).getString("id");
		assertEquals("hot", new JSONObject(ctrl.getTrigger(tid)).getString("name"));
		assertEquals("fan", new JSONArray(ctrl.getActuator()).getJSONObject(0).getString("name"));
		// Nothing is scheduled before setJob enables the job.
		assertEquals(0, new JSONArray(ctrl.getSchedudler()).length());
		ctrl.setJob(jid, true);
		// Once enabled, the job appears in the schedule queried with its id and 3600.
		assertEquals("cool", new JSONArray(ctrl.getSchedudler(jid, "3600")).getJSONObject(0).getString("name"));
		ctrl.delSchedudler(jid);
		// Removing the job's schedule is expected to leave the job disabled.
		assertFalse(new JSONObject(ctrl.getJob(jid)).getBoolean("enable"));
		ctrl.deleteTrigger(tid);
		ctrl.deleteActuator(aid);
		ctrl.deleteJob(jid);
		assertEquals("[][][]", ctrl.getTrigger() + ctrl.getActuator() + ctrl.getJob());
		// Deleting an id a second time must throw, so a missing object is reported as an error.
		assertThrows(Exception.class, () -> ctrl.deleteTrigger(tid));
		assertThrows(Exception.class, () -> ctrl.deleteJob(jid));
	}
}
