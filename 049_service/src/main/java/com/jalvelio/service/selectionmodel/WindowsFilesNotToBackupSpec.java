/*
 * Parses one Windows files-not-to-backup entry into a value object. The object records whether the
 * entry is rooted and whether it is recursive, its directory part and file-name part, and whether
 * the file name holds * or ? wildcards. parse is the only way to build one. On invalid input parse
 * warns through the IssueHandler and returns an empty Optional.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.google.common.base.CharMatcher;

import java.util.Optional;

class WindowsFilesNotToBackupSpec {

   private static final CharMatcher WildcardMatcher = CharMatcher.anyOf("*?");
   private final boolean rooted;
   private final boolean recursive;
   private final String  path;
   private final String  fileName;
   private final boolean wildcard;

   private WindowsFilesNotToBackupSpec(final boolean rooted, final boolean recursive, final String path, final String fileName, final boolean wildcard) {
      this.rooted = rooted;
      this.recursive = recursive;
      this.path = path;
      this.fileName = fileName;
      this.wildcard = wildcard;
   }

   boolean isRooted() {
      return this.rooted;
   }

   boolean isRecursive() {
      return this.recursive;
   }

   String getPath() {
      return this.path;
   }

   String getFileName() {
      return this.fileName;
   }

   boolean hasWildcard() {
      return this.wildcard;
   }

   @Override
   public String toString() {
      return "Spec{rooted=" + this.rooted +
             ", recursive=" + this.recursive +
             ", path='" + this.path + '\'' +
             ", fileName='" + this.fileName + '\'' +
             ", wildcard='" + this.wildcard + '\'' +
             '}';
   }

   public static Optional<WindowsFilesNotToBackupSpec> parse(final String spec, final IssueHandler issueHandler) {
      if (spec == null) {
         return Optional.empty();
      }
      // An entry counts as rooted when it does not start with a backslash, so \Temp\*.tmp is not
      // rooted.
      final boolean rooted = !spec.startsWith("\\");
      final boolean recursive = spec.endsWith(" /s");
      // A trailing " /s" marks the entry recursive, and its 3 characters are cut off before
      // splitting.
      final String fullPath = recursive ? spec.substring(0, spec.length() - 3) : spec;
      // Without any backslash there is no directory part, so the entry is rejected.
      if (!fullPath.contains("\\")) {
         issueHandler.handle(Issue.warning("encountered.invalid.windows.exclusion.specification.0", new String[]{spec}));
         return Optional.empty();
      }
      // 92 is the backslash character, so the split happens at the last backslash. For
      // C:\Temp\*.tmp /s, path is C:\Temp, fileName is *.tmp, wildcard is true and rooted is true.
      final int lastIndex = fullPath.lastIndexOf(92);
      final String path = fullPath.substring(0, lastIndex);
      final String fileName = fullPath.substring(lastIndex + 1);
      // Wildcards are accepted only in the file name. A directory part that holds * or ? is
      // rejected unless SpecialPath recognises it.
      if (!SpecialPath.isSpecialPath(path) && WindowsFilesNotToBackupSpec.WildcardMatcher.matchesAnyOf(path)) {
         issueHandler.handle(Issue.warning("encountered.invalid.windows.exclusion.specification.0", new String[]{spec}));
         return Optional.empty();
      }
      return Optional.of(new WindowsFilesNotToBackupSpec(rooted, recursive, path, fileName, WindowsFilesNotToBackupSpec.WildcardMatcher.matchesAnyOf(fileName)));
   }
}
