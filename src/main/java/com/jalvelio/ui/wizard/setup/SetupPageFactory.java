/*
 * Joins the account pages and the backup pages into one wizard sequence, followed by a single
 * result page. Each call uses the size of the page path to decide which part is active. The backup
 * factory only ever sees the part of the path after the account pages, so its own page indexes
 * start at zero. Cancel actions are chosen by the same size test, and the canceled and finished
 * callbacks are passed on to both part factories.
 */
package com.jalvelio.ui.wizard.setup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.model.UiAccount;
import com.jalvelio.ui.wizard.PageFactory;
import com.jalvelio.ui.wizard.WizardPage;
import com.jalvelio.ui.wizard.account.AccountWizardPageFactory;
import com.jalvelio.ui.wizard.account.CancelAccountWizardAction;
import com.jalvelio.ui.wizard.backup.BackupWizardPageFactory;
import com.jalvelio.ui.wizard.backup.CancelBackupWizardAction;

import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;

public class SetupPageFactory implements PageFactory {

    private final StringResource strRes;
    private final AccountWizardPageFactory accountPageFactory;
    private final BackupWizardPageFactory backupPageFactory;
    private final UiAccount account;

    /**
     * The part factories and the account are held for the life of one wizard run; uiAccount is
     * used only to build the account cancel action.
     */
    SetupPageFactory(StringResource strRes, AccountWizardPageFactory accountPageFactory, BackupWizardPageFactory backupPageFactory, UiAccount account) {
        this.strRes = strRes;
        this.accountPageFactory = accountPageFactory;
        this.backupPageFactory = backupPageFactory;
        this.account = account;
    }

    /**
     * True only once the path holds one page more than both parts together, which is the result
     * page. With 3 account and 2 backup pages, a path of 6 is last and a path of 5 is not.
     */
    @Override
    public boolean isLastPage(List<WizardPage> path) {
        return path.size() > getPageCount();
    }

    /**
     * The result page is not counted, so this is the number of pages that come before it.
     */
    @Override
    public int getPageCount() {
        return accountPageFactory.getPageCount() + backupPageFactory.getPageCount();
    }

    @Override
    public WizardPage createNextPage(List<WizardPage> path) {
        // Example with 3 account and 2 backup pages: path sizes 0 to 2 go to the account factory,
        // 3 and 4 go to the backup factory with the first 3 pages cut off, and 5 yields the result
        // page.
        if (path.size() < accountPageFactory.getPageCount()) {
            return accountPageFactory.createNextPage(path);
        } else if (path.size() < getPageCount()) {
            // subList is a view over path, so the backup factory sees its own first page at index
            // 0.
            List<WizardPage> backupWizardPages = path.subList(accountPageFactory.getPageCount(), path.size());
            return backupPageFactory.createNextPage(backupWizardPages);
        } else {
            return new SetupResultPage(strRes);
        }
    }

    @Override
    public Action getCancelAction(JComponent parent, Action defaultAction, List<WizardPage> path) {
        if (isLastPage(path)) {
            return defaultAction;
        } else if (path.size() <= accountPageFactory.getPageCount()) {
            return new CancelAccountWizardAction(strRes, parent, defaultAction, account);
        } else {
            return new CancelBackupWizardAction(strRes, parent, defaultAction);
        }
    }

    /**
     * Both factories receive the whole path here, not the split used in finished.
     */
    @Override
    public void canceled(List<WizardPage> path) {
        accountPageFactory.canceled(path);
        backupPageFactory.canceled(path);
    }

    @Override
    public void finished(List<WizardPage> path) {
        accountPageFactory.finished(path);
        // subList throws IndexOutOfBoundsException if the path is shorter than the account page
        // count, so finished expects all account pages to be in the path.
        backupPageFactory.finished(path.subList(accountPageFactory.getPageCount(), path.size()));
    }

}
