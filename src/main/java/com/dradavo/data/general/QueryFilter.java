/*
 * Holder for the where clause text, which is null until set.
 */
package com.dradavo.data.general;

public class QueryFilter implements IQueryFilter {

	private String whereString;

	public void setWhereString(String whereString) {
		this.whereString = whereString;
	}

	public String getWhereString() {
		return whereString;
	}
}
