/*
 * Mediates between a proxy settings view and the proxy model held by a UiProxyModelContext,
 * fetching the model afresh from the context on every call. load copies type, host, port,
 * credentials and bypass list from the model into the view, and the package-private setters push
 * each edited field back into the model. setView must be called before load or getView, because
 * the view field starts unset. The bypass list is a list in the model and one separator-joined
 * string in the view, and it is converted here in each direction.
 */
package com.jalvelio.ui.proxy;

import com.jalvelio.common.StringResource;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;

public class UiProxyViewController {

	/**
	 * Fallback used where the model holds no password, both when filling the view and when
	 * deciding whether an edited password is a change.
	 */
	static final String DEFAULT_PASSWORD = new String(new char[]{});

	private final StringResource strRes;
	private UiProxyView view;
	private UiProxyModelContext uiProxyModelContext;

	public UiProxyViewController(StringResource strRes, UiProxyModelContext uiProxyModelContext) {
		this.strRes = strRes;
		this.uiProxyModelContext = uiProxyModelContext;
	}

	public void setView(UiProxyView uipv) {
		view = uipv;
	}

	public JComponent getView() {
		return view;
	}

	public void load() {
		UiProxyModelContext.ProxyModel model = uiProxyModelContext.proxyModel();
		view.setProxyType(model.getType());
		view.setHost(model.getHost());
		// An absent port shows the model's default proxy port instead of leaving the field unset.
		view.setPort(model.getPort().orElse(model.getDefaultProxyPort()));
		updateCredentials(model);
		if(model.isDecryptionErrorPresent())
			view.showError(strRes.getString("authentication.failed.decrypt"));
		view.setWhitelist(convertWhiteListToString(model.getWhiteList()));
	}

	private void updateCredentials(UiProxyModelContext.ProxyModel model) {
		boolean useAuth = model.isAuthenticationRequired();
		view.setAuthenticationRequired(useAuth);
		Optional<String> userName = model.getUserName();
		if (userName.isPresent()) {
			view.setUserName(userName.get());
			// Credentials are written only when a user name exists, so a password alone is never
			// shown.
			view.setPassword(model.getPassword().orElse(DEFAULT_PASSWORD));
		}
	}

	private String convertWhiteListToString(List<String> bypassList) {
		if (!bypassList.isEmpty()) {
			return Joiner.on(System.lineSeparator()).join(bypassList);
		}
		// An empty list gives null, not an empty string.
		return null;
	}

	void setProxyType(UiProxyType proxyType) {
		uiProxyModelContext.proxyModel().setProxyType(proxyType);
	}

	void setProxyHost(String host) {
		// Surrounding whitespace is removed before storing, and a null host would throw here.
		uiProxyModelContext.proxyModel().setHost(host.trim());
	}

	void setProxyPort(Integer proxyPort) {
		uiProxyModelContext.proxyModel().setPort(proxyPort);
	}

	void setUseAuth(boolean use) {
		uiProxyModelContext.proxyModel().setUseAuth(use);
	}

	void setProxyUsername(String username) {
		uiProxyModelContext.proxyModel().setUsername(username);
	}

	void setProxyPassword(char[] password) {
		UiProxyModelContext.ProxyModel proxyModel = uiProxyModelContext.proxyModel();
		String newPassword = new String(password);
		String oldPassword = proxyModel.getPassword().orElse(DEFAULT_PASSWORD);
		// Comparing against the stored value, or the fallback, leaves the model untouched when an
		// unchanged password is submitted again.
		if (!newPassword.equals(oldPassword)) {
			proxyModel.setPassword(newPassword);
		}
	}

	void setWhiteList(String whiteListString) {
		uiProxyModelContext.proxyModel().setWhiteList(convertStringToWhiteList(whiteListString));
	}

	String getDefaultPassword() {
		return DEFAULT_PASSWORD;
	}

	private List<String> convertStringToWhiteList(String whiteListString) {
		if (!Strings.isNullOrEmpty(whiteListString)) {
			// Splits on ';', ',' or any character of the line separator, so on a CRLF system the
			// empty piece between CR and LF is dropped; "a.com; b.com,,c.com" becomes [a.com,
			// b.com, c.com].
			Splitter splitter = Splitter
					.on(CharMatcher.anyOf(";," + System.lineSeparator()))
					.omitEmptyStrings()
					.trimResults();
			return splitter
					.splitToList(whiteListString);
		}
		// Null or empty input gives null rather than an empty list.
		return null;
	}

	public void saveToUiModel() {
	}
}
