/*
 * Holds an ordered set of backup set IDs and converts it to and from CRLF-separated text and Swing
 * combo box models. The constructor drops nulls and duplicates and keeps first-seen order, so the
 * array used by list(), stream(), equals and contains has no null and no repeat. parse splits text
 * into lines, hands each non-blank line to BackupSetIdUtils.parse, and logs lines that fail
 * instead of aborting. stream writes the IDs back as text. convert builds a sorted, de-duplicated
 * combo model that always includes the default instance.
 */
package com.jalvelio.agentframework.backupsets;

import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.type.Cast;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

import org.apache.log4j.Logger;

/**
 * List helper.
 */
public class BackupSetList {

  /**
   * IDs without nulls or duplicates, in first-seen order; list() returns this same array, so a
   * caller that writes into it changes this object.
   */
  private final BackupSetId[] backupSetIDs;

  public BackupSetList(BackupSetId... backupSetIDs) {
    List<BackupSetId> ids = new ArrayList<>(10);
    if (backupSetIDs != null) {
      for (BackupSetId id : backupSetIDs) {
        // indexOf compares with equals, so a repeated ID is dropped; the input {a, null, a, b}
        // becomes {a, b}. Each lookup is a linear scan.
        if ((id != null) && (ids.indexOf(id) < 0)) {
          ids.add(id);
        }
      }
    }
    this.backupSetIDs = ids.toArray(new BackupSetId[ids.size()]);
  }

  public BackupSetId[] list() {
    return backupSetIDs;
  }

  /**
   * Null or blank text returns null rather than an empty list. Both \r and \n are delimiters, so
   * CRLF, LF and CR line ends all work and empty lines between them are skipped.
   */
  public static BackupSetList parse(String text) {
    if (!StringUtils.hasText(text)) {
      return null;
    }
    StringTokenizer lines = new StringTokenizer(text, "\r\n");
    List<BackupSetId> ids = new ArrayList<>(10);
    while (lines.hasMoreElements()) {
      String line = lines.nextToken();
      if (StringUtils.hasText(line)) {
        try {
          BackupSetId item = BackupSetIdUtils.parse(line);
          if (item != null) {
            ids.add(item);
          }
        } catch (ParseException e) {
          // A bad line is logged and skipped so that the remaining IDs still load.
          Logger.getLogger(BackupSetList.class).error("Failed to parse backup set id.", e);
        }
      }
    }
    return new BackupSetList(ids.toArray(new BackupSetId[ids.size()]));
  }

  /**
   * A null or empty model gives a model holding only the default instance. Otherwise, elements for
   * which Cast.cast returns null are dropped, and the LinkedHashSet removes duplicates. The
   * default is added if it is absent, and the array is then sorted in BackupSetId's natural order,
   * so the input order is lost.
   */
  public static ComboBoxModel convert(ComboBoxModel model) {
    int size = (model != null) ? model.getSize() : 0;
    if (size == 0) {
      return new DefaultComboBoxModel<>(new BackupSetId[] {BackupSetIdUtils.getDefaultInstance()});
    } else {
      Set<BackupSetId> ids = new LinkedHashSet<>(20);
      for (int i = 0; i < model.getSize(); i++) {
        Object obj = model.getElementAt(i);
        BackupSetId id = Cast.cast(obj, BackupSetId.class);
        if (id != null) {
          ids.add(id);
        }
      }
      if (!ids.contains(BackupSetIdUtils.getDefaultInstance())) {
        ids.add(BackupSetIdUtils.getDefaultInstance());
      }
      BackupSetId[] data = ids.toArray(new BackupSetId[ids.size()]);
      Arrays.sort(data);
      return new DefaultComboBoxModel<>(data);
    }
  }

  /**
   * Joins each ID's stream() form with CRLF and adds no trailing separator. An empty list gives an
   * empty string, which parse turns into null.
   */
  public String stream() {
    StringBuilder result = new StringBuilder();
    for (BackupSetId id : this.backupSetIDs) {
      if (result.length() > 0) {
        result.append("\r\n");
      }
      result.append(id.stream());
    }
    return result.toString();
  }

  /**
   * Adds up the element hashes, which ignores order, while equals compares element by element in
   * order; lists that are equal still get equal hashes.
   */
  @Override
  public int hashCode() {
    int result = 0;
    for (BackupSetId id : this.backupSetIDs) {
      result += id.hashCode();
    }
    return result;
  }

  @Override
  public boolean equals(Object ref) {
    if (!(ref instanceof BackupSetList)) {
      return false;
    }
    return Arrays.deepEquals(this.backupSetIDs, ((BackupSetList) ref).backupSetIDs);
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    for (BackupSetId id : this.backupSetIDs) {
      if (result.length() > 0) {
        result.append("\r\n");
      }
      result.append(id.getGUID().toString());
    }
    return result.toString();
  }

  /**
   * Linear scan; a null o throws NullPointerException when the list is non-empty, because o.equals
   * is called on it.
   */
  public boolean contains(BackupSetId o) {
    for (int i = 0; i < this.backupSetIDs.length; i++) {
      if (o.equals(this.backupSetIDs[i])) {
        return true;
      }
    }
    return false;
  }
}
