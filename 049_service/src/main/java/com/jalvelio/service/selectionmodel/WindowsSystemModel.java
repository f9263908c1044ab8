/*
 * Mutable container for the Windows user profiles and registry exclusions. Both lists are created
 * lazily on first access and returned live, so callers fill them by adding to the returned list.
 * toString goes through the getters, which means it also creates the lists.
 */
package com.jalvelio.service.selectionmodel;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

public class WindowsSystemModel {

   private List<UserProfile>       profileList;
   private List<RegistryExclusion> registryExclusionList;

   public List<UserProfile> getProfileList() {
      if (this.profileList == null) {
         this.profileList = Lists.newArrayList();
      }
      return this.profileList;
   }

   public List<RegistryExclusion> getRegistryExclusionList() {
      if (this.registryExclusionList == null) {
         this.registryExclusionList = Lists.newArrayList();
      }
      return this.registryExclusionList;
   }

   @Override
   public String toString() {
      return "WindowsSystemModel{profileList={" + Joiner.on(", ").join(this.getProfileList()) + "}, " +
             "registryExclusionList={" + Joiner.on(", ").join(this.getRegistryExclusionList()) + "}" +
             '}';
   }
}
