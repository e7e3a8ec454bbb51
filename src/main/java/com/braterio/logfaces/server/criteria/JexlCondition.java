/*
 * Holds one attribute, operation and value test for a criteria rule, and reports which operations
 * and fixed values suit the attribute, chosen by its EventAttribute kind.
 */
package com.braterio.logfaces.server.criteria;

import com.braterio.logfaces.server.log4j.LfsLevel;

import java.util.ArrayList;
import java.util.List;

public class JexlCondition implements Condition, Cloneable {

	private String attribute;
	private Operation operation;
	private Object value;

	public JexlCondition() {
	}

	public JexlCondition(String attr, Operation operation, Object value) {
		this.attribute = attr;
		this.operation = operation;
		this.value = value;
	}

	/**
	 * Copies the fields one by one; the value object itself is shared with the original, not
	 * copied.
	 */
	@Override
	public Condition clone() {
		JexlCondition clone = new JexlCondition();
		clone.attribute = this.attribute;
		clone.operation = this.operation;
		clone.value = this.value;
		return clone;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object object) {
		this.value = object;
	}

	/**
	 * A null attribute gives an empty list; an unknown name resolves to mdc and so gets the
	 * default set of text operations.
	 */
	public List<Operation> getPossibleOperations() {
		List<Operation> operations = new ArrayList<Operation>();

		if (attribute == null)
			return operations;

		switch (EventAttribute.fromString(attribute)) {

		// thrown only supports equality tests.
		case thrown:
			operations.add(Operation.is);
			operations.add(Operation.isnot);
			break;

		case throwableInfo:
			operations.add(Operation.contains);
			operations.add(Operation.notcontains);
			operations.add(Operation.regex);
			operations.add(Operation.noregex);
			break;

		// Ordered fields get equality and the four comparisons but no text matching.
		case sequenceNumber:
		case loggerTimeStamp:
		case loggerLevel:
			operations.add(Operation.is);
			operations.add(Operation.isnot);
			operations.add(Operation.more);
			operations.add(Operation.emore);
			operations.add(Operation.less);
			operations.add(Operation.eless);
			break;

		default:
			operations.add(Operation.is);
			operations.add(Operation.isnot);
			operations.add(Operation.contains);
			operations.add(Operation.notcontains);
			operations.add(Operation.regex);
			operations.add(Operation.noregex);
			break;
		}

		return operations;
	}

	/**
	 * Only thrown and loggerLevel have fixed choices; every other attribute gets an empty list.
	 */
	public List<String> getPossibleValues() {
		List<String> values = new ArrayList<String>();

		if (attribute == null)
			return values;

		switch (EventAttribute.fromString(attribute)) {
		case thrown:
			values.add(Boolean.TRUE.toString());
			values.add(Boolean.FALSE.toString());
			break;
		case loggerLevel:
			// ALL and OFF are removed from the levels offered.
			List<LfsLevel> levels = LfsLevel.toList();
			levels.remove(LfsLevel.ALL);
			levels.remove(LfsLevel.OFF);
			for (LfsLevel level : levels)
				values.add(level.toString());
			break;
		}

		return values;
	}

	/**
	 * A condition missing any of its three parts is skipped when JexlCriteria builds its
	 * expression.
	 */
	public boolean isValid() {
		return attribute != null && operation != null && value != null;
	}

}
