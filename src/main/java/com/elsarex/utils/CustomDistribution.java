package com.elsarex.utils;

import com.elsarex.wizards.WizardUtils;

/**
 * This distribution has no first-run setting screen and no account wizard of its own.
 */
public class CustomDistribution {
	public static boolean showFirstSettingScreen() {
		return false;
	}

	public static WizardUtils.WizardInfo getCustomDistributionWizard() {
		return null;
	}
}
