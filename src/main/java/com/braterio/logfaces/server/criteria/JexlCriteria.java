/*
 * Compiles a list of rules into one JEXL expression and evaluates it against objects bound as e.
 * Rules are joined with the CriteriaType operator and the conditions inside a rule with its
 * inverse. prepare compiles the current rules and must run before qualify; load calls it itself
 * after reading rules from XML. save and load share one criteria, rule and condition layout, and
 * resolve fills ${attr} tokens from rule values.
 */
package com.braterio.logfaces.server.criteria;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.log4j.LfsLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.dom4j.Element;
import org.dom4j.Node;

public class JexlCriteria implements CriteriaFilter, Cloneable {

	/**
	 * Defaults to OR; its operator joins rules, and its inverse joins the conditions within one
	 * rule.
	 */
	private CriteriaType type;
	private List<Rule> rules = new ArrayList<Rule>();

	/**
	 * Transient, so a deserialized or cloned copy has no compiled state until prepare runs.
	 */
	private transient Expression expression;
	private transient JexlContext context;
	private transient JexlEngine jexl;

	public JexlCriteria() {
		this(CriteriaType.OR);
	}

	public JexlCriteria(CriteriaType type) {
		this.type = type;
	}

	public JexlCriteria(Element element) {
		this();
		load(element);
	}

	public JexlCriteria(List<Rule> rules) {
		this();
		setRules(rules);
	}

	public JexlCriteria(List<Rule> rules, CriteriaType type) {
		this(type);
		setRules(rules);
	}

	/**
	 * One rule with a single condition, loggerLevel >= the TRACE level number, as makeExpression
	 * writes it.
	 */
	public static CriteriaFilter makeAllInclusiveCriteria() {
		CriteriaFilter criteria = new JexlCriteria();
		criteria.addRule().addCondition(EventAttribute.loggerLevel, Operation.emore, LfsLevel.TRACE);
		return criteria;
	}

	public void setType(CriteriaType type) {
		this.type = type;
	}

	public CriteriaType getType() {
		return type;
	}

	public List<Rule> getRules() {
		return rules;
	}

	/**
	 * Keeps the given list itself, so later changes by the caller show up here; nothing is
	 * recompiled.
	 */
	public void setRules(List<Rule> rules) {
		this.rules = rules;
	}

	public void addRules(List<Rule> list) {
		rules.addAll(list);
	}

	/**
	 * Deep-copies rules and conditions but not the compiled state, so the copy needs prepare
	 * before qualify.
	 */
	public CriteriaFilter clone() {
		JexlCriteria clone = new JexlCriteria(type);
		for (Rule rule : rules) {
			clone.rules.add(rule.clone());
		}
		return clone;
	}

	/**
	 * A TreeSet, so names come back sorted with duplicates removed.
	 */
	public Collection<String> getAttrNames() {
		Collection<String> names = new TreeSet<String>();
		for (Rule rule : rules) {
			for (Condition condition : rule.getConditions()) {
				names.add(condition.getAttribute());
			}
		}
		return names;
	}

	/**
	 * Iterates over copies so conditions can be removed mid-loop. Conditions on other attributes
	 * are dropped, and a rule left with none gets one is-not-empty condition per given name, so
	 * names [hostName] turns an emptied rule into e.hostName != "".
	 */
	public void isolate(List<String> names) {
		for (Rule rule : Lists.newArrayList(rules)) {
			for (Condition cond : Lists.newArrayList(rule.getConditions())) {
				if (!names.contains(cond.getAttribute()))
					rule.removeCondition(cond);
			}
			if (rule.getConditions().isEmpty()) {
				for (String name : names)
					rule.addCondition(name, Operation.isnot, "");
			}
		}
	}

	/** replaces all known tokens such as ${hostName} */
	public String resolve(String input) {
		if (input == null || input.isEmpty())
			return input;

		String output = new String(input);
		List<Operation> ops = Lists.newArrayList(Operation.is, Operation.contains, Operation.regex);

		// Each pass finds the next ${...} token; every condition whose attribute matches and whose
		// operation is is, contains or regex replaces one occurrence, in rule order, so
		// ${hostName} with a rule hostName is web1 becomes web1.
		for (int start = 0;;) {
			start = output.indexOf("${", start);
			if (start == -1)
				break;
			int end = output.indexOf("}", start);
			if (end == -1)
				break;
			String variable = output.substring(start, end + 1);
			String attr = output.substring(start + 2, end);
			for (Rule rule : rules) {
				for (Condition condition : rule.getConditions()) {
					if (condition.getValue() == null || !condition.getAttribute().equals(attr) || !ops.contains(condition.getOperation()))
						continue;
					try {
						output = StringUtils.replaceOnce(output, variable, condition.getValue().toString());
					} catch (Exception e) {
					}
				}
			}
			start++;
		}
		return output;
	}

	public synchronized void prepare() {
		// A new engine on each call, strict and non-silent, so bad expressions and missing
		// properties raise errors instead of yielding null.
		jexl = new JexlEngine();
		jexl.setCache(512);
		jexl.setLenient(false);
		jexl.setSilent(false);
		context = new MapContext();

		String exs = makeExpression();
		// A compile error is logged, not thrown, so callers of prepare or load carry on.
		try {
			expression = jexl.createExpression(exs);
		} catch (Exception e) {
			LogManager.getLogger(getClass()).error(String.format("unable to compile criteria: %s", exs), e);
		}
	}

