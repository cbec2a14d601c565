/*
 * Builds the InfluxQL text for a cache extend: one SELECT per policy over the same columns, time
 * range and row filters, each ended by a semicolon so one request runs them all. It also has
 * helpers that URL-encode queries and map column names to identifiers and back.
 */
package com.sl.influxdb;

import com.sl.gmsjcacheds.GmsRtCacheCustomHandler;
import com.sl.gmsjrt.GmsTabularData;

import java.net.URLEncoder;

public class InfluxDBURL {
	/**
	 * Holds all statements; each buildFromParams call appends to it rather than replacing it.
	 */
	protected StringBuilder sb=new StringBuilder();

	public InfluxDBURL(GmsRtCacheCustomHandler.ExtendParams params, InfluxPolicy[] policies) {
		for (InfluxPolicy policy:policies){
			buildFromParams(params, policy);
		}
	}

	public void buildFromParams(GmsRtCacheCustomHandler.ExtendParams params, InfluxPolicy policy) {
		sb.append("SELECT ");
		appendColumns(params);
		sb.append(" FROM ");
		sb.append(policy.getName()).append(".").append(params.dbTableName);
		sb.append(" WHERE ");
		// The ms suffix marks the bounds as epoch milliseconds, the unit of the policy start and
		// end times.
		sb.append("time >= ").append(policy.getStartTime()).append("ms");
		sb.append(" AND "); 
		sb.append("time <= ").append(policy.getEndTime()).append("ms");
		if (params.rowFilters!=null) {
            for (GmsRtCacheCustomHandler.RowFilter f:params.rowFilters) {
            	sb.append(" AND ");
            	appendFilter(f);
            }
        }
		sb.append(";");
	}

	protected void appendColumns(GmsRtCacheCustomHandler.ExtendParams params) {
		GmsTabularData cs=params.cacheSchema;
	    boolean isFirst=true;
		int numCols=cs.getNumColumns();
		for (int i=0;i<numCols; i++) {
			// The timestamp column is skipped because the server returns time on its own.
			if (params.timestampColumnName.equals(cs.getColumnName(i))) continue;
	    	
	    	if (!isFirst) sb.append(","); isFirst=false;
	    	sb.append('"').append(InfluxDBURL.encodeColumn(cs.getColumnName(i))).append('"');
	    }
	}

	/**
	 * Values of one filter are ORed and wrapped in parentheses when there are several, e.g. column
	 * a.b with x and y gives ("a_db"='x' OR "a_db"='y'); buildFromParams joins filters with AND.
	 */
	protected void appendFilter(GmsRtCacheCustomHandler.RowFilter f) {
		String[] values = f.values;
		if (values.length>1) sb.append("(");
		for (int i=0;i<values.length; i++) {
            if (i>0) sb.append(" OR ");
            sb.append('"').append(InfluxDBURL.encodeColumn(f.columnName)).append('"');
            sb.append("='");
            // escape backslashes and quotes inside the string literal
            sb.append(values[i].replace("\\", "\\\\").replace("'", "\\'"));
            sb.append("'");
        }
		if (values.length>1) sb.append(")");
	}

	public String toString() {
		return sb.toString();
	}

	public String encode() {
		try {
			return URLEncoder.encode(sb.toString(), "UTF-8");
		} catch (Exception e) {
			System.out.println(e.toString());
			return sb.toString();
		}
	}

	/* Encode a String to be included in a URL
	Produces '+' or '%2F' (= '/') and such */
	public static String encode(String query) {
		try {
			return URLEncoder.encode(query, "UTF-8");
		} catch (Exception e) {
			System.out.println(e.toString());
			return query;
		}
	}

	/*Used to encode the names of columns into InfluxDB-friendly identifiers */
	public static String encodeColumn(String colName){
		// Uses _ as an escape marker so decodeColumn can reverse it: . becomes _d, _ becomes _u,
		// space becomes _s; e.g. my_col.x becomes my_ucol_dx.
		StringBuilder sb=new StringBuilder();
		char[] name=colName.toCharArray();
		for (int i=0; i<name.length; i++){
			switch (name[i]){
			case '.': 
				sb.append("_d"); 
				break;
			case '_': 
				sb.append("_u");
				break;
			case ' ':
				sb.append("_s");
				break;
			default: 
				sb.append(name[i]);
			}
		}
		return sb.toString();
	}
	
	public static String decodeColumn(String colName){
		StringBuilder sb=new StringBuilder();
		char[] name=colName.toCharArray();
		for (int i=0; i<name.length; i++){
			// An unknown letter after _ is kept with its underscore, and a trailing lone _ is
			// dropped.
			if (name[i]=='_'){
				i++;
				if (i>=name.length) break;
				switch (name[i]){
				case 'd': 
					sb.append("."); 
					break;
				case 'u': 
					sb.append("_"); 
					break;
				case 's': 
					sb.append(" ");
					break;
				default: 
					sb.append("_").append(name[i]);
				}
			} else {
				sb.append(name[i]);
			}
		}
		return sb.toString();
	}
}
