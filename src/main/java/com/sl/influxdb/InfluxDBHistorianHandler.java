/*
 * Writes cache data to InfluxDB and sets up downsampling there. Construction creates the database
 * and three retention policies: m1 kept one hour as the default, m5 one day and m15 twelve weeks.
 * Each writeData, for a database and table pair not yet seen by any instance, first creates
 * continuous queries aggregating m1 into m5 every 5 minutes and m5 into m15 every 15 minutes. It
 * then posts all rows as one line-protocol request. The trace level and the set of seen tables are
 * static, so they are shared by all instances.
 */
package com.sl.influxdb;

import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrtview.GmsRtHistorianCustomHandler;

import java.util.HashSet;
import java.util.Set;

public class InfluxDBHistorianHandler extends GmsRtHistorianCustomHandler {
	private String host;
	private String dbName;
	/**
	 * Keys are databaseName.dbTableName; a key is added before its queries are sent, so creation
	 * is attempted once per key per process.
	 */
	private static Set<String> continuousQueriesSet=null;
	private static int trace=1;
	
	public InfluxDBHistorianHandler() {
		host=System.getenv("INFLUXDB_URL");
		if (host==null) {host="http://localhost:8086";} else if (host.length()<=0) {host="http://localhost:8086";}
		dbName=System.getenv("INFLUXDB_DB");
		if (dbName==null) {dbName="RTVHISTORY";} else if (dbName.length()<=0) {dbName="RTVHISTORY";}
		
		String s=System.getenv("NOSQL_TRACE");
		if ((s!=null)&&(s.length()>0)){
			try {trace=Integer.parseInt(s);} catch(Exception ex) {}
		}
		if (trace>=1) System.out.println("*** NOSQL InfluxDBHistorianHandler: "+this);
		
//		Create a database
		String query="CREATE DATABASE "+dbName;
		if (trace>=3) {System.out.println("Query: "+query);}
		// Responses and errors are ignored, so constructing against an existing database or policy
		// simply continues.
		InfluxDBHttp.get(host + "/query?q=" + InfluxDBURL.encode(query));
		
//		Create the retention policies
		query="CREATE RETENTION POLICY m1 ON "+dbName+" DURATION 1h REPLICATION 1 DEFAULT";
		if (trace>=3) {System.out.println("Query: "+query);}
		InfluxDBHttp.get(host + "/query?q=" + InfluxDBURL.encode(query));
		query="CREATE RETENTION POLICY m5 ON "+dbName+" DURATION 1d REPLICATION 1";
		if (trace>=3) {System.out.println("Query: "+query);}
		InfluxDBHttp.get(host + "/query?q=" + InfluxDBURL.encode(query));
		query="CREATE RETENTION POLICY m15 ON "+dbName+" DURATION 12w REPLICATION 1";
		if (trace>=3) {System.out.println("Query: "+query);}
		InfluxDBHttp.get(host + "/query?q=" + InfluxDBURL.encode(query));
	}

	@Override
	public void writeData(GmsTabularData data, WriteDataParams params) {
		if (trace>=2) System.out.println("Historian Handler: writing data on "+params.dbTableName);
		if (trace>=4) {System.out.println(data.toString());}
		if (trace>=3) {System.out.println(params.toString());}
		// Should create only 2 continuous queries per table.
		if (continuousQueriesSet==null) {continuousQueriesSet=new HashSet<String>();}
		String tableFullName=params.databaseName+"."+params.dbTableName;
		if (!continuousQueriesSet.contains(tableFullName)) {
			continuousQueriesSet.add(tableFullName);
			this.makeContinuousQueries(data, params);
		}
		this.writeTable(data, params);
	}

	protected void makeContinuousQueries(GmsTabularData data, WriteDataParams params) {
		//Create a continuous query
		String query=queryCreateCQ(dbName, params.dbTableName, params.compactGroupBy, "m1", "m5", "5m");
		if (trace>=3) {System.out.println("Query: "+query);}
		InfluxDBHttp.get(host + "/query?db=" + dbName + "&q=" + InfluxDBURL.encode(query));
		query=queryCreateCQ(dbName, params.dbTableName, params.compactGroupBy, "m5", "m15", "15m");
		if (trace>=3) {System.out.println("Query: "+query);}
		InfluxDBHttp.get(host + "/query?db=" + dbName + "&q=" + InfluxDBURL.encode(query));
	}
	
