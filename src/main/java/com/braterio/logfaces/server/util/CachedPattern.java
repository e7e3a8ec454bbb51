package com.braterio.logfaces.server.util;

import com.google.code.regexp.Pattern;

/**
 * A GROK expression kept by Patterns together with its compiled form.
 */
public class CachedPattern {

	private final Patterns patterns;
	private final String pattern;
	Pattern compiled;

	public CachedPattern(Patterns patterns, String pattern) {
		this.patterns = patterns;
		this.pattern = pattern;
		compile();
	}

	/**
	 * Builds the compiled form again from the library its Patterns holds now.
	 */
	public void compile() {
		compiled = patterns.buildPattern(pattern);
	}

}
