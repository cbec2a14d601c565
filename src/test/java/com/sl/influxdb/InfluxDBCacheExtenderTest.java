/*
 * Reads a cache's history back through the cache extender after writing it two ways: three rows go
 * through the historian into m1, and two points go straight into m5. The @BeforeClass step resets
 * RTVHISTORY and fills the shared SCHEMA before any test runs. Each test builds its ExtendParams
 * with params() and extends through a new extender, so only the row filters or the span differ
 * between tests.
 */
package com.sl.influxdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sl.gmsjcacheds.GmsRtCacheCustomHandler.ExtendParams;
import com.sl.gmsjcacheds.GmsRtCacheCustomHandler.RowFilter;
import com.sl.gmsjrt.GmsTabularData;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A cache's history read back from the local InfluxDB: rows that the historian wrote to m1, and
 * points written straight to m5.
 */
public class InfluxDBCacheExtenderTest {
	/**
	 * Read once at class load, so the written points and every test's span agree on the same
	 * "now".
	 */
	private static final long NOW = System.currentTimeMillis();
	/** The start of a minute ten minutes ago. */
	private static final long T0 = (NOW - 600000) / 60000 * 60000;
	/**
	 * Filled in writeHistory. It is the historian's column layout and every request's cacheSchema,
	 * and its int count column turns the m5 value 2.6 into the expected 3.
	 */
	private static final GmsTabularData SCHEMA = new GmsTabularData();

	@BeforeClass
	public static void writeHistory() {
		SCHEMA.addColumn("time_stamp", 3);
		SCHEMA.addColumn("host_name", 256);
		SCHEMA.addColumn("cpu", 8);
		SCHEMA.addColumn("count", 2);
		GmsTabularData data = (GmsTabularData) SCHEMA.clone();
		// web 1 has rows at T0 and at T0 + 60000, and db has one between them at T0 + 2000.
		addRow(data, T0, "web 1", "1.5", 2);
		addRow(data, T0 + 2000, "db", "2.5", 3);
		addRow(data, T0 + 60000, "web 1", "0.5", 4);
		// newHandler drops RTVHISTORY first, so points left from other tests do not leak into
		// these results.
		InfluxDBHistorianHandlerTest.newHandler()
			.writeData(data, InfluxDBHistorianHandlerTest.params("cache_test", "cpu:average;count:max"));
		// The first inside a 5-minute period that m1 covers for web 1, the second half an hour older.
		InfluxDBHttp.post("http://localhost:8086/write?db=RTVHISTORY&rp=m5&precision=ms",
			"cache_test,host_uname=web\\ 1 cpu=9,count=9 " + (T0 + 1000)
			+ "\ncache_test,host_uname=web\\ 1 cpu=7.5,count=2.6 " + (T0 - 1800000));
	}

	private static void addRow(GmsTabularData data, long time, String host, String cpu, int count) {
		int row = data.getNumRows();
		data.addRow("");
		data.setCellValue(time, row, 0);
		data.setCellValueFromString(host, row, 1);
		data.setCellValueFromString(cpu, row, 2);
		data.setCellValue(count, row, 3);
	}

	private static ExtendParams params(RowFilter... rowFilters) {
		ExtendParams params = new ExtendParams();
		params.cacheName = "cache";
		params.databaseName = "RTVHISTORY";
		params.dbTableName = "cache_test";
		params.timestampColumnName = "time_stamp";
		params.cacheSchema = SCHEMA;
		params.tsMinExtend = NOW - 3600000;
		params.tsMaxExtend = NOW;
		params.tsMinOrig = NOW - 600000;
		params.tsMaxOrig = NOW;
		// An empty varargs call becomes null, which ExtendParams reads as "keep every row".
		params.rowFilters = rowFilters.length == 0 ? null : rowFilters;
		return params;
	}

	private static GmsTabularData extend(ExtendParams params) {
		InfluxDBCacheExtender extender = new InfluxDBCacheExtender();
		// The property is set under "cache", the same name as params.cacheName, so host_name is
		// treated as the index column.
		extender.setCacheProperty("cache", "indexColumnNames", "host_name");
		return extender.extendHistory(params);
	}

	@Test
	public void extendHistoryReadsEachPeriodOnceIntoTheSchema() {
		// m1 yields the three historian rows. Of the m5 points, only the one half an hour older is
		// added; the one at T0 + 1000 is dropped.
		assertEquals("time_stamp\thost_name\tcpu\tcount"
			+ "\n" + T0 + "\tweb 1\t1.5\t2"
			+ "\n" + (T0 + 2000) + "\tdb\t2.5\t3"
			+ "\n" + (T0 + 60000) + "\tweb 1\t0.5\t4"
			+ "\n" + (T0 - 1800000) + "\tweb 1\t7.5\t3",
			extend(params()).toString());

		// The span ends early in T0's minute: its m1 rows still cover the m5 point beside them.
		ExtendParams params = params();
		// From 30 s before T0 to 10 s after it: the row at T0 + 60000 and the m5 point from half
		// an hour before fall outside.
		params.tsMinExtend = T0 - 30000;
		params.tsMaxExtend = T0 + 10000;
		assertEquals("time_stamp\thost_name\tcpu\tcount\n" + T0 + "\tweb 1\t1.5\t2\n" + (T0 + 2000) + "\tdb\t2.5\t3",
			extend(params).toString());
	}

	@Test
	public void rowFilterKeepsOneIndexValue() {
		RowFilter filter = new RowFilter();
		filter.columnName = "host_name";
		// With only "db" allowed, both web 1 rows and both m5 points drop out.
		filter.values = new String[]{"db"};
		assertEquals("time_stamp\thost_name\tcpu\tcount\n" + (T0 + 2000) + "\tdb\t2.5\t3",
			extend(params(filter)).toString());
	}

	@Test
	public void unnamedTablesAndCancelledRequestsAreNotExtended() {
		InfluxDBCacheExtender extender = new InfluxDBCacheExtender();
		ExtendParams params = params();
		// Extension depends on a table name: a present one gives true, and an empty or null one
		// gives false.
		assertTrue(extender.willExtendHistory(params));
		params.dbTableName = "";
		assertFalse(extender.willExtendHistory(params));
		params.dbTableName = null;
		assertFalse(extender.willExtendHistory(params));

		params = params();
		// A request cancelled before it starts gets null rather than a table.
		params.cancelFlag.set(true);
		assertNull(extend(params));
	}
}
