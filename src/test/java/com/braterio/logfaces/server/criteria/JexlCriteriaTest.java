/*
 * Checks that a JexlCriteria built from rules and conditions decides which events qualify, and
 * that saving it to an XML element and loading it back gives an equal criteria. The criteria
 * helper builds two rules: level at least WARN with domain "shop", and message containing "boom"
 * with user not "bob". With type OR the tests expect the rules to be OR'ed and each rule's
 * conditions AND'ed; with type AND they expect the reverse. Each test calls prepare after adding
 * rules and before calling qualify.
 */
package com.braterio.logfaces.server.criteria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class JexlCriteriaTest {

	/**
	 * Every event gets host "web1", which the hostName condition in the last test matches.
	 */
	static LoggingEventVO event(LfsLevel level, String domain, String message, String user) {
		LoggingEventVO event = new LoggingEventVO();
		event.setLoggerLevel(level.intLevel());
		event.setDomainName(domain);
		event.setMessage(message);
		event.setHostName("web1");
		event.setProperty("user", user);
		return event;
	}

	static CriteriaFilter criteria(CriteriaType type) {
		CriteriaFilter criteria = new JexlCriteria(type);
		criteria.addRule().addCondition(EventAttribute.loggerLevel, Operation.emore, LfsLevel.WARN)
				.addCondition(EventAttribute.domainName, Operation.is, "shop");
		criteria.addRule().addCondition(EventAttribute.message, Operation.contains, "boom")
				.addCondition("user", Operation.isnot, "bob");
		criteria.prepare();
		return criteria;
	}

	@Test
	void orJoinsRulesAndAndsTheirConditions() {
		CriteriaFilter or = criteria(CriteriaType.OR);
		// ERROR is at least WARN and the domain is "shop", so the first rule holds.
		assertTrue(or.qualify(event(LfsLevel.ERROR, "shop", "x", "bob")));
		// Domain "web" fails the first rule and message "x" lacks "boom", so neither rule holds.
		assertFalse(or.qualify(event(LfsLevel.ERROR, "web", "x", "bob")));
		// Only the second rule holds: the message contains "boom" and the user "ann" is not "bob".
		assertTrue(or.qualify(event(LfsLevel.INFO, "web", "a boom here", "ann")));
		assertFalse(or.qualify(event(LfsLevel.INFO, "web", "a boom here", "bob")));
		// An object that is not an event is expected never to qualify.
		assertFalse(or.qualify("not an event"));
	}

	@Test
	void andJoinsRulesAndOrsTheirConditions() {
		CriteriaFilter and = criteria(CriteriaType.AND);
		// Under AND, "shop" satisfies the first rule alone, and user "ann" satisfies the second.
		assertTrue(and.qualify(event(LfsLevel.INFO, "shop", "x", "ann")));
		// The second rule fails because "x" lacks "boom" and the user is "bob".
		assertFalse(and.qualify(event(LfsLevel.INFO, "shop", "x", "bob")));
		// The first rule fails: INFO is below WARN and the domain is "web".
		assertFalse(and.qualify(event(LfsLevel.INFO, "web", "boom", "bob")));
	}

	@Test
	void savedCriteriaLoadsBackAndResolvesTokens() {
		CriteriaFilter criteria = criteria(CriteriaType.OR);
		Element parent = DocumentHelper.createElement("perspective");
		criteria.save(parent);

		CriteriaFilter loaded = new JexlCriteria(parent);
		assertEquals(criteria.toString(), loaded.toString());
		// FATAL with domain "shop" meets the first rule even though the user is "bob".
		assertTrue(loaded.qualify(event(LfsLevel.FATAL, "shop", "x", "bob")));
		// Tokens resolve from the criteria's own condition values, giving "shop" and "boom";
		// hostName has no condition here, so its token stays as written.
		assertEquals("shop: boom, ${hostName}", loaded.resolve("${domainName}: ${message}, ${hostName}"));
	}

	@Test
	void conditionsAndRulesNotYetCompleteAreLeftOutButSaved() {
		// The null-valued condition and the empty rule are incomplete, so qualify should apply
		// only domain "shop" AND host "web1".
		CriteriaFilter criteria = new JexlCriteria(CriteriaType.OR);
		criteria.addRule().addCondition(EventAttribute.domainName, Operation.is, "shop")
				.addCondition(EventAttribute.message, Operation.is, null)
				.addCondition(EventAttribute.hostName, Operation.is, "web1");
		criteria.addRule();
		criteria.prepare();
		assertTrue(criteria.qualify(event(LfsLevel.INFO, "shop", "x", "bob")));
		assertFalse(criteria.qualify(event(LfsLevel.INFO, "web", "x", "bob")));

		Element parent = DocumentHelper.createElement("perspective");
		criteria.save(parent);
		CriteriaFilter loaded = new JexlCriteria(parent);
		// Saving keeps all three conditions, including the incomplete one.
		assertEquals(3, loaded.getRules().get(0).getConditions().size());
		assertTrue(loaded.qualify(event(LfsLevel.INFO, "shop", "x", "bob")));
	}
}
