/*
 * Fills a cache's history from InfluxDB. willExtendHistory accepts only caches with a non-empty
 * table name. extendHistory times extendTable, which sends one multi-statement query for the
 * extend range, parses the JSON reply and copies its rows into a clone of the cache schema. URL,
 * database and trace level come from the environment at construction, and a missing or empty URL
 * or database is replaced on the first extendTable call and kept for later calls.
 */
package com.sl.influxdb;

import com.sl.gmsjcacheds.GmsRtCacheCustomHandler;
import com.sl.gmsjrt.GmsTabularData;

import java.util.Date;

public class InfluxDBCacheExtender extends GmsRtCacheCustomHandler {
	private String host, dbName;
	/**
	 * Raised by NOSQL_TRACE: 2 adds per-cache decisions and timings, 3 adds ranges, queries and
	 * responses; an unparsable value leaves 1.
	 */
	private int trace=1;
	
	public InfluxDBCacheExtender() {
		host=System.getenv("INFLUXDB_URL");
		dbName=System.getenv("INFLUXDB_DB");
		String s=System.getenv("NOSQL_TRACE");
		if ((s!=null)&&(s.length()>0)){
			try {trace=Integer.parseInt(s);} catch(Exception ex) {}
		}
		if (trace>=1) System.out.println("*** NOSQL created InfluxDBCacheExtender: "+this);
	}

	@Override
	public boolean willExtendHistory(ExtendParams params) {
		if (params.dbTableName==null) {
			if (trace>=2) System.out.println("Won't extend "+params.cacheName+"!");
			return false;
		} else if (params.dbTableName.length()==0){
			if (trace>=2) System.out.println("Won't extend "+params.cacheName+"!");
			return false;
		} else {
			if (trace>=2) System.out.println("Will extend "+params.cacheName);
			return true;
		}
	}

	@Override
	public GmsTabularData extendHistory(ExtendParams params) {
		// A cancelled request returns null without querying, so callers must accept null as well
		// as a table.
		if (params==null) return null;
		if (params.cancelFlag.get()) return null;
		long startTime=System.currentTimeMillis();
		GmsTabularData ret=extendTable(params);
		long endTime=System.currentTimeMillis();
		
		if (trace>=2) System.out.println("*** Cache "+params.cacheName+" extended by "+ret.getNumRows()+" rows in "+(endTime-startTime)+" ms.");

		return ret;
	}

	protected GmsTabularData extendTable(ExtendParams params) {
		if (trace>=3){
			Date d1=new Date(params.tsMinExtend);
			Date d2=new Date(params.tsMaxExtend);
			System.out.println("min/maxExtend: "+d1.toString()+" / "+d2.toString());
			Date d3=new Date(params.tsMinOrig);
			Date d4=new Date(params.tsMaxOrig);
			System.out.println("min/maxOrig: "+d3.toString()+" / "+d4.toString());
		}
		
		String resp = null;
		GmsTabularData json = null;
		// Starting from the schema copy means an empty reply or a parse failure still yields a
		// table with the cache's columns.
		GmsTabularData table=(GmsTabularData) params.cacheSchema.clone();
		if (host==null) {host="http://localhost:8086";} else if (host.length()<=0) {host="http://localhost:8086";}
		if (dbName==null) {dbName=params.databaseName;} else if (dbName.length()<=0) {dbName=params.databaseName;}
		
		// Policies follow the original span, not the extend range, e.g. one day is 86400 s, 1440
		// one-minute periods (at most 2000), so m1, m5 and m15; seven days give 2016 five-minute
		// periods, so only m15.
		int seconds=(int)((params.tsMaxOrig-params.tsMinOrig)/1000);
		InfluxPolicy[] policies=InfluxPolicy.makePolicies(params.tsMinExtend, params.tsMaxExtend, seconds);
		
		InfluxDBURL url= new InfluxDBURL(params, policies);
		
		// Checking index to update rows.
		String indexColumnNames=(String)getCacheProperty(params.cacheName, "indexColumnNames");
		if (trace>=3){
			System.out.println("Index for "+params.cacheName+": "+indexColumnNames);
		}
		
		// epoch=ms makes the server return timestamps as epoch milliseconds, the unit the cache
		// uses.
		resp = InfluxDBHttp.get(host+"/query?db="+dbName+"&epoch=ms&q="+url.encode());
		if (trace>=3) {System.out.println("Query: "+host+"/query?db="+dbName+"&q="+url.encode());}
		if (trace>=3) {System.out.println("Response: "+resp);}
		Json parser = new Json();
		try {
			json=parser.parseJson(resp, indexColumnNames, policies);
			if (trace>=3){
				System.out.println("Response (Tabular): "+json);
			}
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}

		if (json==null)  return table;
		
		int numCols=json.getNumColumns();
		int[] map=new int[numCols];
		for (int j=0;j<numCols;j++) {
			String colName = json.getColumnName(j);
			// The server calls the timestamp column time; any reply column absent from the schema
			// gets a negative index and is skipped below.
			if ("time".equals(colName)) colName=params.timestampColumnName;
			map[j]=table.getColumnIndex(colName);
		}
		
		int numRows=json.getNumRows();
		for (int i=0;i<numRows;i++) {
			table.addRow("");
			for (int j=0;j<numCols;j++) {
				int toCol = map[j];
				if (toCol<0) continue;
				int toColType=table.getColumnTypeCode(toCol);
				// Parsing as double and adding 0.5 before the cast rounds the value, e.g. "1.5E3"
				// gives 1500 and "2.6" gives 3; an unparsable value leaves the cell unset.
				if (toColType==2) { //because possible E-notation String
					try{
						table.setCellValue((int)(0.5+Double.parseDouble(json.getCellValue(i, j))), i, toCol);
					} catch (Exception ex){}
				} else if (toColType==3){ //because possible E-notation String
					try{
						table.setCellValue((long)(0.5+Double.parseDouble(json.getCellValue(i, j))), i, toCol);
					} catch (Exception ex){}
				} else {
					table.setCellValueFromString(json.getCellValue(i, j), i, toCol);
				}
			}
		}
		
		return table;
	}
}
