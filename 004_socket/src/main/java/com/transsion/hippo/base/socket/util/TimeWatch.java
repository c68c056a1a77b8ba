/*
 * Measures two timing slots in microseconds, both relative to when the object was created. start
 * stores a nanosecond offset, stop turns the span since that offset into microseconds, and getTime
 * returns the stopped value or, while running, the time so far.
 */
package com.transsion.hippo.base.socket.util;

/**
 * 性能数据
 * 
 */
public class TimeWatch {
	
	public static final int WATCH_ID__ALL = 0;
	public static final int WATCH_ID__BIZ = 1;
	
	private long t0 = System.nanoTime();
	
	private int[] times = new int[2];
	private long[] tempTimes = new long[2];
	
	public TimeWatch() {
	}
	
	public TimeWatch start(int watchId) {
		if (watchId < 0 || watchId >= times.length) return this;

		// ns
		tempTimes[watchId] = System.nanoTime() - t0;
		// stop treats a start offset of 0 as never started, so an exact-zero offset is bumped to 1
		// ns.
		if (tempTimes[watchId] == 0) {
			tempTimes[watchId] = 1;
		}
		return this;
	}
	
	public TimeWatch stop(int watchId) {
		if (watchId < 0 || watchId >= times.length) return this;
		
		// ns
		long start = tempTimes[watchId];
		if (start == 0) return this;
		
		// Example: start offset 2,000 ns and stop at 1,502,000 ns gives 1,500,000 / 1000 = 1500
		// µs.
		times[watchId] = (int) ((System.nanoTime() - t0 - start) / 1000);
		return this;
	}
	
	public int getTime(int watchId) {
		if (watchId < 0 || watchId >= times.length) return 0;
		
		int t = times[watchId];
		// A stored 0 counts as still running, so a slot that was never started reports the time
		// since creation.
		if (t == 0) {
			// 进行中的
			return (int) ((System.nanoTime() - t0 - tempTimes[watchId]) / 1000);
		}
		
		// 已经结束的
		return t;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		boolean isFirst = true;
		for (int i = 0; i < times.length; i++) {
			int t = times[i];
			if (t > 0) {
				if (!isFirst) {
					sb.append(",");
				}
				sb.append(i).append(":").append(t);
				isFirst = false;
			}
		}
		sb.append("}");
		return sb.toString();
	}
}
