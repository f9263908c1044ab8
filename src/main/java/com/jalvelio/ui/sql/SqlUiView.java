/*
 * Builds the Swing panel for the SQL server tree and switches it between an info pane and the tree
 * pane. It starts with a loading message and a disabled tree with an empty model. F5 sets a wait
 * cursor, disables the tree and asks the controller to load. The controller answers through
 * setModel, which installs a new SqlUiTreeModel and shows the tree or a "no databases" problem, or
 * through loadFailed. Right-clicking the tree sends the entry to the controller, and
 * showContextMenu builds the popup for it.
 */
package com.jalvelio.ui.sql;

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

public class SqlUiView {
	private final StringResource strRes;
	private final UiPreconditions uiPreconditions;
	private final SqlUiServerController controller;

	private final JPanel rootPanel;
	private final JPanel treeRootPanel;
	private final JTree tree;
	private final JPopupMenu popup;
	private final UiBusyProperty busy;
	private final UiInfoPanel infoPanel;
	private final JPanel warningPane;
	private JComponent activePane;

	public SqlUiView(StringResource strRes, UiStyles styles, UiImages uiImages, UiPreconditions uiPreconditions, SqlUiServerController controller) {
		this.strRes = strRes;
		this.uiPreconditions = uiPreconditions;
		this.controller = controller;

		popup = new JPopupMenu();

		// create tree
		tree = new JTree();
		tree.setModel(new SqlUiTreeModel(null));
		tree.setEnabled(false);
		tree.setRootVisible(true);
		tree.setShowsRootHandles(false);
		tree.setRowHeight(styles.getTreeRowHeight());
		tree.setCellRenderer(new SqlUiTreeEntryRenderer(new SqlUiTreeEntryRendererVisitor(new SqlUiServerRenderer(strRes, uiImages), new SqlUiInstanceRenderer(strRes, uiImages), new SqlUiDatabaseRenderer(strRes, uiImages))));
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Selection follows a release of any mouse button; only the right button asks the
				// controller for a context menu, at the same coordinates relative to the tree.
				final int x = e.getX();
				final int y = e.getY();
				final int row = tree.getClosestRowForLocation(x, y);
				tree.setSelectionRow(row);
				final TreePath path = tree.getPathForRow(row);
				if (SwingUtilities.isRightMouseButton(e)) {
					controller.showContextMenu(x, y, (SqlUiTreeEntry) path.getLastPathComponent());
				}
			}
		});
		// The tree must be registered with the shared ToolTipManager before it shows tooltips from
		// its cell renderer.
		ToolTipManager.sharedInstance().registerComponent(tree);

		// create loading pane
		final UiInfoPanel infoPanel = this.infoPanel = new UiInfoPanel(strRes, uiImages);
		// The info panel is the first active pane, so the loading message shows until setModel
		// swaps it out.
		infoPanel.showLoading();

		// create tree pane
		final JScrollPane treeScrollPane = new JScrollPane(tree);
		treeScrollPane.setBorder(BorderFactory.createEmptyBorder());

		final JLabel warningLabel = new JLabel(strRes.getString("ui.feature.overrides.vss.setting.warning"));
		warningPane = new JPanel(new MigLayout());
		warningPane.setBackground(new Color(255, 217, 102)); // FFD966
		warningPane.setBorder(BorderFactory.createEmptyBorder());
		warningPane.add(warningLabel, "dock center");
		warningPane.setVisible(false);

		treeRootPanel = new JPanel(new BorderLayout());
		treeRootPanel.setBorder(BorderFactory.createEmptyBorder());
		treeRootPanel.add(warningPane, BorderLayout.NORTH);
		treeRootPanel.add(treeScrollPane, BorderLayout.CENTER);

		// create root panel
		activePane = infoPanel.getUI();
		final JPanel rootPanel = this.rootPanel = new JPanel(new BorderLayout());
		rootPanel.setBorder(BorderFactory.createEmptyBorder());
		rootPanel.add(activePane, BorderLayout.CENTER);

		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes F5 work while focus is on any component inside
		// rootPanel, not only on the panel itself.
		rootPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
		rootPanel.getActionMap().put("refresh", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshRequested();
			}
		});

		// The busy property is tied to rootPanel and is also handed to each popup menu layout.
		busy = new UiBusyProperty(uiPreconditions, rootPanel);

		// Registered last, so the controller only ever receives a fully built view.
		controller.setView(this);
	}

	/**
	 * The wait cursor and disabled tree remain until the controller calls setModel, which restores
	 * the default cursor, or loadFailed, which restores only the cursor.
	 */
	private void refreshRequested() {
		rootPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		tree.setEnabled(false);
		controller.loadModel();
	}

	public JComponent getUI() {
		return rootPanel;
	}

	public void setModel(Optional<SqlUiServer> model) {
		// The controller is initialised with the result before the tree changes, for both the
		// present and the empty case.
		controller.init(model);
		if(model.isPresent()) {
			SqlUiServer server = model.get();
			// Each load gets a new model, which attaches its own callback to the new server.
			tree.setModel(new SqlUiTreeModel(server));
			for(SqlUiInstance instance : server.getChildren()) {
				// A two-element path of server and instance expands every instance, so its
				// children show straight away.
				tree.expandPath(new TreePath(new Object[] {server, instance}));
			}
			tree.setEnabled(true);
			switchPane(treeRootPanel);
		} else {
			tree.setModel(new SqlUiTreeModel(null));
			tree.setEnabled(false);
			infoPanel.setProblem(UiText.resource("ui.sql.no.databases.found"));
			switchPane(infoPanel.getUI());
		}
		// Both branches restore the default cursor that refreshRequested set.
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
		// Re-adding the pane already shown is skipped, so repeated loads with the same outcome do
		// not rebuild the layout.
		if(pane == activePane) {
			return;
		}
		rootPanel.remove(activePane);
		activePane = pane;
		rootPanel.add(pane, BorderLayout.CENTER);
		// The component hierarchy changed after display, so layout and painting must be redone by
		// hand.
		rootPanel.revalidate();
		rootPanel.repaint();
	}

	void showContextMenu(int x, int y, SqlUiTreeEntry entry) {
		// The single popup is reused: old items are cleared, then the layout fills it for this
		// entry.
		popup.removeAll();
		SqlUiPopupMenuLayout layout = new SqlUiPopupMenuLayout(strRes, popup, busy, controller);
		layout.apply(entry);
		// Entries for which the layout adds no items open no menu at all.
		if(popup.getComponentCount() > 0) {
			popup.show(tree, x, y);
		}
	}

	public void setBusy(boolean busy) {
		this.busy.set(busy);
	}

	void reload() {
		uiPreconditions.checkUiThread();
		// Only repaints; the row structure is unchanged, so entry state changes show without a
		// model event.
		tree.repaint();
	}

	void showWarning(boolean is64bitVolumeShadowService) {
		uiPreconditions.checkUiThread();
		// Toggles the warning strip above the tree, then refreshes the root panel.
		warningPane.setVisible(is64bitVolumeShadowService);
		rootPanel.updateUI();
	}
}
