package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.images.UiImages;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a panel that has multiple views, similar to a card layout.
 */
class RightPanel extends AbstractConfigurationPanel implements PropertyChangeListener
{
	private static final Logger LOGGER = LoggerFactory.getLogger(RightPanel.class);

	private final UiImages uiImages;
	private final StringResource strRes;
	private final CapitaViewController controller;
	private final CapitaModule capitaModule;

	private SimsConfigurationPanel configurationPanel;
	private ServerConfigurationPanel serverConfigurationPanel;
	private ServerConfigController serverConfigController;
	private DatabaseSelectionPanel databaseSelectionPanel;
	private DatabaseSelectionController databaseSelectionController;

	private JComponent currentView;
	private BusyPanel busyPanel;
	private ViewChangeWorker worker;
	// One worker at a time, in event order: a cancelled worker that has not started never runs, and
	// one already running queues its view change before the next worker starts.
	private final ExecutorService viewChanges = Executors.newSingleThreadExecutor(
			new ThreadFactoryBuilder().setDaemon(true).setNameFormat("capita-view-change-%d").build());

	RightPanel(	final StringResource strRes,
				final UiImages uiImages,
				final CapitaViewController controller,
				final CapitaModule capitaModule,
				final FileChooserFactory fileChooserFactory)
	{
		super(fileChooserFactory);
		this.strRes = strRes;
		this.uiImages = uiImages;
		this.controller = controller;
		this.capitaModule = capitaModule;

		build();
	}

	@Override
	void build()
	{
		controller.addPropertyChangeListener(this);
		configurationPanel = new SimsConfigurationPanel(strRes, controller, fileChooserFactory);
		databaseSelectionController = controller.createDatabaseSelectionController();
		databaseSelectionPanel = new DatabaseSelectionPanel(strRes, databaseSelectionController, fileChooserFactory);
		serverConfigController = controller.createServerConfigController();
		serverConfigurationPanel = new ServerConfigurationPanel(strRes, uiImages, serverConfigController, capitaModule, fileChooserFactory);

		this.setLayout(new MigLayout("insets 0, fill"));
		this.setBackground(Color.WHITE);

		busyPanel = new BusyPanel(uiImages);
		busyPanel.setVisible(false);
		// hidemode 3 makes the busy panel take no space while hidden, so the active view fills the
		// panel.
		this.add(busyPanel, "hidemode 3, push, grow, wrap");
	}

	/**
	 * Cancels any earlier worker before queueing the next, so only the latest view change is
	 * waiting; cancel(true) may interrupt the earlier runnable partway through.
	 */
	private void changeView(final String busyMessage, final Runnable runnable)
	{
		// cancel the running worker
		if (worker != null)
		{
			worker.cancel(true);
		}

		worker = new ViewChangeWorker(runnable, busyMessage);
		viewChanges.execute(worker);
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt)
	{
		String propertyName = evt.getPropertyName();

		// These names match events fired on the controller, such as "showDatabaseSelection",
		// "hideView" and "removeSimsServer" from ServerConfigController. Other names are ignored.
		if ("showBackupConfig".equals(propertyName))
		{
			showConfigurationPanel(evt);
		}
		else if ("showServerConfig".equals(propertyName))
		{
			showServerConfigurationPanel(evt);
		}
		else if ("hideServerConfig".equals(propertyName))
		{
			changeView(null, () -> SwingUtilities.invokeLater(() -> showHideConfigurationPanel(false, serverConfigurationPanel)));
		}
		else if ("showDatabaseSelection".equals(propertyName))
		{
			showDatabaseSelectionPanel(evt);
		}
		else if ("showView".equals(propertyName))
		{
			changeView(null, () -> SwingUtilities.invokeLater(() -> showHideConfigurationPanel(true, (JComponent) evt.getNewValue())));
		}
		else if ("hideView".equals(propertyName))
		{
			changeView(null, () -> SwingUtilities.invokeLater(() -> showHideConfigurationPanel(false, (JComponent) evt.getNewValue())));
		}
		else if ("removeSimsServer".equals(propertyName))
		{
			// The new value is the removed server model. Each panel closes only if it is currently
			// showing that same model.
			closeActiveDatabaseSelection(evt);
			closeActiveServerConfiguration(evt);
		}
		else if ("discard".equals(propertyName))
		{
			// "discard" hides the current view directly, without a worker or busy panel.
			if (currentView != null)
			{
				showHideConfigurationPanel(false, currentView);
			}
		}
	}

