/*
 * Checked exception for service failures that carries one of the error-code constants below. When
 * it is built from an LDAPException it also keeps that exception's LDAP result code. An optional
 * set of subject strings can be attached.
 */
package cz.drabevex.sso.services;

import com.novell.ldap.LDAPException;

import java.util.Set;

public class ServiceException extends Exception {
	
	public static final int IO_ERROR = 1;
	public static final int BIND_ERROR = 2;
	public static final int LDAP_ERROR = 3;
	public static final int LDAP_NO_SUCH_OBJECT = 4;
	public static final int LDAP_NOT_CONFIGURED = 5;
	
	private final int errorCode;
	/**
	 * Stays 0 unless the LDAPException constructor supplied a result code.
	 */
	private final int ldapResultCode;
	private Set<String> subjects;

	public ServiceException(int errorCode, Exception e) {
		super(e);
		this.errorCode = errorCode;
		this.ldapResultCode = 0;
	}

	public ServiceException(int errorCode) {
		this.errorCode = errorCode;
		this.ldapResultCode = 0;
	}

	public ServiceException(int errorCode, LDAPException e) {
		super(e);
		this.errorCode = errorCode;
		this.ldapResultCode = e.getResultCode();
	}

	public int getErrorCode() {
		return errorCode;
	}
	
	public int getLDAPResultCode() {
		return ldapResultCode;
	}

	public Set<String> getSubjects() {
		return subjects;
	}

	/**
	 * Returns this so the set can be attached in one expression, for example throw new
	 * ServiceException(LDAP_ERROR, e).setSubjects(names).
	 */
	public ServiceException setSubjects(Set<String> suggestions) {
		this.subjects = suggestions;
		return this;
	}

}
