package com.jalvelio.service.selectionmodel;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Mutable bean holding a registry exclusion's name and its list of exclusion strings.
 * getExclusions creates the list lazily and returns it live for callers to fill. toString reads
 * the field directly, so it prints null before the first get.
 */
public class RegistryExclusion {

   private String       name;
   private List<String> exclusions;

   public String getName() {
      return this.name;
   }

   public void setName(final String name) {
      this.name = name;
   }

   public List<String> getExclusions() {
      if (this.exclusions == null) {
         this.exclusions = Lists.newArrayList();
      }
      return this.exclusions;
   }

   @Override
   public String toString() {
      return "RegistryExclusion{name='" + this.name + '\'' +
             ", exclusions=" + this.exclusions +
             '}';
   }
}
