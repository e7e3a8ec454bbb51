package com.braterio.logfaces.server.util;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Matches names against patterns in which "*" stands for any run of characters, e.g. "web-*"
 * matches "web-01".
 */
public class WildCardMatcher {

	public boolean isStringMatching(String name, String pattern) {
		String regex = Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
		return Pattern.matches(regex, name);
	}

}
