package com.transsion.hippo.base.socket.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 序列生成类（SeqGenerator）<br/>
 * <br/>
 * 原子自增
 * 
 */
public class SeqGenerator {

	/**
	 * 计数
	 */
	private AtomicInteger seq = new AtomicInteger();
	
	/**
	 * 获取下一个自增值
	 * 
	 * @return 自增int值
	 */
	public int next() {
		// Yields the pre-increment value: the first call gives 0, and it wraps negative after
		// Integer.MAX_VALUE.
		return seq.getAndIncrement();
	}
}
