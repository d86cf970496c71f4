package com.garledor.gap.util;

import static com.garledor.gap.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: log lines reach the log server (its host name points at this machine in the tests' hosts file). */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

	@Test
	public void postsLevelsAndSummarisesRepeats() throws Exception {
		newProcess();
		try (Server server = new Server(80)) {
			Logger lg = new Logger(false, app());
			lg.log("J16", "debug line");
			assertTrue(server.next("msg=debug+line").matches("/report level=0&msg=debug\\+line\\+%28uuid\\+a1b2c%29&category=J16"));
			for (int i = 0; i < 3; i++) lg.warn("J16", "same warning again");
			lg.info("J16", "another line");
			server.next("level=2&msg=same+warning+again+");
			server.next("same+warn..ing+again+..+repeated+2+times");
			server.next("level=1&msg=another+line");

			lg.setProductionFlag(true);
			lg.log("J16", "hidden debug");
			lg.error("J16", "failure");
			server.next("level=3&msg=failure");
			Thread.sleep(300);
			assertFalse(server.toString().contains("hidden"));
		}
	}
}
