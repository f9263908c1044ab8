/*
 * Lists the account wizard's steps in order, each with a fixed string identifier and a flag that
 * marks whether it can be hidden.
 */
package com.jalvelio.ui.wizard.account;

enum AccountWizardStep {

	STORAGE_PLATFORM_SETTINGS            ( "{AC1ECAA2-CC24-472A-8113-D6525EB804BE}" ),
	/**
	 * The only step built with the flag set; the one-argument constructor passes false for all the
	 * others.
	 */
	NEW_OR_EXISTING_ACCOUNT              ( "{343BB135-6526-442E-BC7D-F18441E25D8E}", true ),
	RECONNECT_ACCOUNT_DETAILS            ( "{96F6CFBC-B3F3-40E6-9694-69C724DB683B}" ),
	NEW_ACCOUNT_DETAILS                  ( "{032A8FD2-8FDB-4E5D-9082-0ECA6B793F60}" ),
	ADDITIONAL_FIELDS                    ( "{C45A3342-4AA9-49DD-AD90-A584EF2EAE9D}" ),
	SUMMARY                              ( "{F7A28E50-6D1A-4A8F-A47F-7A52F7309EA3}" ),
	RESULT                               ( "{4381B39E-BE1E-4501-AC26-4034DE0EFB06}" );

	private final String uid;
	private final boolean isHideable;

	AccountWizardStep( String uid ) {
		this( uid, false );
	}

	AccountWizardStep( String uid, boolean isHideable ) {
		this.uid = uid;
		this.isHideable = isHideable;
	}

	public String getUid() {
		return uid;
	}

	public boolean isHideable() {
		return isHideable;
	}
}
