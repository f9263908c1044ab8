/*
 * Filters the configured services in three nested stages: supported, then also enabled, then also
 * ready. Each stage starts from the one before it, so isEnabled is asked only of supported
 * services and isReady only of enabled ones, and the order of the constructor's list is kept.
 */
package com.jalvelio.dump;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.settings.SettingStore;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

public class DumpServiceRegistry {
	private final StringResource strRes;
	private final List<DumpService> services;

	public DumpServiceRegistry(StringResource strRes, List<DumpService> services) {
		this.strRes = strRes;
		this.services = services;
	}

	/**
	 * Builds a new mutable list on each call and asks every service again, so results follow the
	 * current settings.
	 */
	public List<DumpService> allSupported() {
		List<DumpService> services = Lists.newArrayList();
		services.addAll(this.services.stream().filter(DumpService::isSupported).collect(Collectors.toList()));
		return services;
	}

	public List<DumpService> allEnabled(SettingStore store) {
		List<DumpService> services = Lists.newArrayList();
		services.addAll(allSupported().stream().filter(s -> s.isEnabled(store)).collect(Collectors.toList()));
		return services;
	}

	public List<DumpService> allReady(SettingStore store, IssueHandler issueHandler) {
		List<DumpService> services = Lists.newArrayList();
		services.addAll(allEnabled(store).stream().filter(s -> s.isReady(strRes, store, issueHandler)).collect(Collectors.toList()));
		return services;
	}
}