	private void showConfigurationPanel(final PropertyChangeEvent evt)
	{
		// Reads the configuration only when this panel is not already current, so repeated show
		// events do not re-read it.
		if (currentView != configurationPanel)
		{
			controller.readSimsDataConfiguration();
		}

		// The new value must be a Boolean. With false, the panel is removed only if it is the
		// current view.
		changeView(null, () -> SwingUtilities.invokeLater(() -> showHideConfigurationPanel((Boolean) evt.getNewValue(), configurationPanel)));
	}

	private void showServerConfigurationPanel(final PropertyChangeEvent evt)
	{
		changeView(	null,
					() -> SwingUtilities.invokeLater(() ->
					{
						// need to update and show the current view
						serverConfigController.setModel((CapitaUserServerModel) evt.getNewValue());
						showHideConfigurationPanel(true, serverConfigurationPanel);
					}));
	}

	private void showDatabaseSelectionPanel(final PropertyChangeEvent evt)
	{
		changeView(	strRes.getString("capita.busy.message.retrieving.databases"),
					() ->
					{
						// the databases are read here, off the event thread; the panel is then
						// recreated for the new model
						databaseSelectionController.setModel((CapitaUserServerModel) evt.getNewValue());
						SwingUtilities.invokeLater(() ->
						{
							databaseSelectionPanel = new DatabaseSelectionPanel(strRes, databaseSelectionController, fileChooserFactory);
							showHideConfigurationPanel(true, databaseSelectionPanel);
						});
					});
	}

	private class ViewChangeWorker extends SwingWorker<Void, Void>
	{
		private final Runnable runnable;
		private final String busyMessage;

		ViewChangeWorker(final Runnable runnable, final String busyMessage)
		{
			this.runnable = runnable;
			this.busyMessage = busyMessage;
		}

		@Override
		protected Void doInBackground()
			throws Exception
		{
			// The current view is hidden while the runnable works. The runnable may install a
			// different view, and that one is shown again afterwards. The components change on the
			// event thread; the runnable queues its own view change there before the last step.
			SwingUtilities.invokeLater(() ->
			{
				if (RightPanel.this.currentView != null)
				{
					RightPanel.this.currentView.setVisible(false);
				}

				busyPanel.setVisible(true);
				// A null message falls back to the default busy text.
				busyPanel.setMessage(busyMessage == null ? strRes.getString("capita.busy.message.default") : busyMessage);
			});

			try
			{
				runnable.run();
			}
			catch (RuntimeException e)
			{
				// the busy panel is still taken down below, and the current view shown again
				LOGGER.error("Capita view change failed", e);
			}

			SwingUtilities.invokeLater(() ->
			{
				busyPanel.setVisible(false);

				if (RightPanel.this.currentView != null)
				{
					RightPanel.this.currentView.setVisible(true);
				}
			});
			return null;
		}

	}

	private void closeActiveDatabaseSelection(final PropertyChangeEvent evt)
	{
		CapitaUserServerModel currentModel = databaseSelectionController.getModel();
		CapitaUserServerModel removedModel = (CapitaUserServerModel) evt.getNewValue();

		// A null current model means the panel shows no server, so nothing is closed.
		if (currentModel != null && currentModel.equals(removedModel))
		{
			databaseSelectionController.setModel(null);
			showHideConfigurationPanel(false, databaseSelectionPanel);
		}
	}

	private void closeActiveServerConfiguration(final PropertyChangeEvent evt)
	{
		CapitaUserServerModel currentModel = serverConfigController.getModel();
		CapitaUserServerModel removedModel = (CapitaUserServerModel) evt.getNewValue();

		if (currentModel != null && currentModel.equals(removedModel))
		{
			serverConfigController.setModel(null);
			showHideConfigurationPanel(false, serverConfigurationPanel);
		}
	}

	/**
	 * Only one view is attached at a time. Show replaces the current view and ignores a repeat of
	 * the same one. Hide removes the view only if it is current; otherwise only layout is
	 * refreshed.
	 */
	private void showHideConfigurationPanel(final boolean show, final JComponent newView)
	{
		if (show)
		{
			if (currentView == newView)
			{
				return; // already visible
			}

			if (currentView != null)
			{
				this.remove(currentView);
			}
			currentView = newView;
			this.add(newView, "push, hidemode 3, grow, wrap");
		}
		else if (currentView == newView) // only remove the panel if it is the one we want to hide
		{
			this.remove(currentView);
			currentView = null;
		}

		revalidate();
		repaint();
	}

}
