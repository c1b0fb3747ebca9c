/*
 * Holds one user's fields as plain mutable state, with no checks and no copies. The role and
 * access-group collections start empty, so their getters return null only after a setter was given
 * null.
 */
package net.ralrolin.authentication.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.ralrolin.authentication.IUser;

/**
 * A plain {@link IUser}. Its access-group set is the live one: changes made to the set returned by
 * {@link #getAccessGroups()} change the user.
 */
public class User implements IUser {
	private String _userName;
	private String _email;
	/**
	 * Kept here only; IUser has no getter for it.
	 */
	private String _clearTextPassword;
	private String _authenticationToken;
	private Collection<Integer> _roles = new ArrayList<Integer>();
	private Set<String> _accessGroups = new LinkedHashSet<String>();

	public String getUserName() {
		return _userName;
	}

	public void setUserName(String userName) {
		_userName = userName;
	}

	public String getEmail() {
		return _email;
	}

	public void setEmail(String email) {
		_email = email;
	}

	public void setClearTextPassword(String clearTextPassword) {
		_clearTextPassword = clearTextPassword;
	}

	public String getAuthenticationToken() {
		return _authenticationToken;
	}

	public void setAuthenticationToken(String authenticationToken) {
		_authenticationToken = authenticationToken;
	}

	public Collection<Integer> getRoles() {
		return _roles;
	}

	public void setRoles(Collection<Integer> roles) {
		_roles = roles;
	}

	public Set<String> getAccessGroups() {
		return _accessGroups;
	}

	/**
	 * Replaces the set outright, so later addAccessGroups calls add to the caller's set.
	 */
	public void setAccessGroups(Set<String> accessGroups) {
		_accessGroups = accessGroups;
	}

	/**
	 * Merges into the current set; on the default LinkedHashSet, adding "g" twice leaves one "g",
	 * in first-added order.
	 */
	public void addAccessGroups(Collection<String> accessGroups) {
		_accessGroups.addAll(accessGroups);
	}
}
