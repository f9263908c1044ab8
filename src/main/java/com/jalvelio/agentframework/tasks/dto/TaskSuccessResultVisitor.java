package com.jalvelio.agentframework.tasks.dto;

/**
 * An interface for the visitor pattern
 *
 *
 */
public interface TaskSuccessResultVisitor {

	/**
	 * Visit a HealthCheckSuccess object
	 *
	 * @param hcs
	 *            a 'health' check success
	 */
	void visit( HealthCheckSuccess hcs);

	/**
	 * Visit a ChangeAccessControlLevelSuccess object
	 *
	 * @param caclS
	 *            the success acl
	 */
	void visit( ChangeAccessControlLevelSuccess caclS);

	/**
	 * Visit a SizeCalcSuccess object
	 *
	 * @param scs
	 *            a size calc success
	 */
	void visit( SizeCalcSuccess scs);

	/**
	 * Visit a ChangeEncryptionKeySuccess
	 *
	 * @param cs
	 *            encryption change success
	 */
	void visit( ChangeEncryptionKeySuccess cs);

	/**
	 * Visit a RetrieveSettingsSuccess object
	 *
	 * @param rss
	 *            the rss
	 */
	void visit( RetrieveSettingsSuccess rss);

	/**
	 * Visit a CreateAccountSuccess object
	 *
	 * @param cas
	 *            the create account success
	 */
	void visit( CreateAccountSuccess cas);

	/**
	 * Visit a ChangeAccountPasswordSuccess object
	 *
	 * @param password
	 *            the success password
	 */
	void visit( ChangeAccountPasswordSuccess password);

	/**
	 * Visit a GenericServiceTaskSuccess object
	 *
	 * @param st
	 *            generic service Task succes
	 */
	void visit( GenericServiceTaskSuccess st);

	/**
	 * Visit a SearchSuccess object
	 *
	 * @param ss
	 *            the success search
	 */
	void visit( SearchSuccess ss);

	/**
	 * Visit a GetBackupDatesSuccess object
	 *
	 * @param bds
	 *            the success dates
	 */
	void visit( GetBackupDatesSuccess bds);

	/**
	 * Visit a ReconnectAccountSuccess object
	 *
	 * @param ras
	 *            the success reconnect
	 */
	void visit( ReconnectAccountSuccess ras);

	/**
	 * Visit a DownloadBackupIndexSuccess object
	 *
	 * @param dbis
	 *            the backup index download success
	 */
	void visit( DownloadBackupIndexSuccess dbis);

}
