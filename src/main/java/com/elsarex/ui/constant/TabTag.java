/*
 * String tags naming five tabs: settings, recents, contacts, panel and customer service.
 */
package com.elsarex.ui.constant;

public class TabTag {
	public static final String TAB_SETTINGS = "tabSettings";
	public static final String TAB_RECENTS = "tabRecents";
	public static final String TAB_CONTACTS = "tabContacts";
	public static final String TAB_PANEL = "tabPanel";
	public static final String TAB_CUSTOMSERVICE = "tabCustomService";
}
