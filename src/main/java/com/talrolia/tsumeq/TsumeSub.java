/*
 * Plain holder of four public int fields, with no methods.
 */
package com.talrolia.tsumeq;

class TsumeSub {

	public int max_n;
	public int itte_tumi;

	public int beta;
	public int beta_max_depth;

}
