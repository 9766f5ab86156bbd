/*
 * Holds the string keys under which account and server settings are looked up, plus the default
 * server and account types. It also holds two host names with their ports; 5060 is the well-known
 * SIP port.
 */
package com.elsarex.ui.constant;

public class AccConst {
	public static final String SERVER_TYPE_KEY = "server_type_1";
	public static final String SERVER_ADDRESS_KEY = "server_add_key";
	public static final String ACCOUNT_TYPE_KEY= "account_type_key";
	
	
	public static final String USERNAME_KEY = "username_key";
	public static final String PASSWORD_KEY = "password_key";
	public static final String ONECARD_ID_KEY = "card_id_key";
	
	public static final int DEF_SERVER_TYPE = 0;
	public static final int DEF_ACC_TYPE = 1;
	
	public static final String NORMAL_SERVER_IP = "sipa.voiceline.example";
	public static final String ONECARD_DOMAIN_SERVER = "sip.voiceline.example";
	
	public static final int NORMAL_PORT = 5060;
	public static final int ONECARD_PORT = 3060;
	
	
}
