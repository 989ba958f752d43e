/*
 * Pairs a query string with the LDAP objects it returned, kept in insertion order in a mutable
 * list.
 */
package cz.drabevex.sso.services;

import cz.drabevex.apacheds.LDAPObject;

import java.util.ArrayList;
import java.util.List;

public class LDAPQueryResults {

	/**
	 * A suggested starting size for the capacity constructor; the list still grows past it.
	 */
	public static final int INITIAL_QUERY_RESULTS_CAPACITY = 100;

	
	private final String queryString;
	private final List<LDAPObject> results;
	
	public LDAPQueryResults(String queryString, int initialCapacity) {
		this.queryString = queryString;
		this.results = new ArrayList<>(initialCapacity);
	}
	
	public LDAPQueryResults(String queryString) {
		this.queryString = queryString;
		this.results = new ArrayList<>();
	}

	public String getQueryString() {
		return queryString;
	}
	
	/**
	 * Returns the internal list itself, so adding through it has the same effect as add.
	 */
	public List<LDAPObject> getResults() {
		return results;
	}
	
	public void add(LDAPObject obj) {
		this.results.add(obj);
	}
	
	public int size() {
		return results.size();
	}
	
	public boolean isEmpty() {
		return results.isEmpty();
	}

}
