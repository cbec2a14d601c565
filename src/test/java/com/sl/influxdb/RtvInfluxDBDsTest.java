/*
 * Tests the influxdb data source as the host drives it, against a database rtvtest that is created
 * once for the class. Each test starts a fresh data source in setUp and adds its own connections,
 * then attaches data objects. attachData validates and registers an object; updateData runs its
 * query and stores the table that getData returns.
 */
package com.sl.influxdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtviewds.ConnectStatus;
import com.sl.gmsjrtviewds.DataFieldValidity;
import com.sl.gmsjrtviewds.GmsRtViewDataObject;
import com.sl.gmsjrtviewds.GmsRtViewDs;
import com.sl.gmsjrtviewds.GmsRtViewDsCommandStatus;
import com.sl.gmsjrtviewds.GmsRtViewDsConnInfo;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The influxdb data source as the host drives it: set up, connected, given attachments to validate
 * and update against the local InfluxDB, and given commands.
 */
public class RtvInfluxDBDsTest {
	private static final String SERVER = "http://localhost:8086";
	/**
	 * Replaced before each test, so connections and attachments do not carry over between tests.
	 */
	private GmsRtViewDs ds;

	/** A fresh database "rtvtest" with two points of cpu, one for each host tag, and one of mem. */
	@BeforeClass
	public static void createDatabase() {
		InfluxDBHttp.post(SERVER + "/query?q=" + InfluxDBURL.encode("DROP DATABASE rtvtest"), "");
		InfluxDBHttp.post(SERVER + "/query?q=" + InfluxDBURL.encode("CREATE DATABASE rtvtest"), "");
		// precision=ms makes the timestamps milliseconds: the cpu points are one minute apart, and
		// mem is two minutes after the first.
		InfluxDBHttp.post(SERVER + "/write?db=rtvtest&precision=ms",
			"cpu,host=a value=1.5 1000000000000\ncpu,host=b value=-2 1000000060000\nmem free=10 1000000120000");
	}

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
		// An empty host or a non-numeric port gives INVALID, and such a connection is not kept.
		assertEquals(ConnectStatus.INVALID, connect("noHost", "", "8086"));
		assertEquals(ConnectStatus.INVALID, connect("badPort", "localhost", "80x6"));
	}

	private GmsRtViewDataObject attach(String connection, String database, String query) {
		GmsRtViewDataObject dataObject = ds.newDataObject();
		dataObject.setFieldValue("Connection", connection);
		dataObject.setFieldValue("Database", database);
		dataObject.setFieldValue("Query", query);
		ds.attachData(dataObject);
		return dataObject;
	}

	@Test
	public void validateChoosesConnectionAndDatabase() {
		connect("local", "localhost", "8086");
		// An empty Connection is filled with the default "local". Database choices come from the
		// server and must include rtvtest.
		GmsRtViewDataObject good = attach("", "rtvtest", "");
		assertEquals("local", good.getFieldValue("Connection"));
		assertEquals(Arrays.asList("local"), good.getFieldChoices("Connection"));
		assertEquals(DataFieldValidity.GOOD, good.getFieldValidity("Connection"));
		assertTrue(good.getFieldChoices("Database").contains("rtvtest"));
		assertEquals(DataFieldValidity.GOOD, good.getFieldValidity("Database"));

		// An unknown database or connection is marked UNKNOWN rather than raising an error.
		assertEquals(DataFieldValidity.UNKNOWN, attach("local", "nosuchdb", "").getFieldValidity("Database"));
		assertEquals(DataFieldValidity.UNKNOWN, attach("other", "rtvtest", "").getFieldValidity("Connection"));
	}

	@Test
	public void queryResultIsStoredAndAnEmptyOneKeepsIt() {
		connect("local", "localhost", "8086");
		GmsRtViewDataObject dataObject = attach("local", "rtvtest", "SELECT value FROM cpu GROUP BY host");
		ds.updateData();
		GmsTabularData data = ds.getData(dataObject);
		// The host tag becomes the first column, with one row for each point.
		assertEquals("host\ttime\tvalue\na\t1000000000000\t1.5\nb\t1000000060000\t-2", data.toString());

		dataObject.setFieldValue("Query", "SELECT value FROM cpu WHERE host='none'");
		ds.updateData();
		// A query that returns no rows leaves the stored table in place, the very same object.
		assertSame(data, ds.getData(dataObject));

		// A later statement with other tags and columns gets its own columns and no earlier tag.
		dataObject.setFieldValue("Query", "SELECT value FROM cpu GROUP BY host; SELECT free FROM mem");
		ds.updateData();
		// The column sets are merged: the mem row has empty host and value cells, and the cpu rows
		// have an empty free cell.
		assertEquals("host\ttime\tvalue\tfree\na\t1000000000000\t1.5\t\nb\t1000000060000\t-2\t"
			+ "\n\t1000000120000\t\t10", ds.getData(dataObject).toString());
	}

	private void assertCommand(int status, String message, String commandString) {
		GmsRtViewDsCommandStatus result = ds.executeCommand(commandString);
		assertEquals(status, result.getStatus());
		assertEquals(message, result.getMessage());
	}

	@Test
	public void commandStringsAreParsed() {
		// Both double-quoted values with escaped quotes and single-quoted values parse, giving
		// status 0 and no message.
		assertCommand(0, null, "Command=p1_add_record p1=10 p2=\"abc \\\"d\\\" e\" p3='gh i'");
		assertCommand(-1, "Missing command string", "");
		assertCommand(-1, "Error parsing command string", "Command=p1_add_record p2=\"open");
		// Without a leading Command= name, parsing fails with status -1.
		assertCommand(-1, "Missing name of command in command string", "p1=10");
	}
}
