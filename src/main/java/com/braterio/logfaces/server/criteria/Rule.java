package com.braterio.logfaces.server.criteria;

import java.io.Serializable;
import java.util.List;

/**
 * A group of conditions inside a criteria filter.
 */
public interface Rule extends Serializable {

	Rule clone();

	List<Condition> getConditions();

	Rule addCondition(Object attr, Object operation, Object expression);

	void removeCondition(Condition condition);

}
