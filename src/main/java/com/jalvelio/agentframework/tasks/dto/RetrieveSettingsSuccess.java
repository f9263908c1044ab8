package com.jalvelio.agentframework.tasks.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for RetrieveSettingsSuccess complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="RetrieveSettingsSuccess">
 *   &lt;complexContent>
 *     &lt;extension base="{http://agentframework.vendor.example/tasks/dto/}TaskSuccessResult">
 *       &lt;sequence>
 *         &lt;element name="Profile" type="{http://agentframework.vendor.example/tasks/dto/}Profile"/>
 *       &lt;/sequence>
 *       &lt;attribute name="groupName" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="accountName" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="accountGuid" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="accountLimit" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="accountHardLimit" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="registered" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="displayAdvert" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="storageServerIp" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="storageServerPort" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="slaveAccountServerIp" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="latestSupportedProtocolVersion" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RetrieveSettingsSuccess", propOrder = { "profile" })
public class RetrieveSettingsSuccess
	extends TaskSuccessResult
	implements Serializable
{

	// Serialized forms are matched on this fixed value. Changing the fields without changing it
	// lets older streams load with fields left at their defaults. Changing it makes older streams
	// unreadable.
	private final static long serialVersionUID = 1L;

	// With FIELD access, JAXB reads and writes these fields directly and never calls the setters.
	// Profile is the only child element, written with a capital P, and every other field is an
	// attribute.
	@XmlElement(name = "Profile")
	protected Profile profile;
	// JAXB does not check required attributes unless a schema is set on the unmarshaller. A
	// missing string attribute therefore reads as null rather than failing.
	@XmlAttribute(name = "groupName", required = true)
	protected String groupName;
	@XmlAttribute(name = "accountName", required = true)
	protected String accountName;
	@XmlAttribute(name = "accountGuid", required = true)
	protected String accountGuid;
	// Both limits are longs, so a missing attribute reads as 0, which cannot be told apart from an
	// explicit 0. No ordering between accountLimit and accountHardLimit is enforced here.
	@XmlAttribute(name = "accountLimit", required = true)
	protected long accountLimit;
	@XmlAttribute(name = "accountHardLimit", required = true)
	protected long accountHardLimit;
	// A missing boolean attribute reads as false.
	@XmlAttribute(name = "registered", required = true)
	protected boolean registered;
	@XmlAttribute(name = "displayAdvert", required = true)
	protected boolean displayAdvert;
	@XmlAttribute(name = "storageServerIp", required = true)
	protected String storageServerIp;
	// No range check is applied, so any int read from the XML is kept as is.
	@XmlAttribute(name = "storageServerPort", required = true)
	protected int storageServerPort;
	// This is the only optional attribute. It stays null when absent, and a null value is left out
	// when marshalling.
	@XmlAttribute(name = "slaveAccountServerIp")
	protected String slaveAccountServerIp;
	// A missing attribute reads as 0.
	@XmlAttribute(name = "latestSupportedProtocolVersion", required = true)
	protected int latestSupportedProtocolVersion;

	/**
	 * Gets the value of the profile property.
	 *
	 * @return possible object is {@link Profile }
	 *
	 */
	public Profile getProfile() {
		return profile;
	}

	/**
	 * Sets the value of the profile property.
	 *
	 * @param value
	 *            allowed object is {@link Profile }
	 *
	 */
	public void setProfile( Profile value) {
		this.profile = value;
	}

	/**
	 * Gets the value of the groupName property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * Sets the value of the groupName property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setGroupName( String value) {
		this.groupName = value;
	}

	/**
	 * Gets the value of the accountName property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getAccountName() {
		return accountName;
	}

	/**
	 * Sets the value of the accountName property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setAccountName( String value) {
		this.accountName = value;
	}

	/**
	 * Gets the value of the accountGuid property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getAccountGuid() {
		return accountGuid;
	}

	/**
	 * Sets the value of the accountGuid property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setAccountGuid( String value) {
		this.accountGuid = value;
	}

	/**
	 * Gets the value of the accountLimit property.
	 *
	 */
	public long getAccountLimit() {
		return accountLimit;
	}

	/**
	 * Sets the value of the accountLimit property.
	 *
	 */
	public void setAccountLimit( long value) {
		this.accountLimit = value;
	}

	/**
	 * Gets the value of the accountHardLimit property.
	 *
	 */
	public long getAccountHardLimit() {
		return accountHardLimit;
	}

	/**
	 * Sets the value of the accountHardLimit property.
	 *
	 */
	public void setAccountHardLimit( long value) {
		this.accountHardLimit = value;
	}

	/**
	 * Gets the value of the registered property.
	 *
	 */
	public boolean isRegistered() {
		return registered;
	}

	/**
	 * Sets the value of the registered property.
	 *
	 */
	public void setRegistered( boolean value) {
		this.registered = value;
	}

	/**
	 * Gets the value of the displayAdvert property.
	 *
	 */
	public boolean isDisplayAdvert() {
		return displayAdvert;
	}

	/**
	 * Sets the value of the displayAdvert property.
	 *
	 */
	public void setDisplayAdvert( boolean value) {
		this.displayAdvert = value;
	}

	/**
	 * Gets the value of the storageServerIp property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getStorageServerIp() {
		return storageServerIp;
	}

	/**
	 * Sets the value of the storageServerIp property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setStorageServerIp( String value) {
		this.storageServerIp = value;
	}

	/**
	 * Gets the value of the storageServerPort property.
	 *
	 */
	public int getStorageServerPort() {
		return storageServerPort;
	}

	/**
	 * Sets the value of the storageServerPort property.
	 *
	 */
	public void setStorageServerPort( int value) {
		this.storageServerPort = value;
	}

	/**
	 * Gets the value of the slaveAccountServerIp property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getSlaveAccountServerIp() {
		return slaveAccountServerIp;
	}

	/**
	 * Sets the value of the slaveAccountServerIp property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setSlaveAccountServerIp( String value) {
		this.slaveAccountServerIp = value;
	}

	/**
	 * Gets the value of the latestSupportedProtocolVersion property.
	 *
	 */
	public int getLatestSupportedProtocolVersion() {
		return latestSupportedProtocolVersion;
	}

	/**
	 * Sets the value of the latestSupportedProtocolVersion property.
	 *
	 */
	public void setLatestSupportedProtocolVersion( int value) {
		this.latestSupportedProtocolVersion = value;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.jalvelio.agentframework.tasks.dto.TaskSuccessResult#accept(com.attix
	 * 5.agentframework.tasks.dto.TaskSuccessResultVisitor)
	 */
	@Override
	public void accept(TaskSuccessResultVisitor visitor) {
		// The visit overload is chosen at compile time from the static type of this, so visitors
		// receive it through visit(RetrieveSettingsSuccess).
		visitor.visit(this);
	}

}
