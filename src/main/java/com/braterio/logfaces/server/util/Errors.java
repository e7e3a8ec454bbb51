/*
 * Keeps a shared, bounded list of recent errors behind a lazily created singleton whose methods
 * all lock the instance. Each add drops the oldest entry once more than 20 are held, and getAll
 * hands out a copy.
 */
package com.braterio.logfaces.server.util;

import java.util.ArrayList;
import java.util.List;

/**
 * system-level error accumulations
 *
 */
public class Errors {
	
	private static Errors instance = null;
	private List<LastError> errors;
	private int SIZE = 20;
	
	private Errors() {
		errors = new ArrayList<>();
	}
	
	public static synchronized Errors getInstance() {
		if (instance == null) instance = new Errors();
		return instance;
	}
	
	public synchronized List<LastError> getAll() {
		return new ArrayList<>(errors);
	}

	public synchronized void clear() {
		errors.clear();
	}

	public synchronized void add(ErrorType type) {
		LastError error = new LastError(type);
		errors.add(error);
		// With SIZE 20, the 21st add removes index 0, keeping the 20 newest.
		if (errors.size() > SIZE)
			errors.remove(0);
	}

	public synchronized void addOnce(ErrorType type) {
		// Only entries still held are checked, so after eviction or clear the same type is added
		// again.
		for (LastError error : errors)
			if (error.getErrorType() == type)
				return;
		add(type);
	}

	public synchronized void add(Throwable exception) {
		LastError error = new LastError(exception);
		errors.add(error);
		if (errors.size() > SIZE)
			errors.remove(0);		
	}
	
	public synchronized boolean hasErrors() {
		return !errors.isEmpty();
	}
}