	/**
	 * Example: table T, compactGroupBy "v:max;w:average", m1 to m5 over 5m gives CREATE CONTINUOUS
	 * QUERY agg_T_m5 ON db BEGIN SELECT MAX(v) AS v, MEAN(w) AS w INTO m5.T FROM m1.T WHERE time >
	 * now() - 5m GROUP BY time(5m),* END; the ,* keeps every tag, so index columns survive
	 * aggregation.
	 */
	private String queryCreateCQ(String database, String table, String compactGroupBy, String rpFrom, String rpTo, String periodWindow) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE CONTINUOUS QUERY agg_").append(table).append("_").append(rpTo);
		sb.append(" ON ").append(database);
		sb.append(" BEGIN");
		sb.append(" SELECT ");
		boolean firstGb=true;
		for (String gb : compactGroupBy.split(";")){
			if (firstGb) {firstGb=false;} else {sb.append(", ");}
			sb.append(convertGroupBy(gb));
		}
		sb.append(" INTO ").append(rpTo).append(".").append(table);
		sb.append(" FROM ").append(rpFrom).append(".").append(table);
		sb.append(" WHERE time > now() - ").append(periodWindow);
		sb.append(" GROUP BY time(").append(periodWindow).append(")");
		sb.append(",*");
		sb.append(" END");
		return sb.toString();
	}

	/**
	 * Expects column:function; average and any unrecognised function give MEAN, and the column is
	 * encoded as writeTable encodes field names, so the query matches the stored fields.
	 */
	private String convertGroupBy(String conversion) {
		String[] gb=conversion.trim().split(":");
		if ((gb!=null)&&(gb.length==2)) {
			String fun="MEAN";
			if (gb[1].equals("average")) fun="MEAN";
			else if (gb[1].equals("max")) fun="MAX";
			else if (gb[1].equals("min")) fun="MIN";
			String col=InfluxDBURL.encodeColumn(gb[0]);
			return fun+"("+col+") AS "+col;
		} else {
			return null;
		}
	}

	/**
	 * Each column becomes the timestamp, a tag when listed in params.indexColumnNames, or
	 * otherwise a field; each row becomes one line, e.g. T,id=a\ b v=1.5e3 1000 for tag id "a b",
	 * field v "1.5E3" of code 8 and time 1000.
	 */
	protected void writeTable(GmsTabularData data, WriteDataParams params) {
		int numRows=data.getNumRows();
		if (numRows<=0) return;
		int numCols=data.getNumColumns();
		if (numCols<=0) return;
		
		int numIndexCols=0;
		int[] indexColNums=null;
		String[] indexColNames=null;
		int numCellCols=0;
		int timeCol=-1;
		int[] cellColNums=null;
		String[] cellColNames=null;
		
		String[] colNames = data.getColumnNames();
		String[] indexCols = params.indexColumnNames;
		if ((colNames!=null)&&(colNames.length>=1)){
			cellColNums = new int[colNames.length];
			cellColNames = new String[colNames.length];
			if ((indexCols!=null)&&(indexCols.length>=1)){
				indexColNums = new int[indexCols.length];
				indexColNames = new String[indexCols.length];
			}
			for (int i=0;i<numCols;i++){
				// timeCol stays -1 when no column matches the timestamp name, and the points are
				// then written without a timestamp.
				if (colNames[i].equals(params.timestampColumnName)) {
					timeCol=i;
				} else if (-1 == getIndexColPos(indexCols, colNames[i])){
					cellColNums[numCellCols]=i; cellColNames[numCellCols]=colNames[i]; numCellCols++;
				} else {
					indexColNums[numIndexCols]=i; indexColNames[numIndexCols]=colNames[i]; numIndexCols++;
				}
			}
		}
		
		// All rows go in one newline-separated body, sent as a single POST with precision=ms so
		// the trailing timestamps are read as milliseconds.
		StringBuilder payload=new StringBuilder();
		for (int i=0;i<numRows;i++){
			if (payload.length()>0) payload.append("\n");
			payload.append(params.dbTableName);
			for (int j=0;j<numIndexCols;j++) {
				payload.append(",");
				payload.append(InfluxDBURL.encodeColumn(indexColNames[j]));
				payload.append("=");
				appendInfluxEncode(payload, data.getCellValue(i, indexColNums[j]));
			}
			payload.append(" ");
			for (int j=0;j<numCellCols;j++) {
				if (j>0) payload.append(",");
				payload.append(InfluxDBURL.encodeColumn(cellColNames[j]));
				payload.append("=");
				int gmsType = data.getColumnTypeCode(cellColNums[j]);
				// These type codes are written as quoted strings with inner backslashes and double
				// quotes escaped.
				if ((gmsType==256) || (gmsType==16) ||(gmsType==1)){
					payload.append('"'); payload.append(data.getCellValue(i, cellColNums[j]).replace("\\", "\\\\").replace("\"", "\\\"")); payload.append('"');
				} else if ((gmsType==8) || (gmsType==4)) {
					// The exponent letter is lowered to e and the number is written unquoted.
					payload.append(data.getCellValue(i, cellColNums[j]).replace("E", "e"));
				} else {
					payload.append(data.getCellValue(i, cellColNums[j]));
				}
			}
			if (timeCol>=0) {
				payload.append(" ");
				payload.append(data.getLongCellValue(i, timeCol));
			}
		}
		
		if (trace>=3) {System.out.println(payload.toString());}
		InfluxDBHttp.post(host + "/write?db=" + dbName + "&precision=ms&", payload.toString());
	}

	/**
	 * Puts a backslash before each space and comma in a tag value, e.g. a,b c becomes a\,b\ c.
	 */
	private void appendInfluxEncode(StringBuilder payload, String s) {
		char[] name=s.toCharArray();
		for (int i=0; i<name.length; i++){
			if ((name[i]==' ')||(name[i]==',')) payload.append('\\');
			payload.append(name[i]);
		}
	}

	/**
	 * Returns -1 when indexCols is null or lacks the name, so with no index columns every
	 * non-timestamp column is written as a field.
	 */
	private int getIndexColPos(String[] indexCols, String indexCol) {
		if (indexCols==null) return -1;
		for (int i=0;i<indexCols.length;i++){
			if (indexCols[i].equals(indexCol)) return i;
		}
		return -1;
	}

	/**
	 * Lets InfluxDBHttp.post log response codes when this handler's trace level is at least 3.
	 */
	public static void log3(String msg) {
		if (trace>=3) {System.out.println(msg);}
	}
}
