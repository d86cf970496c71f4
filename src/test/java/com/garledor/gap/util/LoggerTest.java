package com.garledor.gap.util;

import static com.garledor.gap.Host.*;
import static org.junit.Assert.*;

import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: log lines reach the log server over HTTPS (its host name points at this machine in the tests' hosts file). */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

	/** A key for the log host made by the JDK's keytool, and trusted as this machine's default. */
	static SSLContext logHostTls() throws Exception {
		File store = File.createTempFile("loghost", ".p12");
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "log", "-keyalg", "RSA", "-dname", "CN=log.rideapp.example", "-ext", "SAN=dns:log.rideapp.example",
				"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLContext.setDefault(tls);
		return tls;
	}

	@Test
	public void postsLevelsAndSummarisesRepeats() throws Exception {
		newProcess();
		try (Server server = new Server(443, logHostTls())) {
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
			// the one-argument forms keep their level, so production still sends them
			lg.info("plain info");
			lg.warn("plain warning");
			lg.error("plain error");
			server.next("level=1&msg=plain+info");
			server.next("level=2&msg=plain+warning");
			server.next("level=3&msg=plain+error");
			Thread.sleep(300);
			assertFalse(server.toString().contains("hidden"));

			// a device that gives no id still reports
			Settings.Secure.putString(app().getContentResolver(), "android_id", null);
			new Logger(true, app()).info("J16", "no id");
			server.next("msg=no+id+%28uuid+null%29");
		}
	}
}
