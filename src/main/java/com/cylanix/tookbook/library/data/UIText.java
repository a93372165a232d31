/*
 * Holds two UI strings; renew_membership is exposed through getRenewMembership.
 */
package com.cylanix.tookbook.library.data;

public class UIText {

	String login;
	String renew_membership;

	public String getLogin() {
		return login;
	}

	public String getRenewMembership() {
		return renew_membership;
	}
}
