/*
 * Tests the pieces the cache extender's query is built from: which policies are chosen for a span,
 * how column names are encoded and decoded, and how row filters become an InfluxQL WHERE clause.
 */
package com.sl.influxdb;

import static org.junit.Assert.assertEquals;

import com.sl.gmsjcacheds.GmsRtCacheCustomHandler.ExtendParams;
import com.sl.gmsjcacheds.GmsRtCacheCustomHandler.RowFilter;
import com.sl.gmsjrt.GmsTabularData;

import org.junit.Test;

/** The rules beneath the cache extender's query: policies, column names and row filters. */
public class InfluxDBURLTest {

	/**
	 * Joins the policy names with single spaces, for example "m5 m15".
	 */
	private static String names(InfluxPolicy[] policies) {
		StringBuilder sb = new StringBuilder();
		for (InfluxPolicy policy : policies) sb.append(policy.getName()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void policiesKeepAtMost2000PointsPerTrace() {
		// Each boundary sits one point past 2000: 120060 is 2001 × 60, which drops m1, and 600300
		// is 2001 × 300, which drops m5 as well.
		assertEquals("m1 m5 m15", names(InfluxPolicy.makePolicies(0, 1, 120059)));
		assertEquals("m5 m15", names(InfluxPolicy.makePolicies(0, 1, 120060)));
		assertEquals("m5 m15", names(InfluxPolicy.makePolicies(0, 1, 600299)));
		assertEquals("m15", names(InfluxPolicy.makePolicies(0, 1, 600300)));
	}

	@Test
	public void columnNamesEncodeAndDecode() {
		// '.' becomes "_d", '_' becomes "_u" and ' ' becomes "_s".
		assertEquals("cpu_dload_uavg_s1", InfluxDBURL.encodeColumn("cpu.load_avg 1"));
		assertEquals("cpu.load_avg 1", InfluxDBURL.decodeColumn("cpu_dload_uavg_s1"));
		// An unknown escape such as "_x" is left as it is, and a lone trailing '_' is dropped.
		assertEquals("a_xb", InfluxDBURL.decodeColumn("a_xb"));
		assertEquals("ab", InfluxDBURL.decodeColumn("ab_"));
	}

	@Test
	public void rowFiltersOrTheirValuesAndEscapeQuotes() {
		ExtendParams params = new ExtendParams();
		params.dbTableName = "t";
		params.timestampColumnName = "time_stamp";
		params.cacheSchema = new GmsTabularData();
		params.cacheSchema.addColumn("time_stamp", 3);
		params.cacheSchema.addColumn("host_name", 256);
		RowFilter several = new RowFilter();
		several.columnName = "host_name";
		several.values = new String[]{"it's", "b\\c"};
		RowFilter one = new RowFilter();
		one.columnName = "host_name";
		one.values = new String[]{"d"};
		params.rowFilters = new RowFilter[]{several, one};
		// Values within one filter are OR-ed inside parentheses, and separate filters are AND-ed.
		// A single quote becomes \' and a backslash is doubled. The policy name prefixes the
		// table, and the times are given in ms.
		assertEquals("SELECT \"host_uname\" FROM m15.t WHERE time >= 1ms AND time <= 2ms"
			+ " AND (\"host_uname\"='it\\'s' OR \"host_uname\"='b\\\\c') AND \"host_uname\"='d';",
			new InfluxDBURL(params, new InfluxPolicy[]{new InfluxPolicy("m15", 900, 1, 2)}).toString());
	}
}
