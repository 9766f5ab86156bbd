/*
 * Plain data holder with two public string fields, lang and src, and no behaviour.
 */
package com.elsarex.ui;

public class Pic {
	public String lang;
	public String src;
}
