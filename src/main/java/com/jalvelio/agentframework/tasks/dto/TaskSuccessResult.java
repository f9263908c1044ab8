package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * \u00a0
 * <p>
 * Java class for TaskSuccessResult complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="TaskSuccessResult">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TaskSuccessResult")
@XmlSeeAlso( {
	// @XmlSeeAlso lets JAXB bind these subclasses when only the abstract base is named, for
	// example through xsi:type on a TaskSuccessResult field. A subclass left off this list cannot
	// be unmarshalled through the base.
	HealthCheckSuccess.class,
	ChangeAccessControlLevelSuccess.class,
	SizeCalcSuccess.class,
	ChangeEncryptionKeySuccess.class,
	RetrieveSettingsSuccess.class,
	CreateAccountSuccess.class,
	ChangeAccountPasswordSuccess.class,
	GenericServiceTaskSuccess.class,
	SearchSuccess.class,
	GetBackupDatesSuccess.class,
	ReconnectAccountSuccess.class,
	ConnectAccountSuccess.class,
	DownloadBackupIndexSuccess.class
})
public abstract class TaskSuccessResult
	implements Serializable
{

	private final static long serialVersionUID = 1L;

	/**
	 * Accepts a visitor of this object
	 *
	 * @param visitor
	 *            an object implemnting the visitor interface
	 */
	public abstract void accept(TaskSuccessResultVisitor visitor);
}
