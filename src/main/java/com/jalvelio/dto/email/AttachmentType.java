package com.jalvelio.dto.email;

public enum AttachmentType {
    LOG(".log", ".txt"), SUMMARY(".log_summary", "_summary.txt");

    private final String extension;
    private final String displayExtension;

    AttachmentType(String extension, String displayExtension) {
        this.extension = extension;
        this.displayExtension = displayExtension;
    }

    /** Appended to the task's log path to find the file. */
    public String getExtension() {
        return extension;
    }

    /** Appended to the attachment's file name so mail clients open it as text. */
    public String getDisplayExtension() {
        return displayExtension;
    }
}
