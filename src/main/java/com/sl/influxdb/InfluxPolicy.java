package com.sl.influxdb;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;

/* Class to represent the policy to include in the query in order to calculate the min and max needed to query.
 * This uses a BitSet to mark - by each existing entity - the points(of the time) that cover the date=database query.
 * Each BitSet begins in the first second of the period where this policy has data, up to the last period!
 */
public class InfluxPolicy {
	/**
	 * Upper limit on points per entity; makePolicies picks the finest aggregation that stays
	 * within it.
	 */
	private static final int MAX_POINTS_PER_TRACE = 2000;
	private String name;
	private int aggPeriod;
	private long init;
	private long end;
	private HashMap<String,BitSet> timeCoverage;
	
	/**
	 * agg is the aggregation period in seconds; init and end are epoch milliseconds.
	 */
	public InfluxPolicy(String name, int agg, long init, long end){
		this.name=name;
		this.aggPeriod=agg;
		this.init=init;
		this.end=end;
		this.timeCoverage=new HashMap<String,BitSet>();
	}

	public String getName() {
		return name;
	}

	public long getStartTime() {
		return init;
	}

	public long getEndTime() {
		return end;
	}

	public int getAggPeriod() {
		return aggPeriod;
	}

	public boolean isMarked(String ent, long date) {
		return isMarked(timeCoverage.get(ent), date);
	}
	
	private boolean isMarked(BitSet tsMarks, long date) {
		// Dates outside init..end, or an entity with no bits, count as unmarked.
		if ((tsMarks==null)||(date<init)|| (date>end)) {
			return false;
		} else {
			return tsMarks.get(relPeriod(date));
		}
	}

	public void mark(InfluxPolicy pol) {
		if (pol==null) return;
		
		Iterator<String> it = pol.timeCoverage.keySet().iterator();
		while (it.hasNext()){
			String ent=it.next();
			mark(ent, pol);
		}
	}

	private void mark(String ent, InfluxPolicy pol) {
		BitSet polMarks = pol.timeCoverage.get(ent);
		BitSet tsMarks = timeCoverage.get(ent);
		
		long t=pol.getStartTime();
		int step=1000*pol.getAggPeriod();
		// Walks pol at its own step, copying each marked period into this policy's coarser or
		// equal periods; the last step is held at the end time, so the last period is walked too.
		while (t<pol.getEndTime()+step){
			long date=Math.min(t, pol.getEndTime());
			if (pol.isMarked(polMarks, date)) {
				tsMarks=mark(ent,tsMarks, date);
			}
			t+=step;
		}
	}

	public void mark(String ent, long date) {
		mark(ent, timeCoverage.get(ent), date);
	}
	
	private BitSet mark(String ent, BitSet tsMarks, long date) {
		if ((date<init)|| (date>end)) return tsMarks;
		if (tsMarks==null) {
			// Two spare bits cover the rounding at both ends of the range.
			tsMarks = new BitSet(2+(int)((end-init)/aggPeriod/1000));
			timeCoverage.put(ent, tsMarks);
		}
		tsMarks.set(relPeriod(date));
		return tsMarks;
	}

	public static InfluxPolicy[] makePolicies(long start, long end, int seconds) {
		InfluxPolicy[] ret;
		// Integer division: up to 120059 s still counts as at most 2000 one-minute points.
		if (seconds/60<=MAX_POINTS_PER_TRACE){
			ret = new InfluxPolicy[3];
			ret[0]=new InfluxPolicy("m1" , 60, start, end);
			ret[1]=new InfluxPolicy("m5" , 5*60, start, end);
			ret[2]=new InfluxPolicy("m15" , 15*60, start, end);
		} else if (seconds/(5*60)<=MAX_POINTS_PER_TRACE) {
			ret = new InfluxPolicy[2];
			ret[0]=new InfluxPolicy("m5" , 5*60, start, end);
			ret[1]=new InfluxPolicy("m15" , 15*60, start, end);
		} else {
			ret = new InfluxPolicy[1];
			ret[0]=new InfluxPolicy("m15" , 15*60, start, end);
		}
		return ret;
	}

	private int relPeriod(long date) {
		// Both terms are floored separately so a bit index lines up with period boundaries; e.g.
		// with 300 s, init 299000 and date 300000 give 1 - 0 = 1.
		return (int) (date/aggPeriod/1000 - init/aggPeriod/1000);
	}
}
