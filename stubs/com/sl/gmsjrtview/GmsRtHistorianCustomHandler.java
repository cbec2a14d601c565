// Stand-in for the host platform's class of the same name; the host brings the real one.
package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsTabularData;

/** The base of a handler to which the host's historian hands the rows it archives. */
public abstract class GmsRtHistorianCustomHandler {
	/** Where the rows go and how they are aggregated. */
	public static class WriteDataParams {
		public String databaseName;
		public String dbTableName;
		public String timestampColumnName;
		public String[] indexColumnNames;
		/** Column:function pairs separated by ';', e.g. "cpu:average;mem:max". */
		public String compactGroupBy;
	}

	public abstract void writeData(GmsTabularData data, WriteDataParams params);
}
