package com.braterio.logfaces.server.criteria;

/**
 * How the rules of a criteria are joined; the conditions inside each rule are joined by the
 * inverse.
 */
public enum CriteriaType {

	OR, AND;

	public CriteriaType inverse() {
		return this == OR ? AND : OR;
	}

	/**
	 * The JEXL joiner, with spaces around it.
	 */
	public String toExpression() {
		return this == OR ? " || " : " && ";
	}

}
