/*
 * Holds shared integer codes for network state, the page to open and account state, along with
 * portal links. The links for the SMS, Q&A, customer service and fee pages each come as _JP and
 * _EN variants plus one unsuffixed form.
 */
package com.elsarex.ui.constant;

public final class Const {

	private Const() {
		// disable construct
	}

	// 网络状况
	public static final int NETWORK_CONNECTING = 1;
	public static final int NETWORK_UNCONNECTION = 2;

	// 打开页面标志
	public static final int PAGE_CONTACT = 1;
	public static final int PAGE_CALLING_HISTORY = 2;
	public static final int PAGE_IDALER = 3;
	public static final int PAGE_SMS = 4;
	
	
	public static final int PAGE_SETTING = 6;
	
	/**
	 * These reuse 3 and 4 from PAGE_IDALER and PAGE_SMS, so a value alone can't tell an account
	 * state from a page.
	 */
	public static final int ACCOUNT_ERROR = 3;
	public static final int ACCOUNT_LOGIN = 4;
	
	//短信URL
	public static final String SMS_URL_JP ="http://www.portal.example/web/smsiphone_jp/index.jsp";
	public static final String SMS_URL_EN ="http://www.portal.example/web/smsiphone_en/index.jsp";
	public static final String SMS_URL ="http://www.portal.example/web/smsiphone_cn/index.jsp";
	
	/**
	 * Points to the same string as the unsuffixed SMS link.
	 */
	public static final String BASE_URL= SMS_URL;
	
	//Q&A URL
	public static final String QA_URL_JP ="http://www.portal.example/web/customerservice_jp/qa.jsp";
	public static final String QA_URL_EN ="http://www.portal.example/web/customerservice_en/qa.jsp";
	public static final String QA_URL ="http://www.portal.example/web/customerservice_cn/qa.jsp";
	
	//CUSTOM SERVICE URL
	public static final String CUS_SERVICE_JP = "http://www.portal.example/web/customerservice_jp/index.jsp";
	public static final String CUS_SERVICE_EN = "http://www.portal.example/web/customerservice_en/index.jsp";
	public static final String CUS_SERVICE = "http://www.portal.example/web/customerservice_cn/index.jsp";
	
	//Money url
	public static final String MONEY_URL_JP ="http://fee.portal.example:8080/iphone/fee_jp.html";
	public static final String MONEY_URL_EN ="http://fee.portal.example:8080/iphone/fee_en.html";
	public static final String MONEY_URL = "http://fee.portal.example:8080/iphone/fee.html";

}
