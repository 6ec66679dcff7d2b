// Stand-in for the maker's z1 framework (com.ralmedex.z1.core), which can't be had: the answer of a JSON call.
package com.ralmedex.z1.core.base;

public class RetVo {
	public enum retstate {
		OK, ERROR
	}

	private retstate state;
	private String msg;
	private Object data;

	public static RetVo getNewInstance(retstate state, String msg, Object data) {
		return fill(new RetVo(), state, msg, data);
	}

	protected static <V extends RetVo> V fill(V vo, retstate state, String msg, Object data) {
		RetVo ret = vo;
		ret.state = state;
		ret.msg = msg;
		ret.data = data;
		return vo;
	}

	public retstate getState() {
		return state;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Object getData() {
		return data;
	}
}
