/*
 * Implements the options dialog service. Each opening starts a settings transaction and a schedule
 * transaction, builds a fresh page from every registered page factory, and shows the pages in a
 * dialog with a page list beside a card panel. OK validates all pages in id order, stopping at the
 * first failure; it then saves each page, commits the schedule and then the settings, and posts
 * OptionsChangedEvent. Cancel, closing the window and a successful OK all end by closing every
 * page and disposing the dialog, and Cancel commits neither transaction.
 */
package com.jalvelio.ui.options;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.OptionsChangedEvent;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.dialog.UiDialogContentView;
import com.jalvelio.ui.dialog.UiDialogView;
import com.jalvelio.ui.schedule.ConnectedUiSchedule;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.validation.ValidationException;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The options dialog: a list of pages on the left, the chosen page on the right, OK and Cancel
 * below. Each opening edits its own settings and schedule transactions; OK saves every page,
 * commits both and posts OptionsChangedEvent, Cancel drops them.
 */
@org.springframework.stereotype.Component
public class OptionsDialog implements OptionsDialogService {
    private static final Logger LOGGER = LoggerFactory.getLogger(OptionsDialog.class);

    private final StringResource strRes;
    private final EventBus eventBus;
    private final ConnectedUiSettings settings;
    private final ConnectedUiSchedule schedule;
    private final List<OptionsPage.Factory> pageFactories;

    @Autowired
    OptionsDialog(StringResource strRes, EventBus eventBus, ConnectedUiSettings settings, ConnectedUiSchedule schedule,
                  List<OptionsPage.Factory> pageFactories) {
        this.strRes = strRes;
        this.eventBus = eventBus;
        this.settings = settings;
        this.schedule = schedule;
        // Factories are sorted by their enum id, so the list order matches the EnumMap order used
        // when validating and saving.
        this.pageFactories = pageFactories.stream()
                .sorted(Comparator.comparing(OptionsPage.Factory::getId))
                .collect(ImmutableList.toImmutableList());
    }

    @Override
    public void openAtBackupAccountPage(Component parent) {
        open(parent, OptionPageId.BACKUP_ACCOUNT_PAGE);
    }

    @Override
    public void openAtBackupSchedulePage(Component parent) {
        open(parent, OptionPageId.BACKUP_SCHEDULE_PAGE);
    }

    private void open(Component parent, OptionPageId firstPage) {
        // Each opening gets its own transactions, which the pages reach through the context.
        OptionsPageContext context = new OptionsPageContext(settings.beginTransaction(), schedule.beginTransaction(true));
        ContentView view = new ContentView(context, firstPage);
        UiDialog dialog = new UiDialog(UiUtilities.getWindowAncestor(parent), view);
        dialog.setVisible(true);
    }

    private static String getPageTitleKey(OptionPageId id) {
        // For example, BACKUP_ACCOUNT_PAGE gives the key ui.options.backup.account.page.
        return "ui.options." + id.name().toLowerCase(Locale.ROOT).replace('_', '.');
    }

    private class ContentView implements UiDialogContentView {
        private final OptionsPageContext context;
        /**
         * Keyed by id; its iteration order is the enum order that validation and saving follow.
         */
        private final Map<OptionPageId, OptionsPage> pages = new EnumMap<>(OptionPageId.class);
        private final JList<OptionPageId> pageList;
        private final JPanel cards = new JPanel(new CardLayout());
        private final JPanel content;
        private final JButton okButton;
        private Optional<UiDialogView> parentView = Optional.empty();

        ContentView(OptionsPageContext context, OptionPageId firstPage) {
            this.context = context;
            DefaultListModel<OptionPageId> listModel = new DefaultListModel<>();
            for (OptionsPage.Factory factory : pageFactories) {
                OptionsPage page = factory.create(context);
                pages.put(factory.getId(), page);
                listModel.addElement(factory.getId());
                // Each card is named by its id's name, so that showPage can switch to it.
                cards.add(page.getUI(), factory.getId().name());
            }
            pageList = new JList<>(listModel);
            pageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            DefaultListCellRenderer renderer = new DefaultListCellRenderer();
            // The list holds ids; this swaps each id for its localized title before the default
            // renderer draws it.
            pageList.setCellRenderer((list, id, index, selected, focused) ->
                    renderer.getListCellRendererComponent(list, strRes.getString(getPageTitleKey(id)), index, selected, focused));
            pageList.addListSelectionListener(e -> showPage(pageList.getSelectedValue()));

            okButton = new JButton(strRes.getString("ui.ok"));
            okButton.addActionListener(e -> ok());
            JButton cancelButton = new JButton(strRes.getString("ui.cancel"));
            cancelButton.addActionListener(e -> close());

            // The first column stays at the list's preferred width and the second takes the rest.
            // The buttons sit in the second column's bottom row, and the ok and cancel tags let
            // MigLayout order them for the platform.
            content = new JPanel(new MigLayout("fill", "[pref!][grow, fill]", "[grow, fill][]"));
            content.add(new JScrollPane(pageList), "growy");
            // Zero minimum sizes let the card panel shrink below the largest page's preferred
            // size.
            content.add(cards, "wmin 0, hmin 0, wrap");
            content.add(okButton, "skip, split 2, tag ok");
            content.add(cancelButton, "tag cancel");
            // Selecting the first page fires the selection listener, which shows its card. An id
            // with no page selects nothing, and the card layout keeps its first card.
            pageList.setSelectedValue(firstPage, true);
        }

        private void showPage(OptionPageId id) {
            // The value is null when the selection is cleared.
            if (id != null) {
                ((CardLayout) cards.getLayout()).show(cards, id.name());
            }
        }

        private void ok() {
            for (Map.Entry<OptionPageId, OptionsPage> page : pages.entrySet()) {
                try {
                    page.getValue().validate();
                } catch (ValidationException ex) {
                    // The failing page is brought into view before its error is shown, and no page
                    // is saved.
                    pageList.setSelectedValue(page.getKey(), true);
                    JOptionPane.showMessageDialog(content, ex.getError().toText(strRes),
                            strRes.getString("ui.options.error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            try {
                pages.values().forEach(OptionsPage::save);
                // Pages save before the commits so that their edits are in the transactions. The
                // schedule commits before the settings, so a schedule failure leaves the settings
                // uncommitted.
                context.getSchedule().commit();
                context.getSettings().commit();
            } catch (RuntimeException ex) {
                LOGGER.error("Could not save the options", ex);
                JOptionPane.showMessageDialog(content, strRes.getString("ui.options.save.failed"),
                        strRes.getString("ui.options.error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            eventBus.post(OptionsChangedEvent.INSTANCE);
            close();
        }

        private void close() {
            // Pages are closed first, so the logging page can detach its controller before the
            // window goes.
            pages.values().forEach(OptionsPage::closed);
            parentView.ifPresent(UiDialogView::dispose);
        }

        @Override
        public void setParentView(UiDialogView view) {
            // A null view is kept as empty, and the window settings below are then skipped.
            parentView = Optional.ofNullable(view);
            parentView.ifPresent(v -> {
                v.setTitle(strRes.getString("ui.options.title"));
                v.setModal(true);
                v.setResizable(true);
                v.setDefaultButton(okButton);
                v.setMinimumSize(new Dimension(760, 520));
                // The dialog opens at 900 by 620 and cannot be resized below 760 by 520.
                v.setSize(new Dimension(900, 620));
            });
        }

        @Override
        public JComponent getUI() {
            return content;
        }

        @Override
        public void opened() {
            // NOP
        }

        @Override
        public void closing() {
            // Closing the window acts like Cancel.
            close();
        }
    }
}
