/*
 * Builds and runs a Swing file browser: a tree on the left and a card-switched detail area on the
 * right. A loading info panel fills the root until setModel swaps in the split pane. A tree
 * selection goes through FilesUiTreeSelectionListener to the controller, and the FilesUiDetail it
 * returns is fed back into setDetail, which shows a detail card, fills the table or detail views
 * and sets the heading. setControls then switches between the add and edit button cards and
 * enables their buttons. Tree mouse, expansion and F5 events are forwarded to the controller, and
 * the controller is given this view as the constructor's final step.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.RightLineBorder;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.UiInfoPanel;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.filters.EditFiltersRequestEvent;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.TreeUiRule;
import com.jalvelio.ui.model.UiStyles;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class FilesUiPanel implements FilesUiView {
	private final StringResource strRes;
	private final UiStyles styles;
	private final UiImages uiImages;
	private final UiPreconditions uiPreconditions;
	private final FilesUiController controller;

	/**
	 * Extra detail cards, each registered under its key's view name. setDetail scans all of them
	 * to pick the heading title and push the entry model. When the array is empty, the control and
	 * heading panels stay hidden.
	 */
	private final FilesUiDetailView[] detailViews;
	private final JPanel rootPanel;
	private final JTree tree;
	private final FilesUiTable table;
	private final UiBusyProperty busy;
	private final JPopupMenu popup;
	private final JButton removeNetworkButton;
	private final JButton editNetworkButton;
	private final JButton addNetworkButton;
	private final JPanel cardControlPanel;
	private final JLabel detailHeadingLabel;

	private final CardLayout detailLayout;
	private final JPanel detailPanel;
	private final JSplitPane contentPanel;
	/**
	 * The component currently in the root's center. It starts as the loading info panel, and
	 * switchPane replaces it with contentPanel once setModel runs.
	 */
	private JComponent activePane;

	public FilesUiPanel(StringResource strRes, UiStyles styles, UiImages uiImages, UiPreconditions uiPreconditions, FilesUiController controller, FilesUiDetailView... detailViews) {
		this.strRes = strRes;
		this.styles = styles;
		this.uiImages = uiImages;
		this.uiPreconditions = uiPreconditions;
		this.controller = controller;
		this.detailViews = detailViews;

		popup = new JPopupMenu();

		UiInfoPanel infoPanel = new UiInfoPanel(strRes, uiImages);
		// Stays visible until setModel calls switchPane, so the tree and detail area are not shown
		// before a container is loaded.
		infoPanel.showLoading();

		table = new FilesUiTable(strRes, styles, uiImages, controller);
		table.setEmptyDataModel();

		JScrollPane tableScroll = new JScrollPane(table,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		tableScroll.setBorder(BorderFactory.createEmptyBorder());
		tableScroll.getViewport().setBackground(Color.WHITE);

		tree = createTree();
		JScrollPane treeScroll = new JScrollPane(tree);
		treeScroll.setBorder( new RightLineBorder(Color.lightGray));

		JPanel emptyPanel = new JPanel();
		emptyPanel.setBackground(Color.WHITE);

		detailLayout = new CardLayout();

		detailPanel = new JPanel(detailLayout);
		detailPanel.add(emptyPanel, FilesUiDetail.EMPTY.getViewName());
		detailPanel.add(tableScroll, FilesUiDetail.FILE_COMPACT_TABLE.getViewName());
		for(FilesUiDetailView detailView : detailViews){
			// Cards are keyed by getViewName(), which is the same string switchDetailView passes
			// to detailLayout.show, so a detail's key and name must agree.
			detailPanel.add(detailView.getUI(), detailView.getKey().getViewName());
		}

		// Passing this::setDetail as the selector means the detail the controller picks on
		// selection is applied through the same path as navigateTo.
		tree.addTreeSelectionListener(new FilesUiTreeSelectionListener(this, controller, this::setDetail));

		// These card names must match the literals "addPanel" and "editPanel" that setControls
		// passes to CardLayout.show.
		String ADDPANEL = "addPanel";
		String EDITPANEL = "editPanel";


		JPanel addControlPanel = new JPanel(new MigLayout("ins 5, fillx, aligny"));
		addControlPanel.setBackground(Color.LIGHT_GRAY);

		addNetworkButton = new JButton(strRes.getString("ui.add.network.volume.action.add"));
		// With no selection, the tree root is used. The chosen entry is used only when it is a
		// FilesUiNetwork.
		addNetworkButton.addActionListener(e -> {
			FilesUiTreeEntry active = getActiveTreeEntry();
			Object target = (active != null) ? active : tree.getModel().getRoot();
			if (target instanceof FilesUiNetwork) {
				controller.addNetworkVolume((FilesUiNetwork) target);
			}
		});
		addNetworkButton.setBackground(Color.LIGHT_GRAY);

		addControlPanel.add(addNetworkButton, "al right");

		JPanel editControlPanel = new JPanel(new MigLayout("ins 5, fillx, aligny"));
		editControlPanel.setBackground(Color.LIGHT_GRAY);

		removeNetworkButton = new JButton(strRes.getString("ui.forget"));
		removeNetworkButton.setEnabled(false);
		// The cast to FilesUiNode depends on setControls having enabled this button, which it does
		// only for a NETWORK-type node under a table detail. Otherwise it starts disabled.
		removeNetworkButton.addActionListener(e -> controller.forget(Collections.singletonList((FilesUiNode) getActiveTreeEntry())));
		removeNetworkButton.setBackground(Color.LIGHT_GRAY);

		editNetworkButton = new JButton(strRes.getString("ui.edit"));
		// Unlike the forget button, this one starts enabled. Its enabled state is set in
		// setControls only after a node has been selected.
		editNetworkButton.addActionListener(e -> controller.editNetworkVolume((FilesUiNode) getActiveTreeEntry()));
		editNetworkButton.setBackground(Color.LIGHT_GRAY);

	
		editControlPanel.add(removeNetworkButton, "split 2, skip, al right");
		editControlPanel.add(editNetworkButton, "gapleft 9, al right");
		
		cardControlPanel = new JPanel(new CardLayout());
		cardControlPanel.add(addControlPanel, ADDPANEL);
		cardControlPanel.add(editControlPanel, EDITPANEL);
		
		// Hidden when no detail views were given. The "hidemode 3" constraint below makes the
		// hidden panel take no space in the left column.
		cardControlPanel.setVisible(detailViews.length > 0 ? true : false);

		JPanel leftContentPanel = new JPanel(new MigLayout("ins 0"));
		leftContentPanel.add(cardControlPanel, "dock north, hidemode 3");
		leftContentPanel.add(treeScroll, new CC().width("100%").height("100%"));
		
		JPanel detailHeadingPanel = new JPanel(new MigLayout("ins 5,fillx, aligny"));
		detailHeadingPanel.setBackground(Color.LIGHT_GRAY);
		detailHeadingPanel.setVisible(true);
		
		detailHeadingLabel = new JLabel("");
		detailHeadingLabel.setFont(styles.getFilesHeadingFont());
		// MigLayout's default hidemode keeps an invisible component's size, so this unseen button
		// makes the heading row as tall as the button row on the left.
		JButton placeholderButton = new JButton(" ");
		placeholderButton.setVisible(false);

		
		detailHeadingPanel.add(detailHeadingLabel, "gapleft 10");
		detailHeadingPanel.add(placeholderButton, "");
		detailHeadingPanel.setVisible(detailViews.length > 0 ? true : false);
	
		JPanel rightContentPanel = new JPanel(new MigLayout("ins 0"));
		rightContentPanel.add(detailHeadingPanel, "span, wrap,grow, hidemode 3");
		rightContentPanel.add(detailPanel, new CC().width("100%").height("100%"));

		
		contentPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftContentPanel, rightContentPanel);
		contentPanel.setBorder(BorderFactory.createEmptyBorder());
		// The left side gets 30% of any extra width on resize, and the divider starts 240 pixels
		// from the left.
		contentPanel.setResizeWeight(0.3);
		contentPanel.setDividerLocation(240);
	
		activePane = infoPanel.getUI();

		rootPanel = new JPanel(new BorderLayout());
		// F5 fires while focus is anywhere inside rootPanel, not only on the tree.
		rootPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
		rootPanel.getActionMap().put("refresh",new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshRequested();
			}
		});
		rootPanel.add(activePane, BorderLayout.CENTER);

		// This busy flag is shared with every popup layout built in the context-menu methods.
		busy = new UiBusyProperty(uiPreconditions, rootPanel);
		
		// Runs last so every field is set before the controller can call back into this view.
		controller.setView(this);
	}
	
	/**
	 * Chooses the control card and button states from the entry kind and the detail. A computer
	 * changes nothing, so the previous card and button states stay. A network shows the add card,
	 * with add enabled only for the two table details. A node shows the edit card and enables
	 * forget and edit only for a NETWORK node under a table detail. For example, a NETWORK node
	 * with FILE_FULL_TABLE enables both, while the same node with EMPTY disables both.
	 */
	@Override
	public void setControls(FilesUiTreeEntry entry, FilesUiDetail detail) {
		entry.accept(new FilesUiTreeEntryVisitor() {
			@Override
			public void visit(FilesUiComputer computer) {}

			@Override
			public void visit(FilesUiNetwork container) {
				CardLayout cardLayout = (CardLayout)cardControlPanel.getLayout();
				cardLayout.show(cardControlPanel, "addPanel");
				addNetworkButton.setEnabled(detail.equals(FilesUiDetail.FILE_FULL_TABLE) || detail.equals(FilesUiDetail.FILE_COMPACT_TABLE));
			}

			@Override
			public void visit(FilesUiNode node) {
				CardLayout cardLayout = (CardLayout)cardControlPanel.getLayout();
				cardLayout.show(cardControlPanel, "editPanel");
				if (detail.equals(FilesUiDetail.FILE_FULL_TABLE) || detail.equals(FilesUiDetail.FILE_COMPACT_TABLE)) {
					if(node.getType() == FilesUiNode.Type.NETWORK) {
						removeNetworkButton.setEnabled(true);
						editNetworkButton.setEnabled(true);
					} 
					else {
						removeNetworkButton.setEnabled(false);
						editNetworkButton.setEnabled(false);
					}
				} 
				else 
				{
					removeNetworkButton.setEnabled(false);
					editNetworkButton.setEnabled(false);
				}
			}
		});
	}

	
	/**
	 * The title defaults to a single-space literal, so the heading keeps its height when no detail
	 * view matches. Every view whose key equals the detail gets the entry as its model, and the
	 * last match supplies the title.
	 */
	@Override
	public void setDetail(FilesUiTreeEntry entry, FilesUiDetail detail) {

		UiText titleText = UiText.literal(" ");

		for(FilesUiDetailView view : detailViews) {
			if(view.getKey().equals(detail)) {
				titleText = view.getTitle();
				view.setModel(entry);
			}
		}
		
		// The two table cases load the table's full or compact model before the card is shown.
		// Every other detail only switches the card and heading.
		switch (detail) {
		    case FILE_FULL_TABLE:
				showInFullTable(entry);
				switchDetailView(titleText, detail, entry);
			    break;
		    case FILE_COMPACT_TABLE:
				showInCompactTable(entry);
				switchDetailView(titleText, detail, entry);
				break;
		    default:
				switchDetailView(titleText, detail, entry);
				break;
		}
	}

	
	private void switchDetailView(final UiText title, final FilesUiDetail detail, final FilesUiTreeEntry entry) 
	{
		    // CardLayout.show ignores a name with no registered card, so an unregistered detail
		    // leaves the current card visible.
		    detailLayout.show(detailPanel, detail.getViewName());
		    
		    // Only this view name gets the entry's path, joined with "/", appended to the title in
		    // the heading.
		    if(detail.getViewName().equals("edit_network_volume")) {
		    	detailHeadingLabel.setText(title.toText(strRes) + entry.getPath().getFullPath("/"));
		    }
		    else {
		    	detailHeadingLabel.setText(title.toText(strRes));
		    }
	}

	@Override
	public void reload() {
		uiPreconditions.checkUiThread();
		tree.repaint();
		table.repaint();
	}

	@Override
	public EditFiltersRequestEvent createEditFiltersRequestEvent() {
		uiPreconditions.checkUiThread();
		return new EditFiltersRequestEvent(rootPanel);
	}
	
	private JTree createTree() {
		// Starts with a model over a null container. setModel installs the real one.
		JTree tree = new JTree(new FilesUiTreeModel(null));
		tree.setScrollsOnExpand(false);
		tree.setRootVisible(true);
		tree.setShowsRootHandles(false);
		tree.setRowHeight(styles.getTreeRowHeight());
		tree.setToolTipText(strRes.getString("ui.files.tree.tooltip"));
		tree.setCellRenderer(new FilesUiTreeEntryRenderer(new FilesUiTreeEntryRendererVisitor(new FilesUiComputerTreeCellRenderer(strRes, uiImages), new FilesUiNetworkTreeCellRenderer(strRes, uiImages), new FilesUiNodeTreeCellRenderer(strRes, uiImages))));
		// Removes the tree's existing mouse listeners and adds them back after the two custom
		// adapters. The custom adapters then see each event first, so a press selects the closest
		// row before the default handlers run.
		MouseListener[] listeners = tree.getMouseListeners();
		for (MouseListener listener : listeners) {
			tree.removeMouseListener(listener);
		}
		tree.addMouseListener(new SelectClosestRowMouseAdapter(tree));
		tree.addMouseListener(new ShowPopupMenuMouseAdapter(tree));
		for (MouseListener listener : listeners) {
			tree.addMouseListener(listener);
		}
		tree.addTreeWillExpandListener(new FilesTreeWillExpansionListener());
		tree.addTreeExpansionListener(new FilesTreeExpansionListener());
		// Tooltip checks run in a fixed order: excluded by profile, then included by profile, then
		// excluded by the global user rule, then the generic tooltip. A rule flagged both excluded
		// and included by profile therefore shows the excluded text.
		tree.addMouseMotionListener(new ToolTipMouseMotionAdapter(tree, node -> {
			TreeUiRule rule = node.getRule();
			if (rule.isExcludedByProfile()) {
				return UiText.resource("ui.files.node.profile.excluded");
			}
			if (rule.isIncludedByProfile()) {
				return UiText.resource("ui.files.node.profile.included");
			}
			if (rule.isExcludedByUserGlobal()) {
				return UiText.resource("ui.files.node.user.global.excluded");
			}
			return UiText.resource("ui.files.tree.tooltip");
		}));
		return tree;
	}

	@Override
	public void showTreeContextMenu(int x, int y, FilesUiTreeEntry entry) {
		// The single popup is shared by the tree and the table, so it is cleared before the
		// entry's visitor refills it. It is shown only if at least one item was added.
		popup.removeAll();
		entry.accept(new FilesEntryPopupMenuLayout(strRes, uiImages, popup, busy, controller));
		if (popup.getComponentCount() > 0) {
			popup.show(tree, x, y);
		}
	}

	@Override
	public void showTableContextMenu(int x, int y, List<FilesUiTableEntry> entries) {
		uiPreconditions.checkUiThread();
		popup.removeAll();
		// The table layout also gets an entry-style layout, so it can reuse the per-entry menu
		// items when generating from the selected rows.
		TablePopupMenuLayout layout = new TablePopupMenuLayout(strRes, busy, controller, popup, new FilesEntryPopupMenuLayout(strRes, uiImages, popup, busy, controller));
		layout.generate(entries);
		if (popup.getComponentCount() > 0) {
			popup.show(table, x, y);
		}
	}

	@Override
	public boolean confirmAction(UiText messageKey, Optional<String> path) 
	{
		// An absent path becomes an empty string, so the message reads as the message text, a
		// space and "?".
		String nodePath = path.isPresent() ? path.get() : "";
		int answer = JOptionPane.showOptionDialog(rootPanel,
				messageKey.toText(strRes) + " " + nodePath + "?",
				strRes.getString("ui.add.network.volume.remove.confirmation"),
		        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
		        null, new Object[] {strRes.getString("ui.forget"), strRes.getString("ui.cancel")}, strRes.getString("ui.cancel"));
		// Index 0 is the forget option. Cancel, the default button, returns 1, and closing the
		// dialog returns CLOSED_OPTION (-1), so both of those give false.
		return (answer == 0);
	}

	private void refreshRequested() {
		TreePath[] paths = tree.getSelectionPaths();
		// getSelectionPaths returns null when nothing is selected, so F5 does nothing then.
		// Otherwise each selected entry is refreshed separately.
		if (paths == null) {
			return;
		}
		for (TreePath path : paths) {
			FilesUiTreeEntry entry = (FilesUiTreeEntry) path.getLastPathComponent();
			controller.refresh(entry);
		}
	}

	public JComponent getUI() {
		return rootPanel;
	}

	/**
	 * Clears the table before installing the new tree model, so no stale rows from the previous
	 * container show. A second call leaves the pane as is, because switchPane ignores the pane
	 * already shown.
	 */
	public void setModel(FilesUiContainer container) {
		table.setEmptyDataModel();
		tree.setModel(new FilesUiTreeModel(container));
		controller.init(container);
		tree.setEnabled(true);
		switchPane(contentPanel);
		rootPanel.setCursor(Cursor.getDefaultCursor());
	}
	
	private void switchPane(JComponent pane) {
		// The identity check avoids removing and re-adding the same component, and the revalidate
		// and repaint that would follow.
		if (pane == activePane) {
			return;
		}
		rootPanel.remove(activePane);
		activePane = pane;
		rootPanel.add(pane, BorderLayout.CENTER);
		rootPanel.revalidate();
		rootPanel.repaint();
	}

	@Override
	public void navigateTo(FilesUiTreeEntry entry) {
		uiPreconditions.checkUiThread();
		TreePath path = ((FilesUiTreeModel)tree.getModel()).getEntryPath(entry);
		// Selecting a path that is already selected fires no selection event. The explicit
		// setDetail and setControls calls therefore make the detail and buttons follow
		// entry.getDetail() in every case.
		tree.setSelectionPath(path);
		setDetail(entry, entry.getDetail()); 
		setControls(entry, entry.getDetail()); 
	}
	
	@Override
	public FilesUiTreeEntry getActiveTreeEntry() 
	{
		uiPreconditions.checkUiThread();
		// Returns the lead of the selection, or null when nothing is selected.
		return (FilesUiTreeEntry)tree.getLastSelectedPathComponent();
	}
	
	private void showInCompactTable(FilesUiTreeEntry entry) 
	{
		uiPreconditions.checkUiThread();
		table.setCompactDataModel(entry);
	}
	
	private void showInFullTable(FilesUiTreeEntry entry) 
	{
		uiPreconditions.checkUiThread();
		table.setFullDataModel(entry);
	}

	@Override
	public void setBusy(boolean busy) {
		uiPreconditions.checkUiThread();
		this.busy.set(busy);
	}

	@Override
	public boolean isEntryExpanded(FilesUiTreeEntry entry) {
		uiPreconditions.checkUiThread();
		TreePath path = ((FilesUiTreeModel)tree.getModel()).getEntryPath(entry);
		return tree.isExpanded(path);
	}

	private interface FilesUiTreeEntryDetailSelector {
		void select(FilesUiTreeEntry entry, FilesUiDetail nodes);
	}

	private static class FilesUiTreeSelectionListener implements TreeSelectionListener {
		private final FilesUiPanel view;
		private final FilesUiController controller;
		private final FilesUiTreeEntryDetailSelector selector;

		FilesUiTreeSelectionListener(FilesUiPanel view,
									 FilesUiController controller,
									 FilesUiTreeEntryDetailSelector selector) {
			this.controller = controller;
			this.selector = selector;
			this.view = view;
		}

		@Override
		public void valueChanged(TreeSelectionEvent e) {
			// The new lead path is null when the selection is cleared, so clearing changes neither
			// the detail nor the controls.
			TreePath newPath = e.getNewLeadSelectionPath();
			if (newPath == null) {
				return;
			}
			FilesUiTreeEntry entry = (FilesUiTreeEntry) newPath.getLastPathComponent();
			entry.accept(new FilesUiTreeEntryVisitor() {
				@Override
				public void visit(FilesUiComputer computer) {
					// Computers get no setControls call, so the control card keeps whatever state
					// the previous selection left.
					selector.select(computer, controller.select(computer));
				}

				@Override
				public void visit(FilesUiNetwork container) {
					selector.select(container, controller.select(container));
					// setControls receives entry.getDetail() rather than the value returned by
					// controller.select.
					view.setControls(container, entry.getDetail());
				}

				@Override
				public void visit(FilesUiNode node) {
					selector.select(node, controller.select(node));
					view.setControls(node, entry.getDetail());
				}
			});
		}
	}

	private static class SelectClosestRowMouseAdapter extends MouseAdapter {
		private final JTree tree;

		SelectClosestRowMouseAdapter(JTree tree) {
			this.tree = tree;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			int x = e.getX();
			int y = e.getY();
			// Snaps any press to the nearest row, so clicking below the last row selects the last
			// row. Any mouse button triggers it.
			int row = tree.getClosestRowForLocation(x, y);
			tree.setSelectionRow(row);
		}
	}

	private class ShowPopupMenuMouseAdapter extends MouseAdapter {
		private final JTree tree;

		ShowPopupMenuMouseAdapter(JTree tree) {
			this.tree = tree;
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// Acts only on right-button release. The row is selected again, so the menu applies to
			// the row under the pointer.
			if (!SwingUtilities.isRightMouseButton(e)) {
				return;
			}
			int x = e.getX();
			int y = e.getY();
			int row = tree.getClosestRowForLocation(x, y);
			tree.setSelectionRow(row);
			TreePath path = tree.getPathForRow(row);
			// The coordinates are relative to the tree, which is also the component
			// showTreeContextMenu uses as the popup's invoker.
			controller.showTreeContextMenu(x, y, (FilesUiTreeEntry) path.getLastPathComponent());
		}
	}

	private class FilesTreeExpansionListener implements TreeExpansionListener {
		@Override
		public void treeExpanded(TreeExpansionEvent event) {
			FilesUiTreeEntry component = (FilesUiTreeEntry) event.getPath().getLastPathComponent();
			// Dispatches through the visitor so the controller receives the typed overload for
			// each entry kind. treeCollapsed below works the same way.
			component.accept(new FilesUiTreeEntryVisitor() {
				@Override
				public void visit(FilesUiComputer computer) {
					controller.expand(computer);
				}

				@Override
				public void visit(FilesUiNetwork container) {
					controller.expand(container);
				}

				@Override
				public void visit(FilesUiNode node) {
					controller.expand(node);
				}
			});
		}

		@Override
		public void treeCollapsed(TreeExpansionEvent event) {
			FilesUiTreeEntry component = (FilesUiTreeEntry) event.getPath().getLastPathComponent();
			component.accept(new FilesUiTreeEntryVisitor() {
				@Override
				public void visit(FilesUiComputer computer) {
					controller.collapse(computer);
				}

				@Override
				public void visit(FilesUiNetwork container) {
					controller.collapse(container);
				}

				@Override
				public void visit(FilesUiNode node) {
					controller.collapse(node);
				}
			});
		}
	}

	private static class FilesTreeWillExpansionListener implements TreeWillExpandListener {
		@Override
		public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
			// The anonymous visitor cannot assign a local variable, so an AtomicBoolean carries
			// the veto out of it.
			AtomicBoolean veto = new AtomicBoolean();
			FilesUiTreeEntry component = (FilesUiTreeEntry) event.getPath().getLastPathComponent();
			component.accept(new FilesUiTreeEntryVisitor() {
				@Override
				public void visit(FilesUiComputer computer) {
					// Ignore.
				}

				@Override
				public void visit(FilesUiNetwork container) {
					// Ignore.
				}

				@Override
				public void visit(FilesUiNode node) {
					// Only nodes can be vetoed, and only while they are not LOADED, so computers
					// and networks always expand. A veto cancels the expansion, and treeExpanded
					// is not called.
					if (node.getLoadState() != LoadState.LOADED) {
						veto.set(true);
					}
				}
			});
			if (veto.get()) {
				throw new ExpandVetoException(event);
			}
		}

		@Override
		public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
			/* Ignore. */
		}
	}

	private interface TooltipTextMethod {
		UiText getToolTipText(FilesUiBaseTreeEntry node);
	}

	private class ToolTipMouseMotionAdapter extends MouseMotionAdapter {
		private final JTree tree;
		private final TooltipTextMethod tooltipTextMethod;

		ToolTipMouseMotionAdapter(JTree tree, TooltipTextMethod tooltipTextMethod) {
			this.tree = tree;
			this.tooltipTextMethod = tooltipTextMethod;
		}

		private void setToolTip(FilesUiBaseTreeEntry container) {
			// Sets the text only when it differs from the current tooltip, so mouse moves within
			// the same row do not reset it.
			String text = tooltipTextMethod.getToolTipText(container).toText(strRes);
			if (!text.equals(tree.getToolTipText())) {
				tree.setToolTipText(text);
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			int x = e.getX();
			int y = e.getY();
			// Uses the closest row, so any point in the tree, even below the last row, resolves to
			// an entry's tooltip.
			int row = tree.getClosestRowForLocation(x, y);
			TreePath path = tree.getPathForRow(row);
			FilesUiTreeEntry entry = (FilesUiTreeEntry) path.getLastPathComponent();
			entry.accept(new FilesUiTreeEntryVisitor() {
				@Override
				public void visit(FilesUiComputer computer) {
					setToolTip(computer);
				}

				@Override
				public void visit(FilesUiNetwork container) {
					setToolTip(container);
				}

				@Override
				public void visit(FilesUiNode node) {
					setToolTip(node);
				}
			});
		}
	}
}
