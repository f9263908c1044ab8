package com.jalvelio.service.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.vss.scan.ItemCheck;
import com.talrotro.exchange.check.ExchangeDatabaseChecker;
import com.talrotro.exchange.check.ExchangeDatabaseCheckerError;
import com.talrotro.exchange.check.ExchangeDatabaseHeaderInfo;
import com.talrotro.exchange.check.PageInfo;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check exchange item.
 */
public class ExchangeItemCheck implements ItemCheck {
    /**
     * log handler.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeItemCheck.class);

    /**
     * Translate identifiers to human readable descriptive form.
     */
    private final StringResource strRes;

    /**
     * name of the mailbox database.
     */
    private final String mailboxDatabaseName;

    /**
     * checker; used to find logical page number and page check.
     */
    private final ExchangeDatabaseChecker checker;

    /**
     * database header information, queryable.
     */
    private final ExchangeDatabaseHeaderInfo databaseInfo;

    /**
     * Data from an individual page is added to the array.
     * Used by page check.
     */
    private final byte[] pageData;

    /**
     * Callback for reporting issues identified by the item check.
     */
    private final IssueHandler issueHandler;

    /**
     * Number of bytes checked in the current page.
     */
    private int pageOffset;

    /**
     * Index of the last completed page.
     */
    private int pageIndex;

    /**
     * Number of bytes read from the file so far.
     */
    private long fileOffset;

    /**
     * Is the database healthy?
     */
    private boolean healthy;

    /**
     * Exchange database check constructor.
     * @param strRes translate identifiers
     * @param mailboxDatabaseName name of the mailbox database
     * @param checker logical page number and page check
     * @param databaseInfo database header information
     * @param issueHandler handler for the issues
     */
    public ExchangeItemCheck(
            StringResource strRes,
            String mailboxDatabaseName,
            ExchangeDatabaseChecker checker,
            ExchangeDatabaseHeaderInfo databaseInfo,
            IssueHandler issueHandler) {
        this.strRes = strRes;
        this.mailboxDatabaseName = mailboxDatabaseName;
        this.checker = checker;
        this.databaseInfo = databaseInfo;
        this.issueHandler = issueHandler;
        // The buffer holds exactly one page. A pageIndex of -1 means no page has been completed
        // yet, so the first full page gets index 0.
        pageData = new byte[databaseInfo.getPageSize()];
        pageIndex = -1;
        healthy = true;
    }

    /**
     * Bytes are gathered into one page buffer across calls, so a page may span several calls. Once
     * an uncorrectable page is found, healthy is false and all later input is ignored.
     */
    public void check(final byte[] array, final int offset, final int length) {
        int inputOffset = offset;
        while (healthy && inputOffset < offset + length) {
            // copy data to pageData buffer
            int copy = Math.min(pageData.length - pageOffset, offset + length - inputOffset);
            System.arraycopy(array, inputOffset, pageData, pageOffset, copy);
            inputOffset += copy;

            checkPage(copy);
        }
    }

    /**
     * Updates the byte counters and returns until a whole page is buffered. Header pages are
     * counted but never checked. With two header pages, pages 0 and 1 are skipped and page 2 is
     * the first one checked.
     */
    private void checkPage(int copy) {
        fileOffset += copy;
        pageOffset += copy;
        if (pageOffset < pageData.length) {
            return;
        }
        pageOffset = 0;
        pageIndex++;
        if (pageIndex < databaseInfo.getNumberOfHeaderPages()) {
            return;
        }
        // This is the file offset where the page just completed starts. For example, with
        // 8192-byte pages, the third page completes at fileOffset 24576 and starts at 16384.
        int pgNo = checker.logicalDatabasePageNumber(fileOffset - pageData.length);
        AtomicReference<PageInfo> pageInfoOut = new AtomicReference<>();

        ExchangeDatabaseCheckerError pageResult = checker.checkDatabasePage(pgNo, pageData, pageInfoOut);

        if (ExchangeDatabaseCheckerError.Success != pageResult) {
            // The page info filled in by the checker is read only when the result is not Success,
            // and it decides between an error and a warning.
            if (!pageInfoOut.get().isCorrectableError()) {
                // Clearing healthy stops the loop in check, so each database gets at most one
                // corrupt error. Correctable pages do not stop checking, so one warning can be
                // raised per such page.
                healthy = false;
                Issue issue = Issue.error("exchange.mailbox.database.0.is.corrupt", mailboxDatabaseName);
                issueHandler.handle(issue);
                LOGGER.error(issue.format(strRes));
            } else {
                Issue issue = Issue.warning(
                        "exchange.mailbox.database.0.has.corruption.which.can.be.corrected", mailboxDatabaseName
                );
                issueHandler.handle(issue);
                LOGGER.warn(issue.format(strRes));
            }
        } else {
            LOGGER.trace("Exchange mailbox database '{}' page '{}' has been checked", mailboxDatabaseName, pgNo);
        }
    }

}
