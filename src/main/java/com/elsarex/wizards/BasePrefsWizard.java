package com.elsarex.wizards;

import com.elsarex.ui.account.AccountsEditList;

/**
 * Accounts are set up on the account kinds screen, which this opens.
 */
public class BasePrefsWizard extends AccountsEditList {
}
