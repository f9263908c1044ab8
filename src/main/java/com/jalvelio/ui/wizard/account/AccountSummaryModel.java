package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The account wizard's summary: titled sections of name and value lines, and, once the account is
 * created, its limit, whether it is registered and that the wizard completed.
 */
public class AccountSummaryModel {
    private final List<Section> sections = new ArrayList<>();
    private String limit;
    private boolean registered;
    private boolean completed;

    /** Starts a section; later lines go into it. */
    public void addSection(String title) {
        sections.add(new Section(title));
    }

    public void addNameValuePair(Pair<String, String> line) {
        sections.get(sections.size() - 1).lines.add(line);
    }

    public List<Section> getSections() {
        return sections;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /** A titled group of lines on the summary page. */
    public static class Section {
        private final String title;
        private final List<Pair<String, String>> lines = new ArrayList<>();

        Section(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public List<Pair<String, String>> getLines() {
            return lines;
        }
    }
}
