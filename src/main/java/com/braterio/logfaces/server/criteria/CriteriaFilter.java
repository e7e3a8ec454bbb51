/*
 * Declares a rule-based filter: prepare it, then test objects with qualify. It can also be cloned,
 * narrowed to named attributes, resolve ${attribute} tokens, and be saved to or loaded from a
 * dom4j element; JexlCriteria implements it.
 */
package com.braterio.logfaces.server.criteria;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.dom4j.Element;

public interface CriteriaFilter extends Serializable {

	void setType(CriteriaType type);

	CriteriaType getType();

	CriteriaFilter clone();

	void prepare();

	boolean qualify(Object object);

	List<Rule> getRules();

	void setRules(List<Rule> rules);

	void addRules(List<Rule> rules);

	Rule addRule();

	void removeRule(Rule rule);

	void clear();

	void isolate(List<String> names);

	boolean isEmpty();

	Collection<String> getAttrNames();

	String resolve(String string);

	void save(Element parent);

	void load(Element parent);

}
