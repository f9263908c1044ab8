/*
 * Pairs a log with one of its loaded contents, full or summary, and answers size questions about
 * it. The message to show for empty content is picked once in the constructor from the content
 * type.
 */
package com.jalvelio.ui.log;

import com.jalvelio.dto.log.Log;
import com.jalvelio.dto.log.LogContent;
import com.jalvelio.dto.log.LogContentType;
import com.jalvelio.ui.UiText;

class UiLog {

    private static final long SMALL_THRESHOLD = 1024 * 1024; // 1MB

    private final Log log;
    private final LogContent content;
    private final UiText emptyText;

    public UiLog(Log log, LogContent content) {
        this.log = log;
        this.content = content;

        switch (content.getType()) {
            case FULL:
                emptyText = UiText.resource("ui.log.empty");
                break;
            case SUMMARY:
                emptyText = UiText.resource("ui.log.summary.empty");
                break;
            default:
                // Any content type other than FULL or SUMMARY is rejected at construction.
                throw new IllegalStateException("unknown content type: " + content.getType());
        }
    }

    public Log getLog() {
        return log;
    }

    public LogContent getContent() {
        return content;
    }

    public boolean isEmpty() {
        return content.getSize() == 0;
    }

    public UiText getEmptyText() {
        return emptyText;
    }

    /**
     * The limit is inclusive at 1024 × 1024 = 1,048,576 bytes, so content of exactly that size
     * counts as small.
     */
    public boolean isSmall() {
        return content.getSize() <= SMALL_THRESHOLD;
    }

    public long getSize() {
        return content.getSize();
    }

    public String getName() {
        return content.getName();
    }

    public String getId() {
        return log.getId();
    }

    public LogContentType getType() {
        return content.getType();
    }
}
