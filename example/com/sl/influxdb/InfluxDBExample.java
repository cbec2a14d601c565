/*
 * Exercises each part of the influxdb data source in turn against a running InfluxDB and prints
 * what each part returns. All steps share one started data source, one data object and one schema,
 * so their order matters. The data source is started before any data object or connection exists.
 * The connection is added before attachData, which picks the attachment's connection. The rows are
 * written before the attachment and the cache extender read them back.
 */
package com.sl.influxdb;

import com.sl.gmsjcacheds.GmsRtCacheCustomHandler.ExtendParams;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtview.GmsRtHistorianCustomHandler.WriteDataParams;
import com.sl.gmsjrtviewds.GmsRtViewDataObject;
import com.sl.gmsjrtviewds.GmsRtViewDs;
import com.sl.gmsjrtviewds.GmsRtViewDsCommandStatus;
import com.sl.gmsjrtviewds.GmsRtViewDsConnInfo;

/**
 * Plays the host's part through the stand-in under stubs/: sets the influxdb data source up,
 * connects, writes history, queries it, reads it back into a cache and runs a command.
 * Arguments: the InfluxDB host and port of the connection (localhost 8086); the historian and the
 * cache extender take their server from INFLUXDB_URL.
 */
public class InfluxDBExample {

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "localhost";
		String port = args.length > 1 ? args[1] : "8086";

		System.out.println("1. The influxdb data source and its attachment fields:");
		// start runs the init hooks and creates the adapter. Until it has run, newDataObject gives
		// an object with no fields and getResourceBundle gives null.
		GmsRtViewDs ds = new RtvInfluxDBDs();
		ds.start();
		GmsRtViewDataObject dataObject = ds.newDataObject();
		for (String field : dataObject.getFieldNames()) {
			// Each field name is also the key of its label in the bundle. A missing key makes
			// ResourceBundle.getString throw MissingResourceException.
			System.out.println("   " + field + ": " + ds.getResourceBundle().getString(field));
		}

		System.out.println("2. Connection local to " + host + ":" + port + ":");
		GmsRtViewDsConnInfo connInfo = new GmsRtViewDsConnInfo("local");
		connInfo.setFieldValue("Host", host);
		connInfo.setFieldValue("Port", port);
		// Prints SUCCEEDED or INVALID. Only a SUCCEEDED connection is kept, and the first one kept
		// becomes the default that validation can fall back on.
		System.out.println("   " + ds.addConnection(connInfo));

		System.out.println("3. History written to RTVHISTORY.example:");
		GmsTabularData schema = new GmsTabularData();
		schema.addColumn("time_stamp", 3);
		schema.addColumn("host_name", 256);
		schema.addColumn("cpu", 8);
		// The schema has no rows, so the clone gets its columns and nothing else. The schema
		// itself stays empty and serves again as the extender's cacheSchema.
		GmsTabularData rows = (GmsTabularData) schema.clone();
		long now = System.currentTimeMillis();
		String[] hosts = {"web 1", "db", "web 1", "db"};
		for (int i = 0; i < hosts.length; i++) {
			rows.addRow("");
			// Rows lie one minute apart and end a minute before now: i = 0 gives now - 240000 and
			// i = 3 gives now - 60000, all inside the hour read back below.
			rows.setCellValue(now - 60000 * (hosts.length - i), i, 0);
			rows.setCellValueFromString(hosts[i], i, 1);
			// The float column (type 8) converts the text, so cpu is 10.5, 21.0, 31.5 and 42.0.
			rows.setCellValueFromString(String.valueOf(10.5 * (i + 1)), i, 2);
		}
		System.out.println(indent(rows));
		WriteDataParams writeParams = new WriteDataParams();
		writeParams.databaseName = "RTVHISTORY";
		writeParams.dbTableName = "example";
		writeParams.timestampColumnName = "time_stamp";
		writeParams.indexColumnNames = new String[]{"host_name"};
		writeParams.compactGroupBy = "cpu:average";
		new InfluxDBHistorianHandler().writeData(rows, writeParams);

		System.out.println("4. Attached and updated:");
		dataObject.setFieldValue("Database", "RTVHISTORY");
		// The index column host_name is stored under its encoded name host_uname, as the historian
		// test's query shows, so the grouping has to use that name.
		dataObject.setFieldValue("Query", "SELECT cpu FROM example WHERE time > now() - 1h GROUP BY host_uname");
		ds.attachData(dataObject);
		for (String field : new String[]{"Connection", "Database"}) {
			System.out.println("   " + field + " " + dataObject.getFieldValue(field) + ", "
				+ dataObject.getFieldValidity(field) + ", choices " + dataObject.getFieldChoices(field));
		}
		// Runs the query of every attached object. getData then returns the table last stored for
		// this object, or null if none was stored.
		ds.updateData();
		System.out.println(indent(ds.getData(dataObject)));

		System.out.println("5. The cache's history over the last hour:");
		ExtendParams extendParams = new ExtendParams();
		extendParams.cacheName = "example";
		extendParams.databaseName = "RTVHISTORY";
		extendParams.dbTableName = "example";
		extendParams.timestampColumnName = "time_stamp";
		extendParams.cacheSchema = schema;
		// Asks for the whole last hour, while the cache's own history covers only the last ten
		// minutes.
		extendParams.tsMinExtend = now - 3600000;
		extendParams.tsMaxExtend = now;
		extendParams.tsMinOrig = now - 600000;
		extendParams.tsMaxOrig = now;
		InfluxDBCacheExtender extender = new InfluxDBCacheExtender();
		// The property is keyed by cache name plus property name, so "example" must match
		// extendParams.cacheName or the index column is not seen.
		extender.setCacheProperty("example", "indexColumnNames", "host_name");
		System.out.println(indent(extender.extendHistory(extendParams)));

		// The quoted value holds a space, so the parser must keep "abc def" as one value.
		String command = "Command=p1_add_record p1=10 p2=\"abc def\"";
		System.out.println("6. Command " + command + ":");
		GmsRtViewDsCommandStatus status = ds.executeCommand(command);
		System.out.println("   status " + status.getStatus() + ", message " + status.getMessage());
	}

	private static String indent(GmsTabularData table) {
		// String.valueOf turns a null table into "null" rather than throwing, and every line break
		// gets the same three-space indent.
		return "   " + String.valueOf(table).replace("\n", "\n   ");
	}
}
