// Stand-in for the host platform's class of the same name; the host brings the real one.
package com.sl.gmsjcacheds;

import com.sl.gmsjrt.GmsTabularData;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** The base of a handler that fills a cache's history from a store of the handler's own. */
public abstract class GmsRtCacheCustomHandler {
	/** What the host asks for: a cache, its table, schema and the time span to fill. */
	public static class ExtendParams {
		public String cacheName;
		public String databaseName;
		public String dbTableName;
		public String timestampColumnName;
		public GmsTabularData cacheSchema;
		/** The span to fill, in epoch milliseconds. */
		public long tsMinExtend, tsMaxExtend;
		/** The span of the cache's own history, in epoch milliseconds. */
		public long tsMinOrig, tsMaxOrig;
		/** Null, or the values that rows must hold to be kept. */
		public RowFilter[] rowFilters;
		/** Set by the host when it no longer wants the answer. */
		public AtomicBoolean cancelFlag = new AtomicBoolean();
	}

	/** Keeps the rows whose column holds one of the values. */
	public static class RowFilter {
		public String columnName;
		public String[] values;
	}

	private HashMap<String, Object> cacheProperties = new HashMap<String, Object>();

	public abstract boolean willExtendHistory(ExtendParams params);

	public abstract GmsTabularData extendHistory(ExtendParams params);

	public Object getCacheProperty(String cacheName, String name) {
		return cacheProperties.get(cacheName + "." + name);
	}

	/** Host side: a cache's property, such as indexColumnNames ("a;b"). */
	public void setCacheProperty(String cacheName, String name, Object value) {
		cacheProperties.put(cacheName + "." + name, value);
	}
}
