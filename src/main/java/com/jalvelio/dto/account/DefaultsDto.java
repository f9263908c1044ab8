/*
 * Holds an immutable set of account defaults bound from JSON: an optional server, group name,
 * group key and default account name, a confirm-password flag and a list of custom field names.
 * The constructor maps each parameter to its JSON property name, the getters return the stored
 * values unchanged, and equals, hashCode and toString all cover the same six fields.
 */
package com.jalvelio.dto.account;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class DefaultsDto {
	
	/**
	 * The Optional fields are stored exactly as passed, because the constructor does not turn a
	 * null Optional into Optional.empty(), so these getters can return null.
	 */
	private final Optional<String> accountServer;
	private final Optional<String> accountGroupName;
	private final Optional<String> accountGroupKey;
	private final Optional<String> defaultAccountName;
	private final boolean confirmPassword;
	private final List<String> customFields;
	
	public DefaultsDto(@JsonProperty("accountServer") Optional<String> accountServer
			, @JsonProperty("accountGroupName") Optional<String> accountGroupName
			, @JsonProperty("accountGroupKey") Optional<String> accountGroupKey
			, @JsonProperty("defaultAccountName") Optional<String> defaultAccountName
			, @JsonProperty("confirmPassword") boolean confirmPassword
			, @JsonProperty("customFields") List<String> customFields) {
		
		this.accountServer = accountServer;
		this.accountGroupName = accountGroupName;
		this.accountGroupKey = accountGroupKey;
		this.defaultAccountName = defaultAccountName;
		this.confirmPassword = confirmPassword;
		// A null list becomes an immutable empty list, so getCustomFields never returns null. A
		// non-null list is kept as the same instance, so later changes the caller makes to it show
		// through here.
		this.customFields = customFields==null? Collections.emptyList() : customFields;
	}
	
	public Optional<String> getAccountServer() {
		return accountServer;
	}

	public Optional<String> getAccountGroupName() {
		return accountGroupName;
	}

	public Optional<String> getAccountGroupKey() {
		return accountGroupKey;
	}

	public Optional<String> getDefaultAccountName() {
		return defaultAccountName;
	}

	public boolean isConfirmPassword() {
		return confirmPassword;
	}

	@JsonProperty("customFields")
	public List<String> getCustomFields() {
		return customFields;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DefaultsDto)) return false;
		DefaultsDto that = (DefaultsDto) o;
		// Objects.equals treats two null Optionals or lists as equal instead of throwing, so
		// partly filled instances can still be compared.
		return confirmPassword == that.confirmPassword &&
				Objects.equals(accountServer, that.accountServer) &&
				Objects.equals(accountGroupName, that.accountGroupName) &&
				Objects.equals(accountGroupKey, that.accountGroupKey) &&
				Objects.equals(defaultAccountName, that.defaultAccountName) &&
				Objects.equals(customFields, that.customFields);
	}

	@Override
	public int hashCode() {
		// Hashes the same six fields that equals compares, so equal instances get equal hash
		// codes.
		return Objects.hash(accountServer, accountGroupName, accountGroupKey, defaultAccountName, confirmPassword, customFields);
	}

	@Override
	public String toString() {
		return "DefaultsDto{" +
				"accountServer=" + accountServer +
				", accountGroupName=" + accountGroupName +
				", accountGroupKey=" + accountGroupKey +
				", defaultAccountName=" + defaultAccountName +
				", confirmPassword=" + confirmPassword +
				", customFields=" + customFields +
				'}';
	}
}
