/*
 * Tests how JsonParser turns InfluxDB /query response text into a table, and how it fails on an
 * error result or on text that is cut off.
 */
package com.sl.influxdb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** JsonParser's rules on InfluxDB 1.x /query response text. */
public class JsonParserTest {

	@Test
	public void seriesFillTagColumnsAndKeepValueText() throws Exception {
		String json = "{\"results\":[{\"statement_id\":0,\"series\":["
			+ "{\"name\":\"cpu\",\"tags\":{\"host\":\"a\"},\"columns\":[\"time\",\"v\"],"
			+ "\"values\":[[1,\"x \\\"y\\\"\"],[2,-2.5]]},"
			+ "{\"name\":\"cpu\",\"tags\":{\"host\":\"b\"},\"columns\":[\"time\",\"host\",\"v\"],"
			+ "\"values\":[[3,\"c\",1.5E-3],[4,\"d\",null]]}]}]}";
		// Tag columns come first. The second series' own host column overrides its tag (c and d,
		// not b). Value text is kept as written, such as 1.5E-3 and null.
		assertEquals("host\ttime\tv\na\t1\tx \"y\"\na\t2\t-2.5\nc\t3\t1.5E-3\nd\t4\tnull",
			new JsonParser().parseJson(json).toString());
	}

	@Test(expected = JsonException.class)
	public void errorResultRaises() throws Exception {
		new JsonParser().parseJson("{\"results\":[{\"statement_id\":0,\"error\":\"database not found: x\"}]}");
	}

	/**
	 * The timeout turns a parser that loops on a string that never ends into a test failure rather
	 * than a hang.
	 */
	@Test(timeout = 10000, expected = JsonException.class)
	public void cutOffResponseRaises() throws Exception {
		new JsonParser().parseJson("{\"results\":[{\"statement_id\":0,\"series\":[{\"name\":\"cpu");
	}
}
