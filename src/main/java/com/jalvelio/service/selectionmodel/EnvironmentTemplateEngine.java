package com.jalvelio.service.selectionmodel;

import java.util.Map;

/**
 * Expands %NAME% placeholders in a string with values from the process environment. Variable names
 * can be looked up exactly or case-insensitively. The package-private no-argument constructor
 * selects case-insensitive lookup.
 */
public class EnvironmentTemplateEngine {

   private final boolean caseSensitive;

   EnvironmentTemplateEngine() {
      this(false);
   }

   public EnvironmentTemplateEngine(final boolean caseSensitive) {
      this.caseSensitive = caseSensitive;
   }

   // Replaces each %NAME% segment with the value of the environment variable NAME; unknown variables resolve to "".
   public String resolve(final String formatStr) {
      String result = formatStr;
      // Null or empty input is returned unchanged.
      if (formatStr != null && formatStr.length() > 0) {
         final StringBuilder res = new StringBuilder(formatStr.length() + 20);
         // inVar starts true and flips before each piece, so even-indexed pieces of the split are
         // literal text and odd-indexed pieces are variable names. For %TEMP%\x the split gives
         // "", TEMP and \x.
         boolean inVar = true;
         final Map<String, String> env = System.getenv();
         String[] split;
         for (int length = (split = formatStr.split("%")).length, i = 0; i < length; ++i) {
            final String s = split[i];
            String piece = "";
            inVar = !inVar;
            if (inVar) {
               piece = env.get(s);
               // In case-insensitive mode the lookup tries the exact name, then upper case, then
               // lower case. Last, it scans all variables with equalsIgnoreCase and takes the
               // first match.
               if (piece == null && !this.caseSensitive) {
                  piece = env.get(s.toUpperCase());
                  if (piece == null) {
                     piece = env.get(s.toLowerCase());
                  }
                  if (piece == null) {
                     for (final Map.Entry<String, String> e : env.entrySet()) {
                        if (e.getKey().equalsIgnoreCase(s)) {
                           piece = e.getValue();
                           break;
                        }
                     }
                  }
               }
            } else {
               piece = s;
            }
            res.append((piece == null || piece.length() <= 0) ? "" : piece);
         }
         result = res.toString();
      }
      return result;
   }
}
