/*
 * URL paths appended to the server host, and the request codes that NetworkController.getUrl maps
 * onto them.
 */
package com.dratavel.lib.restapi;

public interface UrlConstants {
	public static final String	URL_GET_CHECK_LOGIN_ADDR = "/api/rest/docs/login1";
	public static final String 	URL_LOGIN			= "/api/rest/docs/password";
	public static final String 	URL_SAVE_PASSWORD	= "/api/rest/docs/setPasswordQuestionAnswer";
	public static final String 	URL_DOC				= "/api/rest/docs/getdoc";
	public static final String 	URL_CHECK_ANSWER	= "/api/rest/docs/checkAnswer";
	
	/**
	 * Codes must stay distinct because each is a case label in getUrl; a duplicate would not
	 * compile.
	 */
	public static final int		GET_CHECK_LOGIN_ADDRESS	= 1;
	public static final int 	PUT_SAVE_PASSWORD		= 2;
	public static final int		GET_PASSWORD			= 3;
	public static final int 	GET_DOC					= 4;
	public static final int 	GET_ANSWER				= 5;

}
