/*
 * Holds the values an HTML email template reads through its getters, filled in by the sender
 * before the template is processed.
 */
package com.jalvelio.service.email;

import com.jalvelio.dto.email.AttachmentType;
import com.jalvelio.service.TaskStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the template attribute holder.
 */
public class EmailNotificationTemplateAttributes {
  /**
   * Entries are only appended, and the class offers no way to remove them.
   */
  private final List<AttachmentAttributes> attachments = new ArrayList<>();

  private TaskStatus status;

  private String accountName;

  private String groupFull;

  private String groupShort;

  private String brand;

  public EmailNotificationTemplateAttributes() {
  }

  public void setStatus(TaskStatus status) {
    this.status = status;
  }

  /**
   * Records, per attachment type, whether the file was attached (true) or left out (false), in the
   * order of the calls.
   */
  public void addAttachment(AttachmentType type, boolean succeeded) {
    attachments.add(new AttachmentAttributes(type, succeeded));
  }

  public void setAccountName(String accountName) {
    this.accountName = accountName;
  }

  public void setGroupFull(String groupFull) {
    this.groupFull = groupFull;
  }

  public void setGroupShort(String groupShort) {
    this.groupShort = groupShort;
  }

  public void setBrand(String brand) {
    this.brand = brand;
  }

  public List<AttachmentAttributes> getAttachments() {
    return attachments;
  }

  /**
   * setStatus must run before a template reads the status, since status starts null.
   */
  public String getStatus() {
    return status.name();
  }

  public String getAccountName() {
    return accountName;
  }

  public String getGroupFull() {
    return groupFull;
  }

  public String getGroupShort() {
    return groupShort;
  }

  public String getBrand() {
    return brand;
  }
}
