/*
 * Names drive kinds and parses a comma-separated list of those names, ignoring case, into an
 * immutable set.
 */
package com.jalvelio.disk.win32;

import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

enum DriveType {
	Fixed, Remote, RamDisk, Removable, CDROM, Unknown;

	/**
	 * Fixed is always included. Tokens are trimmed, empty ones are skipped and unknown names
	 * ignored; ALL anywhere returns every value and drops the rest. E.g. " remote, foo " gives
	 * {Fixed, Remote}.
	 */
	public static Set<DriveType> parseDriveTypes(String commaSeparatedList) {
		Set<DriveType> set = EnumSet.of(DriveType.Fixed);
		Map<String, DriveType> map = getDriveTypeLookupMap();
		for (String token : Splitter.on(",").omitEmptyStrings().trimResults().split(commaSeparatedList)) {
			// The English locale keeps upper-casing independent of the default locale, matching
			// how the lookup keys are built.
			String safeToken = token.toUpperCase(Locale.ENGLISH);
			if ("ALL".equals(safeToken)) {
				return Sets.immutableEnumSet(Arrays.asList(DriveType.values()));
			}
			if(map.containsKey(safeToken)) {
			  set.add(map.get(safeToken));
      }
		}
		return Sets.immutableEnumSet(set);
	}

	private static Map<String, DriveType> getDriveTypeLookupMap() {
		Map<String, DriveType> map = Maps.newHashMap();
		for (DriveType driveType : DriveType.values()) {
			map.put(driveType.name().toUpperCase(Locale.ENGLISH), driveType);
		}
		return map;
	}

};
