package com.elsarex.wizards;

/**
 * Account wizards.
 */
public class WizardUtils {
	/**
	 * Describes one wizard by its id alone.
	 */
	public static class WizardInfo {
		public String id;
	}
}
