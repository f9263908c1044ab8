/*
 * Mutable bean for one user profile: a sid plus an image path and a temp path. Only this package
 * can fill it, because the setters are package-private.
 */
package com.jalvelio.service.selectionmodel;

public class UserProfile {

   private String sid;
   private String profileImagePath;
   private String profileTempPath;

   public String getSid() {
      return this.sid;
   }

   void setSid(final String sid) {
      this.sid = sid;
   }

   public String getProfileImagePath() {
      return this.profileImagePath;
   }

   void setProfileImagePath(final String profileImagePath) {
      this.profileImagePath = profileImagePath;
   }

   /**
    * Unlike the other two getters this one is package-private, so code outside the package cannot
    * read the temp path.
    */
   String getProfileTempPath() {
      return this.profileTempPath;
   }

   void setProfileTempPath(final String profileTempPath) {
      this.profileTempPath = profileTempPath;
   }

   @Override
   public String toString() {
      // Fields that are still unset print as null inside the quotes.
      return "UserProfile{sid='" + this.sid + '\'' +
             ", profileImagePath='" + this.profileImagePath + '\'' +
             ", profileTempPath='" + this.profileTempPath + '\'' +
             '}';
   }
}
