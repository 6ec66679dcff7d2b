/*
 * Holds one report template row. It records the report's place in a tree through a parent id and
 * an underscore-joined path, its name, brand, type and paths, and the uploaded template file
 * bytes.
 */
package com.ralmedex.report.entity;

/** CORE_REPORT 报表模板；无存取方法的字段由 MyBatis、Jackson 直接读写 */
public class CoreReport {
	/**
	 * Primary key, which is also the id other rows store in SYS_PARENTID and SYS_PARENTS.
	 */
	private String RWID;
	/**
	 * The tests send an empty string here for a top-level report.
	 */
	private String SYS_PARENTID;
	private String SYS_PARENTS;// 父节点路径，从顶级起以_连接的RWID
	private String REP_MINGC;// 名称
	private String REP_PINP;// 品牌，报表品牌字典的键
	private String REP_LEIX;// 类型
	private String REP_LUJ;// 路径
	private String REP_WENJLJ;// 文件路径
	private String REP_SUFFIX;// 文件后缀
	private byte[] REP_FILEDATA;// 报表模板文件
	private String SOURCEID;// 复制来源RWID
	private String ORGID;// 单位ID

	public String getRWID() {
		return RWID;
	}

	public void setRWID(String RWID) {
		this.RWID = RWID;
	}

	public String getSYS_PARENTID() {
		return SYS_PARENTID;
	}

	public void setSYS_PARENTID(String SYS_PARENTID) {
		this.SYS_PARENTID = SYS_PARENTID;
	}

	public String getSYS_PARENTS() {
		return SYS_PARENTS;
	}

	public void setSYS_PARENTS(String SYS_PARENTS) {
		this.SYS_PARENTS = SYS_PARENTS;
	}

	public String getREP_MINGC() {
		return REP_MINGC;
	}

	public String getREP_PINP() {
		return REP_PINP;
	}

	public String getREP_LEIX() {
		return REP_LEIX;
	}

	public void setREP_LUJ(String REP_LUJ) {
		this.REP_LUJ = REP_LUJ;
	}

	public String getREP_WENJLJ() {
		return REP_WENJLJ;
	}

	public String getREP_SUFFIX() {
		return REP_SUFFIX;
	}

	public void setREP_SUFFIX(String REP_SUFFIX) {
		this.REP_SUFFIX = REP_SUFFIX;
	}

	/**
	 * Returns the stored array itself, so a caller that changes it also changes the entity.
	 */
	public byte[] getREP_FILEDATA() {
		return REP_FILEDATA;
	}

	public void setREP_FILEDATA(byte[] REP_FILEDATA) {
		this.REP_FILEDATA = REP_FILEDATA;
	}

	public void setSOURCEID(String SOURCEID) {
		this.SOURCEID = SOURCEID;
	}

	public void setORGID(String ORGID) {
		this.ORGID = ORGID;
	}
}
