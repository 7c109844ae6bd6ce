package main;

import SmartControlLibMain.SmartControlUserClass;

import ZaldeZa.AccountGW;

/**
 * The account and user an HTTP request runs as; ao stays null when the request is refused.
 */
public class SessionRecord {
	public AccountGW ao;
	/**
	 * Null whenever ao is null; both are set together on success.
	 */
	public SmartControlUserClass uo;
}
