/*
 * Backs the server configuration form. It holds the form's server id, name, dump path, username,
 * password and database names, and reports each change to its own listeners through
 * PropertyChangeSupport. Events for the whole panel, such as "showServerConfig",
 * "showDatabaseSelection", "hideView" and "removeSimsServer", go out through the view controller,
 * and RightPanel handles those names. setModel fills the fields from a stored server model, or
 * from the first discovered server when given null. Saving runs in order: validateSettings, then
 * an asynchronous connection test, then, only on HTTP 200, the save request and
 * saveServerFinished.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.capita.CapitaBaseServerModel;
import com.jalvelio.dto.capita.CapitaState;
import com.jalvelio.dto.capita.CapitaUserDatabaseModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.jalvelio.dto.capita.CapitaVerifyServerModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.validation.ValidationException;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

class ServerConfigController
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ServerConfigController.class);
	/** Property fired when started editing */
	static final String PROPERTY_IS_EDITING = "isEditing";
	static final String PROPERTY_SERVER_NAME = "serverName";
	static final String PROPERTY_DUMP_PATH = "dumpPath";
	static final String PROPERTY_USERNAME = "username";
	static final String PROPERTY_PASSWORD = "password";
	static final String PROPERTY_DATABASELIST = "databaseList";
	/**
	 * Fired by readModel when the stored authentication model reports a decryption error.
	 */
	static final String PROPERTY_ENCRYPTION_ERR = "encryptionError";
	/**
	 * Fired before connection test, set{@code true} means {@code start} and
	 * set{@code false} means {@code stop}
	 */
	static final String PROPERTY_TESTING_SERVER = "testingServer";
	/** Fired when connection test is unsuccessfull */
	static final String PROPERTY_SERVER_CONNECTION_ERR = "serverConnectionError";
	/** Fired when save, but server already exist */
	static final String PROPERTY_SERVER_CONFLICT_ERR = "serverNameConflict";
	/** Fired when save and server configuration is invalid */
	static final String PROPERTY_SERVER_SAVE_PATH_ERR = "serverPathSaveError";

	/**
	 * readModel writes this value into the password field instead of a stored secret. While the
	 * field still equals it, saveServer and testServerConnection build credentials from the
	 * username alone.
	 */
	private static final String DEFAULT_PASSWORD = new String(	new byte[]
	{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 }, StandardCharsets.UTF_8);

	private final CapitaViewController viewController;
	private final AsyncRequestService requestService;
	private final StringResource strRes;
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	/**
	 * The stored server being edited, or null for a new one. saveServer passes it as the old model
	 * and copies its databases.
	 */
	private CapitaUserServerModel model;
	/**
	 * Kept across edits so a saved server keeps its id. A new form gets a random UUID, or a
	 * discovered server's id.
	 */
	private UUID serverId;
	private String serverName;
	private String dumpPath;
	private String username;
	private String password;
	private List<String> databases;

	ServerConfigController(	final StringResource strRes,
							final AsyncRequestService requestService,
							final CapitaViewController viewController)
	{
		this.strRes = strRes;
		this.requestService = requestService;
		this.viewController = viewController;
	}

	private void validateSettings()
		throws ValidationException
	{
		// Every missing field is collected before throwing, so all problems show at once. For
		// example, an empty name and an empty password give two lines in one message.
		StringBuilder validationMsgs = new StringBuilder();
		// Check server name
		if (Strings.isNullOrEmpty(serverName))
		{
			addMessage(validationMsgs, strRes.getString("capita.validation.server.servername"));
		}
		// Check username
		if (Strings.isNullOrEmpty(username))
		{
			addMessage(validationMsgs, strRes.getString("capita.validation.server.username"));
		}
		// Check password
		if (Strings.isNullOrEmpty(password))
		{
			addMessage(validationMsgs, strRes.getString("capita.validation.server.password"));
		}
		// Check dump path
		if (Strings.isNullOrEmpty(dumpPath))
		{
			addMessage(validationMsgs, strRes.getString("capita.validation.server.dumppath"));
		}

		// Throw exception
		if (validationMsgs.length() > 0)
		{
			throw new ValidationException(validationMsgs.toString());
		}
	}

	/**
	 * Adds a line separator only before the second and later messages, so the text never starts
	 * with a blank line.
	 */
	private void addMessage(	final StringBuilder sb,
								final String message)
	{
		if (sb.length() > 0)
		{
			sb.append(System.lineSeparator());
		}
		sb.append(message);
	}

	void saveServerConfiguration(final JComponent view)
		throws ValidationException
	{
		// Validation throws synchronously, before any request. Otherwise the method returns before
		// the connection test finishes.
		validateSettings();

		// verify the connection before saving
		AsyncRequestService newService = new AsyncRequestService();
		// The status callback maps 200 to saving, 417 to the dump path error, 409 to the name
		// conflict and any other status to a connection error.
		newService.doRequestForObject(this::testServerConnection,
										status ->
										{
											if (status == HttpStatus.OK)
											{
												saveServer(view);
											}
											else if (status == HttpStatus.EXPECTATION_FAILED)
											{
												firePropertyChange(PROPERTY_SERVER_SAVE_PATH_ERR, false, true);
											}
											else if (status == HttpStatus.CONFLICT)
											{
												firePropertyChange(PROPERTY_SERVER_CONFLICT_ERR, false, true);
											}
											else
											{
												firePropertyChange(PROPERTY_SERVER_CONNECTION_ERR, false, true);
											}
										},
										failed ->
										{
											// Fires the end of testing as well, so listeners that
											// saw the start event also see it stop.
											firePropertyChange(PROPERTY_SERVER_CONNECTION_ERR, false, true);
											firePropertyChange(PROPERTY_TESTING_SERVER, true, false);
										});
	}

	private void saveServer(final JComponent view)
	{
		CapitaUserServerModel.Builder builder = CapitaUserServerModel.builder();
		// Sends only the username when the password field was left at the value readModel put
		// there.
		CredentialsModel credentials = password.equals(DEFAULT_PASSWORD) ? new CredentialsModel(username) : new CredentialsModel(username, password);

		builder.credentials(credentials).dumpPath(dumpPath).server(serverName);
		// Databases come from the old model. A new server has none, so saveServerFinished opens
		// the database selection.
		if (model != null)
		{
			builder.databases(model.getDatabases());
		}
		builder.id(serverId);
		CapitaUserServerModel newModel = builder.build();

		// The save result is a boolean. A thrown error is logged and handled as a failed save.
		requestService.doRequestForObject(	() -> viewController.saveServerConfiguration(model, newModel),
											s -> saveServerFinished(view, newModel, s),
											t ->
											{
												LOGGER.error("Could not save server configuration", t);
												saveServerFinished(view, newModel, false);
											});
	}

	private void saveServerFinished(final JComponent view,
									final CapitaUserServerModel newModel,
									final boolean success)
	{
		// This check runs whether or not the save succeeded.
		if (newModel.getDatabases().isEmpty()) // no known databases, show the selection dialog
		{
			viewController.firePropertyChange("showDatabaseSelection", null, newModel);
		}
		if (success)
		{
			// reload the data so the save state is correctly matched; only if save was successful
			viewController.reloadData(c ->
				{
					viewController.readServerConfiguration();
					viewController.firePropertyChange("hideView", null, view);
				});
		}
	}

	void deleteServer()
	{
		// On success, fires "removeSimsServer" with the removed model. RightPanel closes any panel
		// whose controller still holds an equal model.
		requestService.doCommand(	() -> viewController.removeServer(model),
									success -> viewController.firePropertyChange("removeSimsServer", null, model));
	}

	private HttpStatus testServerConnection()
	{
		CapitaVerifyServerModel.Builder builder = CapitaVerifyServerModel.builder();
		// The start and stop events fire on the request thread, around the blocking test call.
		firePropertyChange(PROPERTY_TESTING_SERVER, false, true);

		builder.credentials(password.equals(DEFAULT_PASSWORD) ? new CredentialsModel(username) : new CredentialsModel(username, password))
				.id(serverId)
				.server(serverName)
				.module(viewController.getCapitaModule())
				.dumpPath(dumpPath);
		HttpStatus status = viewController.testServerConnection(builder.build());
		firePropertyChange(PROPERTY_TESTING_SERVER, true, false);

		return status;
	}

	void cancelServerConfiguration(final JComponent view)
	{
		// Hides the view first, then clears the fields so listeners see empty values.
		viewController.firePropertyChange("hideView", null, view);
		resetFields();
	}

	/**
	 * @return model
	 */
	public CapitaUserServerModel getModel()
	{
		return model;
	}

	/**
	 * @param model
	 *            model
	 */
	public void setModel(final CapitaUserServerModel model)
	{
		this.model = model;
		updateFieldsFromModel();
	}

	private void updateFieldsFromModel()
	{
		// Clears the old values and the connection error before loading, so nothing from the
		// previous server remains.
		resetFields();
		if (model != null) // try to read storage server settings for selected user
		{
			readModel();
		}
		// otherwise prefill from a discovered server
		else
		{
			setupDiscoveredServer();
		}

	}

	private void readModel()
	{
		// isEditing goes to true for a stored model; setupDiscoveredServer sends it back to false
		// for a new one.
		firePropertyChange(PROPERTY_IS_EDITING, false, true);
		setServerId(model.getId());
		model.getServer().ifPresent(server -> setServerName(server, true));
		model.getDumpPath().ifPresent(path -> setDumpPath(path, true));
		// Only the database names are kept, copied into a new list.
		setDatabases(Lists.newArrayList(model.getDatabases().stream().map(CapitaUserDatabaseModel::getName).collect(Collectors.toList())));

		AuthenticationModel authenticationModel = model.getAuthenticationModel();

		// If we got encryption error - trigger error property
		if (authenticationModel.isDecryptionError())
		{
			firePropertyChange(PROPERTY_ENCRYPTION_ERR, false, true);
		}

		authenticationModel.getCredentials().ifPresent(creds ->
			{
				setUsername(creds.getUsername(), true);
				// The form receives DEFAULT_PASSWORD, never the stored password.
				setPassword(DEFAULT_PASSWORD, true);
			});
	}

	private void setupDiscoveredServer()
	{
		// Set up an empty form with a new server id
		firePropertyChange(PROPERTY_IS_EDITING, true, false);
		// A random id is set first and is replaced only if a discovered server is found.
		serverId = UUID.randomUUID();

		// if we do not have a server configured, check for a discovered server
		if (!hasConfiguredServer() && viewController.baseModel != null)
		{
			Set<CapitaBaseServerModel> discoveredServers = viewController.baseModel.getServers();
			for (CapitaBaseServerModel serverModel : discoveredServers)
			{
				// Takes the first DISCOVERED server in the set's iteration order.
				if (serverModel.getState() == CapitaState.DISCOVERED)
				{
					setServerId(serverModel.getId());
					setServerName(serverModel.getServer(), true);
					setDumpPath(serverModel.getDumpPath(), true);
					// Take only first
					break;
				}
			}
		}

	}

	private boolean hasConfiguredServer()
	{
		// A missing user model counts as having no configured server.
		return (viewController.userModel != null) && !viewController.userModel.getServers().isEmpty();
	}

	/**
	 * @param serverId
	 *            server id
	 */
	private void setServerId(final UUID serverId)
	{
		this.serverId = serverId;
	}

	/**
	 * @param serverName
	 *            server name
	 * @param fireChange
	 *            whether to fire a property change
	 */
	void setServerName(	final String serverName,
						final boolean fireChange)
	{
		String old = this.serverName;
		this.serverName = serverName;
		fireChange(fireChange, PROPERTY_SERVER_NAME, old, serverName);
	}

	/**
	 * @param dumpPath
	 *            server dump path
	 * @param fireChange
	 *            whether to fire a property change
	 */
	void setDumpPath(	final String dumpPath,
						final boolean fireChange)
	{
		String old = this.dumpPath;
		this.dumpPath = dumpPath;
		fireChange(fireChange, PROPERTY_DUMP_PATH, old, dumpPath);
	}

	/**
	 * @param username
	 *            username
	 * @param fireChange
	 *            whether to fire a property change
	 */
	void setUsername(	final String username,
						final boolean fireChange)
	{
		String old = this.username;
		this.username = username;
		fireChange(fireChange, PROPERTY_USERNAME, old, username);
	}

	/**
	 * @param password
	 *            password
	 * @param fireChange
	 *            whether to fire a property change
	 */
	void setPassword(	final String password,
						final boolean fireChange)
	{
		String old = this.password;
		this.password = password;
		fireChange(fireChange, PROPERTY_PASSWORD, old, password);
	}

	private void setDatabases(final List<String> databases)
	{
		List<String> old = this.databases;
		this.databases = databases;
		// Always fires, unlike the public setters, which let the caller choose.
		fireChange(true, PROPERTY_DATABASELIST, old, databases);
	}

	/**
	 * serverId and the database list are not reset here; readModel or setupDiscoveredServer set
	 * them afterwards.
	 */
	private void resetFields()
	{
		setServerName(null, true);
		setDumpPath(null, true);
		setUsername(null, true);
		setPassword(null, true);
		// Going from null to false clears any connection error shown in the form.
		firePropertyChange(PROPERTY_SERVER_CONNECTION_ERR, null, false);
	}

	void showServerConfig()
	{
		viewController.firePropertyChange("showServerConfig", null, model);
	}

	void showServerDatabaseSelection()
	{
		viewController.firePropertyChange("showDatabaseSelection", null, model);
	}

	void addPropertyChangeListener(final PropertyChangeListener listener)
	{
		changeSupport.addPropertyChangeListener(listener);
	}

	private void firePropertyChange(final String propertyName,
									final Object oldValue,
									final Object newValue)
	{
		changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * PropertyChangeSupport itself skips the event when the old and new values are equal and not
	 * null.
	 */
	private void fireChange(final boolean fireChange,
							final String propertyName,
							final Object oldValue,
							final Object newValue)
	{
		if (fireChange)
		{
			firePropertyChange(propertyName, oldValue, newValue);
		}
	}
}
