/*
 * Carries the where clause that SysTableBase appends after the keyword where.
 */
package com.dradavo.data.general;

/**
 * 查询条件
 */
public interface IQueryFilter {
	public void setWhereString(String whereString);
	public String getWhereString();
}