	/**
	 * Each rule becomes one parenthesised group. Invalid conditions, and rules with no valid
	 * condition, are skipped, and values are always written inside double quotes, level numbers
	 * included.
	 */
	private String makeExpression() {
		StringBuffer buff = new StringBuffer();

		for (int b = 0; b < rules.size(); b++) {
			Rule rule = rules.get(b);
			if (!hasValidCondition(rule))
				continue;
			buff.append("(");
			List<Condition> conditions = rule.getConditions();
			for (int c = 0; c < conditions.size(); c++) {
				Condition condition = conditions.get(c);

				if (!condition.isValid())
					continue;

				// ${value}
				Object value = convertValue(condition);

				// ${attribute}
				String attr = convertAttribute(condition);

				switch (condition.getOperation()) {
				// Text tests call String.contains on the field, so message contains err gives (
				// e.message.contains("err") ).
				case contains:
					buff.append(String.format("( e.%s.contains(\"%s\") )", attr, value));
					break;
				case notcontains:
					buff.append(String.format("( !e.%s.contains(\"%s\") )", attr, value));
					break;
				// Other operations use their JEXL operator, so hostName is web1 gives ( e.hostName
				// == "web1" ) and the whole rule becomes (( e.hostName == "web1" )).
				default:
					buff.append(String.format("( e.%s %s \"%s\" )", attr, condition.getOperation().toExpression(), value));
					break;
				}

				// A joiner is written only while a valid condition follows, so a trailing invalid
				// condition leaves no dangling operator.
				if (conditions.subList(c + 1, conditions.size()).stream().anyMatch(Condition::isValid))
					buff.append(type.inverse().toExpression());
			}
			buff.append(")");

			if (rules.subList(b + 1, rules.size()).stream().anyMatch(JexlCriteria::hasValidCondition)) {
				buff.append(type.toExpression());
			}
		}

		return buff.toString();
	}

	private static boolean hasValidCondition(Rule rule) {
		return rule.getConditions().stream().anyMatch(Condition::isValid);
	}

	/**
	 * Built-ins are read as properties of e; an mdc name becomes a map lookup, so userId gives
	 * properties.get('userId').
	 */
	private String convertAttribute(Condition condition) {
		EventAttribute attr = EventAttribute.fromString(condition.getAttribute());
		return attr.isMDC() ? String.format("properties.get('%s')", condition.getAttribute()) : condition.getAttribute();
	}

	private Object convertValue(Condition condition) {
		Object value = condition.getValue();
		if (value == null)
			return "";

		// Levels are written as an integer level: an Integer as given, an LfsLevel by intLevel,
		// numeric text through toLevel(int), and any other text by level name.
		if (EventAttribute.loggerLevel.name().equals(condition.getAttribute())) {
			if (value instanceof Integer)
				return value;
			if (value instanceof LfsLevel)
				return ((LfsLevel) value).intLevel();
			if (value instanceof String) {
				try {
					return LfsLevel.toLevel(Integer.parseInt(value.toString())).intLevel();
				} catch (NumberFormatException nfe) {
					/* do nothing */ }
			}
			// logger level given by its name
			return LfsLevel.toLevel(value.toString()).intLevel();
		}

		// Escaping keeps quotes and backslashes from ending the quoted literal, so a"b is written
		// as a\"b.
		return StringEscapeUtils.escapeJava(value.toString());
	}

	/**
	 * Any exception during evaluation, including a call before prepare has set the context, makes
	 * the object not qualify.
	 */
	public boolean qualify(Object object) {
		if (!(object instanceof LogEvent) && expression != null)
			return false;

		try {
			context.set("e", object);
			return (Boolean) expression.evaluate(context);
		} catch (Throwable e) {
			return false;
		}
	}

	public Rule addRule() {
		Rule rule = new JexlRule();
		rules.add(rule);
		return rule;
	}

	public void removeRule(Rule rule) {
		rules.remove(rule);
	}

	public void clear() {
		rules.clear();
		expression = null;
	}

	/**
	 * After prepare this is the compiled text, otherwise it is rebuilt from the rules; equals and
	 * hashCode compare this text, so two filters with the same rules are equal.
	 */
	@Override
	public String toString() {
		if (expression != null)
			return expression.getExpression();
		return makeExpression();
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof JexlCriteria))
			return false;

		return this.toString().equals(other.toString());
	}

	public boolean isEmpty() {
		return rules.isEmpty();
	}

	/**
	 * Replaces any existing criteria child and writes each operation by its label, such as "is
	 * not", which Operation.fromString reads back.
	 */
	public void save(Element parent) {
		if (parent == null)
			return;
		Element e = (Element) parent.selectSingleNode("criteria");
		if (e != null)
			parent.remove(e);
		e = parent.addElement("criteria");
		for (Rule rule : getRules()) {
			Element re = e.addElement("rule");
			for (Condition cond : rule.getConditions()) {
				// An operation or value not yet set is left out.
				re.addElement("condition").addAttribute("attr", cond.getAttribute().toString()).addAttribute("oper", Objects.toString(cond.getOperation(), null))
						.addAttribute("value", Objects.toString(cond.getValue(), null));
			}
		}
	}

	public void load(Element parent) {
		if (parent == null)
			return;
		// Rules are cleared even when no criteria child exists. Built-in attributes pass through
		// the enum, so HOSTNAME is stored as hostName, while mdc names keep their own text.
		rules.clear();
		Element element = (Element) parent.selectSingleNode("criteria");
		if (element == null)
			return;
		for (Node re : element.selectNodes("rule")) {
			Rule rule = addRule();
			for (Node node : re.selectNodes("condition")) {
				Element ce = (Element) node;
				String attribute = ce.attributeValue("attr");
				EventAttribute ea = EventAttribute.fromString(attribute);
				Operation oper = Operation.fromString(ce.attributeValue("oper"));
				String expr = ce.attributeValue("value");
				rule.addCondition(ea.isMDC() ? attribute : ea, oper, expr);
			}
		}
		prepare();
	}
}
