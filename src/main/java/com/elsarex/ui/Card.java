/*
 * Holds one card's name and its pictures, as read from the card XML by CardConfig.
 */
package com.elsarex.ui;

import java.util.ArrayList;
import java.util.List;

public class Card {
	public String name = new String();
	public List<Pic> pics = new ArrayList<Pic>();
}
