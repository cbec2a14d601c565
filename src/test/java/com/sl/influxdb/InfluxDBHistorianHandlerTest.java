/*
 * Checks the historian handler's writeData against a local InfluxDB: its retention policies, its
 * continuous queries and the point it stores. The helpers query, newHandler and params are
 * package-level so that the cache extender test can use the same reset and write settings.
 */
package com.sl.influxdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtview.GmsRtHistorianCustomHandler.WriteDataParams;

import org.junit.Test;

/** The historian writing a table to the local InfluxDB's RTVHISTORY, as the host calls it. */
public class InfluxDBHistorianHandlerTest {
	/**
	 * epoch=ms makes the server return times as epoch milliseconds, matching the time_stamp values
	 * that were written.
	 */
	private static final String QUERY = "http://localhost:8086/query?db=RTVHISTORY&epoch=ms&q=";

	static String query(String influxQL) {
		// InfluxQL text contains spaces and quotes, so it is URL-encoded before it goes into q.
		return InfluxDBHttp.get(QUERY + InfluxDBURL.encode(influxQL));
	}

	/** A fresh RTVHISTORY, set up by a new handler. */
	static InfluxDBHistorianHandler newHandler() {
		// Dropping the database removes its policies and continuous queries too, so the handler's
		// set-up is checked from scratch.
		query("DROP DATABASE RTVHISTORY");
		return new InfluxDBHistorianHandler();
	}

	static WriteDataParams params(String table, String compactGroupBy) {
		WriteDataParams params = new WriteDataParams();
		params.databaseName = "RTVHISTORY";
		params.dbTableName = table;
		params.timestampColumnName = "time_stamp";
		params.indexColumnNames = new String[]{"host_name"};
		params.compactGroupBy = compactGroupBy;
		return params;
	}

	@Test
	public void writeDataSetsUpPoliciesQueriesAndPoints() throws Exception {
		// Two minutes ago, well inside m1's one-hour retention.
		long time = System.currentTimeMillis() - 120000;
		GmsTabularData data = new GmsTabularData();
		data.addColumn("time_stamp", 3);
		data.addColumn("host_name", 256);
		data.addColumn("note", 256);
		data.addColumn("cpu.load", 8);
		data.addColumn("count", 2);
		data.addRow("");
		data.setCellValue(time, 0, 0);
		data.setCellValueFromString("web 1", 0, 1);
		// Quotes and a trailing backslash must survive the write and come back unchanged.
		data.setCellValueFromString("say \"hi\" in C:\\", 0, 2);
		// The float column stores 1.5E10, and the query reads it back as 15000000000.
		data.setCellValueFromString("1.5E10", 0, 3);
		data.setCellValue(42, 0, 4);

		newHandler().writeData(data, params("hist_test", "cpu.load:max;count:average"));

		assertTrue(query("SHOW DATABASES").contains("[\"RTVHISTORY\"]"));
		String policies = query("SHOW RETENTION POLICIES ON RTVHISTORY");
		// m1 lasts 1h and is the default, m5 keeps 24h, and m15 keeps 2016h (84 days) in 24h
		// shards.
		assertTrue(policies, policies.contains("[\"m1\",\"1h0m0s\",\"1h0m0s\",1,true]"));
		assertTrue(policies, policies.contains("[\"m5\",\"24h0m0s\",\"1h0m0s\",1,false]"));
		assertTrue(policies, policies.contains("[\"m15\",\"2016h0m0s\",\"24h0m0s\",1,false]"));
		String queries = query("SHOW CONTINUOUS QUERIES");
		// The column cpu.load appears as cpu_dload, max stays max and average becomes mean. m5 is
		// built from m1, and m15 from m5.
		assertTrue(queries, queries.contains("CREATE CONTINUOUS QUERY agg_hist_test_m5 ON RTVHISTORY BEGIN"
			+ " SELECT max(cpu_dload) AS cpu_dload, mean(count) AS count INTO RTVHISTORY.m5.hist_test"
			+ " FROM RTVHISTORY.m1.hist_test"));
		assertTrue(queries, queries.contains("CREATE CONTINUOUS QUERY agg_hist_test_m15 ON RTVHISTORY BEGIN"
			+ " SELECT max(cpu_dload) AS cpu_dload, mean(count) AS count INTO RTVHISTORY.m15.hist_test"
			+ " FROM RTVHISTORY.m5.hist_test"));
		// JsonParser keeps the stored names, so the columns come back encoded, and the tag
		// host_uname arrives as an ordinary column.
		assertEquals("time\tcount\tcpu_dload\thost_uname\tnote\n" + time + "\t42\t15000000000\tweb 1\tsay \"hi\" in C:\\",
			new JsonParser().parseJson(query("SELECT * FROM m1.hist_test")).toString());
	}
}
