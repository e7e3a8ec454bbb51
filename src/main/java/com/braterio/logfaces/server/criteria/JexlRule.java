/*
 * Holds the ordered conditions of one rule, which JexlCriteria joins with the inverse of its type.
 */
package com.braterio.logfaces.server.criteria;

import java.util.ArrayList;
import java.util.List;

public class JexlRule implements Rule, Cloneable {

	private List<Condition> conditions = new ArrayList<Condition>();

	@Override
	public Rule clone() {
		JexlRule clone = new JexlRule();
		for (Condition condition : conditions) {
			clone.conditions.add(condition.clone());
		}
		return clone;
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	public void setConditions(List<Condition> conditions) {
		this.conditions = conditions;
	}

	/**
	 * The attribute is stored as its toString, so an EventAttribute and its name give the same
	 * condition; operation must be an Operation or the cast fails.
	 */
	public Rule addCondition(Object attr, Object operation, Object expression) {
		conditions.add(new JexlCondition(attr.toString(), (Operation) operation, expression));
		return this;
	}

	/**
	 * Adds an empty condition, which stays invalid and is skipped until all three parts are set.
	 */
	public Condition newCondition() {
		Condition cond = new JexlCondition();
		conditions.add(cond);
		return cond;
	}

	public void removeCondition(Condition condition) {
		conditions.remove(condition);
	}

}
