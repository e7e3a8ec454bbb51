/*
 * Declares one attribute, operation and value test that can be cloned, checked for completeness,
 * and asked which operations and values suit its attribute; JexlCondition implements it.
 */
package com.braterio.logfaces.server.criteria;

import java.io.Serializable;
import java.util.List;

public interface Condition extends Serializable {

	Condition clone();

	String getAttribute();

	void setAttribute(String attribute);

	Operation getOperation();

	void setOperation(Operation operation);

	Object getValue();

	void setValue(Object value);

	boolean isValid();

	List<Operation> getPossibleOperations();

	List<String> getPossibleValues();

}
