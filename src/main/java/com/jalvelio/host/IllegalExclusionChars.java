package com.jalvelio.host;

import com.google.common.base.CharMatcher;

public final class IllegalExclusionChars {
	
	public static final class Found {
		private final String illegalSet;
		
		private Found(String illegals) {
			illegalSet = illegals;
		}
		
		/**
		 * Check whether an exclusion contains one or more of the illegal chars for its part.
		 * 
		 * @param string the exclusion to check
		 * @return <code>true</code>, if one or more illegal chars where found, <code>false</code> if not
		 */
		public boolean in(String string) {
			// Any char shared by the string and the illegal set counts as found. An empty set
			// never matches.
			final CharMatcher constituents = CharMatcher.anyOf(string);
			// @formatter:off
			return constituents.matchesAnyOf(String.valueOf(illegalSet));
			// @formatter:on
		}

	}
	
	public static final class NotFound {
		private final Found found;
		
		private NotFound(Found occurrence) {
			found = occurrence;
		}
		
		/**
		 * Check whether an exclusion contains only legal chars.
		 * 
		 * @param string the exclusion to check
		 * @return <code>true</code>, if no illegal chars where found, <code>false</code> if at least one was found
		 */
		public boolean in(String string) {
			return !found.in(string);
		}
	}
	
	// @formatter:off
	public enum ForFiles {
		ON_UNSPECIFIED,
		ON_UNIX,
		ON_MAC,
		/**
		 * Only Windows restricts file chars. The other platforms pass no chars, so every file
		 * exclusion is legal. ':' is illegal for Windows files but not for folders.
		 */
		ON_WINDOWS('/', '\\', ':', '"', '<', '>', '|');
		
		public final Found Found;
		public final NotFound NotFound;
		
		/**
		 * The illegals may be empty, giving a set that never matches.
		 */
		private ForFiles(char... illegals) {
			Found =  new Found(String.valueOf(illegals));
			// NotFound wraps this same Found, so the two always give opposite answers.
			NotFound = new NotFound(Found);
		}
	}
	// @formatter:on
	
	// @formatter:off
	public enum ForFolders {
		/**
		 * '*' and '?' are illegal in folder exclusions on every platform.
		 */
		ON_UNSPECIFIED('*', '?'),
		ON_UNIX('*', '?'),
		ON_MAC('*', '?'),
		ON_WINDOWS('/', '\\', '"', '<', '>', '|', '*', '?');
		
		public final Found Found;
		public final NotFound NotFound;
		
		private ForFolders(char... illegals) {
			Found =  new Found(String.valueOf(illegals));
			NotFound = new NotFound(Found);
		}
	}
	// @formatter:on

}
