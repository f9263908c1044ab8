/*
 * Swing view of the Exchange restore selection. Its root panel shows either an info panel or the
 * tree: the info panel is used while loading and when no databases exist, and the tree has a
 * warning strip above it. F5 asks the controller to load a model. The result comes back through
 * setModel, which hands it to the controller, rebuilds the tree model and switches panes. Right
 * clicks are passed to the controller with the clicked entry, and reload and showWarning must be
 * called on the UI thread.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.UiInfoPanel;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class ExchangeUiView {
    private final StringResource strRes;
    private final UiPreconditions uiPreconditions;
    private final ExchangeUiController controller;
    private final JPanel rootPanel;
    private final JPanel treeRootPanel;
    private final JTree tree;
    private final JPopupMenu popup;
    private final UiBusyProperty busy;
    private final UiInfoPanel infoPanel;
    private final JPanel warningPane;
    private JComponent activePane;

    public ExchangeUiView(StringResource strRes, UiImages uiImages, UiStyles styles, UiPreconditions uiPreconditions, ExchangeUiController controller) {
        this.strRes = strRes;
        this.uiPreconditions = uiPreconditions;
        this.controller = controller;
        popup = new JPopupMenu();
        tree = new JTree();
        // Starts with an empty, disabled tree until setModel supplies a server.
        tree.setModel(new ExchangeUiTreeModel(null));
        tree.setEnabled(false);
        tree.setRootVisible(true);
        tree.setShowsRootHandles(false);
        tree.setRowHeight(styles.getTreeRowHeight());
        tree.setCellRenderer(new ExchangeUiTreeEntryRenderer(
                new ExchangeUiTreeEntryRendererVisitor(new ExchangeUiServerRenderer(strRes, uiImages), new ExchangeUiMailboxDatabaseRenderer(strRes, uiImages))));
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Any mouse release first selects the closest row, so the context menu acts on the
                // row under the pointer; only the right button opens the menu.
                int x = e.getX(), y = e.getY();
                int row = tree.getClosestRowForLocation(x, y);
                tree.setSelectionRow(row);
                TreePath path = tree.getPathForRow(row);
                if (SwingUtilities.isRightMouseButton(e)) {
                    controller.showContextMenu(x, y, (ExchangeUiTreeEntry) path.getLastPathComponent());
                }
            }
        });
        // Registering with the shared tooltip manager lets the tree show tooltips.
        ToolTipManager.sharedInstance().registerComponent(tree);
        infoPanel = new UiInfoPanel(strRes, uiImages);
        // Shows the loading state until setModel switches to another pane.
        infoPanel.showLoading();
        JScrollPane treeScrollPane = new JScrollPane(tree);
        treeScrollPane.setBorder(BorderFactory.createEmptyBorder());
        JLabel warningLabel = new JLabel(strRes.getString("ui.feature.overrides.vss.setting.warning"));
        warningPane = new JPanel(new MigLayout());
        warningPane.setBackground(new Color(255, 217, 102));
        warningPane.setBorder(BorderFactory.createEmptyBorder());
        warningPane.add(warningLabel, "dock center");
        // Hidden until showWarning turns it on.
        warningPane.setVisible(false);
        treeRootPanel = new JPanel(new BorderLayout());
        treeRootPanel.setBorder(BorderFactory.createEmptyBorder());
        treeRootPanel.add(warningPane, BorderLayout.NORTH);
        treeRootPanel.add(treeScrollPane, BorderLayout.CENTER);
        activePane = infoPanel.getUI();
        rootPanel = new JPanel(new BorderLayout());
        rootPanel.setBorder(BorderFactory.createEmptyBorder());
        rootPanel.add(activePane, BorderLayout.CENTER);
        // The F5 binding fires while any component inside the root panel has focus.
        rootPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
        rootPanel.getActionMap().put("refresh", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                refreshRequested();
            }
        });

        // Created after rootPanel because the busy property is tied to that panel.
        busy = new UiBusyProperty(uiPreconditions, rootPanel);
        // Registering with the controller comes last, so the controller only ever sees a fully
        // built view.
        controller.setView(this);
    }

    /**
     * The wait cursor and disabled tree stay until setModel runs once loading ends; loadFailed
     * clears only the cursor when loading fails.
     */
    private void refreshRequested() {
        rootPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        tree.setEnabled(false);
        controller.loadModel();
    }

    public JComponent getUI() {
        return rootPanel;
    }

    public void setModel(Optional<ExchangeUiServer> model) {
        // The controller is initialised before the tree is rebuilt, whether or not a server is
        // present.
        controller.init(model);
        if (model.isPresent()) {
            ExchangeUiServer server = model.get();
            tree.setModel(new ExchangeUiTreeModel(server));
            // Each path runs from the root server to one database, matching the two levels the
            // tree model exposes.
            for (ExchangeUiMailboxDatabase database : server.getChildren()) {
                tree.expandPath(new TreePath(new Object[] { server, database }));
            }
            tree.setEnabled(true);
            switchPane(treeRootPanel);
        } else {
            tree.setModel(new ExchangeUiTreeModel(null));
            tree.setEnabled(false);
            infoPanel.setProblem(UiText.resource("ui.exchange.no.mailbox.databases.found"));
            switchPane(infoPanel.getUI());
        }
        // Clearing the wait cursor here ends the refresh started in refreshRequested.
        rootPanel.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * No model could be loaded: the wait cursor goes, and the tree stays disabled until F5 loads
     * one.
     */
    void loadFailed() {
        rootPanel.setCursor(Cursor.getDefaultCursor());
    }

    private void switchPane(JComponent pane) {
        // Switching to the pane already shown does nothing, which avoids removing and re-adding
        // it.
        if (pane == activePane) {
            return;
        }
        rootPanel.remove(activePane);
        activePane = pane;
        rootPanel.add(pane, BorderLayout.CENTER);
        // revalidate and repaint are needed because a child was swapped after the panel was laid
        // out.
        rootPanel.revalidate();
        rootPanel.repaint();
    }

    void showContextMenu(int x, int y, ExchangeUiTreeEntry entry) {
        // The menu is rebuilt on each request from the entry's current state, and a menu left with
        // no items is not shown.
        popup.removeAll();
        ExchangeUiPopupMenuLayout layout = new ExchangeUiPopupMenuLayout(strRes, popup, busy, controller);
        layout.apply(entry);
        if (popup.getComponentCount() > 0) {
            popup.show(tree, x, y);
        }
    }

    public void setBusy(boolean busy) {
        this.busy.set(busy);
    }

    void reload() {
        uiPreconditions.checkUiThread();
        tree.repaint();
    }

    void showWarning(boolean show) {
        uiPreconditions.checkUiThread();
        warningPane.setVisible(show);
        rootPanel.updateUI();
    }
}
