/*
 * Holds one server element's type and host and the cards listed under it.
 */
package com.elsarex.ui;

import java.util.ArrayList;
import java.util.List;

public class ConfigBean {
	public String type = new String();
	public String host = new String();
	public List<Card> cards = new ArrayList<Card>();
}
