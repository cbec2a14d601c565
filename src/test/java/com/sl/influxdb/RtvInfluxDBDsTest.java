package com.sl.influxdb;

import static org.junit.Assert.assertEquals;

import com.sl.gmsjrtviewds.ConnectStatus;
import com.sl.gmsjrtviewds.GmsRtViewDs;
import com.sl.gmsjrtviewds.GmsRtViewDsCommandStatus;
import com.sl.gmsjrtviewds.GmsRtViewDsConnInfo;

import org.junit.Before;
import org.junit.Test;

/** The influxdb data source as the host drives it: set up, connected, and given commands. */
public class RtvInfluxDBDsTest {
	private GmsRtViewDs ds;

	@Before
	public void setUp() throws Exception {
		ds = new RtvInfluxDBDs();
		ds.start();
	}

	private ConnectStatus connect(String name, String host, String port) {
		GmsRtViewDsConnInfo connInfo = new GmsRtViewDsConnInfo(name);
		connInfo.setFieldValue("Host", host);
		connInfo.setFieldValue("Port", port);
		return ds.addConnection(connInfo);
	}

	@Test
	public void connectionsNeedHostAndNumericPort() {
		assertEquals(ConnectStatus.SUCCEEDED, connect("local", "localhost", "8086"));
		assertEquals(ConnectStatus.INVALID, connect("noHost", "", "8086"));
		assertEquals(ConnectStatus.INVALID, connect("badPort", "localhost", "80x6"));
	}

	private void assertCommand(int status, String message, String commandString) {
		GmsRtViewDsCommandStatus result = ds.executeCommand(commandString);
		assertEquals(status, result.getStatus());
		assertEquals(message, result.getMessage());
	}

	@Test
	public void commandStringsAreParsed() {
		assertCommand(0, null, "Command=p1_add_record p1=10 p2=\"abc \\\"d\\\" e\" p3='gh i'");
		assertCommand(-1, "Missing command string", "");
		assertCommand(-1, "Error parsing command string", "Command=p1_add_record p2=\"open");
		assertCommand(-1, "Missing name of command in command string", "p1=10");
	}
}
