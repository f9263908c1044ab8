/*
 * Starts the desktop UI in two phases. In the first, the static `create` builds the images,
 * application info, brand, platform tweaks, look and feel, exception handler and logging by hand
 * in a fixed order. It then loads settings, builds the main window and hands all of these to a
 * Spring context, which builds this class. In the second, `start` asks the backend over REST
 * whether macOS is blocking a protected folder, warns the user if so, and only then shows the main
 * window on the Swing event thread. Startup failures are sent to one of two fatal handlers,
 * depending on whether logging was ready yet.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.PropertiesStringResource;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.log.LogConfig;
import com.jalvelio.dto.app.WebInfo;
import com.jalvelio.dto.files.FilesRequest;
import com.jalvelio.dto.files.FilesResponse;
import com.jalvelio.dto.files.Node;
import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.common.app.ApplicationInfoLogger;
import com.jalvelio.common.app.ApplicationInfoParser;
import com.jalvelio.shared.app.DefaultExceptionHandler;
import com.jalvelio.shared.startup.PidFile;
import com.jalvelio.ui.UiConfig;
import com.jalvelio.ui.UiFatalErrorHandler;
import com.jalvelio.ui.app.DefaultUiAppLocations;
import com.jalvelio.ui.app.UiAppLocations;
import com.jalvelio.ui.app.UiAppSettings;
import com.jalvelio.ui.app.UiAppSettingsPersistence;
import com.jalvelio.ui.app.UiPersistenceNodeResolver;
import com.jalvelio.ui.guipolicy.GuiPolicyInstaller;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.macos.OSXExtensions;
import com.jalvelio.ui.model.UiBrand;
import com.jalvelio.ui.rest.RestEndPoint;
import com.google.common.collect.ImmutableMap;
import com.talrotro.shared.util.StringUtil;
import com.sun.jna.Platform;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.config.properties.PropertiesConfiguration;
import org.apache.logging.log4j.core.config.properties.PropertiesConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Created only by Spring through the private autowired constructor. Callers reach the instance
 * through `create`.
 */
@Component
public class UiMain {

    private static final Logger LOGGER = LoggerFactory.getLogger("Startup");

    private final MainWindowStarter mainWindowStarter;
    private final RestTemplate restTemplate;
    private final RestEndPoint restEndPoint;

    @Autowired
    private UiMain(
            MainWindowStarter mainWindowStarter, RestTemplate restTemplate, RestEndPoint restEndPoint) {
        this.mainWindowStarter = mainWindowStarter;
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
    }

    /**
     * Returns an empty Optional when any step throws. Failures before logging is configured go to
     * `handleEarlyStartupException`; failures after it go to `handleStartupException`. Callers
     * must check that a value is present before calling `start`.
     */
    public static Optional<UiMain> create(String[] args) {
        try {
            PidFile.writePidFile();

            UiAppLocations locations = new DefaultUiAppLocations();
            FileService fileService = FileService.INSTANCE;

            // Create UiImages
            UiImages uiImages = new UiImages(fileService, locations);

            // load application info
            StringResource strRes = new PropertiesStringResource();
            ApplicationInfoParser applicationInfoParser = new ApplicationInfoParser(strRes);
            ApplicationInfo applicationInfo = applicationInfoParser.parse(locations.getGuiJarDir().getAbsolutePath());

            // Get the running brand
            UiLocalBrandBundle brandBundle =
                    new UiLocalBrandBundle.Loader(fileService).load(locations.getLocalBrandPropertiesFile());

            // load brand
            UiBrand brand = new UiBrand(brandBundle, applicationInfo);

            // load platform specific extensions
            if (Platform.isMac()) {
                // Runs before the look and feel and the main window are set up, so the AWT
                // application name and antialiasing properties are already in place when windows
                // are created.
                OSXExtensions.initPlatform(uiImages, brand);
            }

            initializeLookAndFeel();

            GuiPolicyInstaller.install(
                    locations.getLogDir().toPath(),
                    locations.getConfigDir().toPath(),
                    applicationInfo.isReleaseBuild());

            // From here on, uncaught exceptions on any thread go to `DefaultExceptionHandler`.
            Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());

            // Set property value for logging usage
            System.setProperty("backuppro.log.dir", locations.getLogDir().getAbsolutePath());

            // Initialise logging
            initializeLogging(locations.getLogSettingsFile());

            // Code inside this block runs with logging configured, so its failures use the
            // later-stage handler.
            try {
                File installDir = locations.getInstallDir();

                // Run an installation check and report.
                if (!installDir.exists()) {
                    // A missing install directory is only printed to stdout; startup goes on
                    // regardless.
                    System.out.println("Installation directory does not exist");
                }

                ApplicationInfoLogger applicationInfoLogger = new ApplicationInfoLogger(strRes,
                        strRes.format("gui.application.name"));

                // Log application info
                applicationInfoLogger.log(LOGGER, applicationInfo);

                // Create persistence settings
                UiPersistenceNodeResolver uiPersistenceNodeResolver = new UiPersistenceNodeResolver();
                UiAppSettingsPersistence uiAppSettingsPersistence = new UiAppSettingsPersistence(locations);

                // Settings are loaded before the frame factory runs, because the factory takes
                // them as input.
                UiAppSettings uiSettings = uiAppSettingsPersistence.load(uiPersistenceNodeResolver);

                // Set the window title manually on Linux
                fixGnomeWindowTitle(strRes, brand);

                // On Linux the window title hack above must already be applied when this frame is
                // created.
                MainWindowHolder mainWindow =
                        new MainWindowFrameFactory(strRes, uiImages, uiSettings).create(brand);

                // Build the context
                UiConfig.ProvidedContext providedContext = new UiConfig.ProvidedContext(
                        strRes,
                        fileService,
                        locations,
                        applicationInfo,
                        uiPersistenceNodeResolver,
                        uiAppSettingsPersistence,
                        uiSettings,
                        uiImages,
                        mainWindow);

                // Refreshing the context creates the `UiMain` bean with its injected
                // collaborators. That bean is the value returned.
                return Optional.of(createContext(args, providedContext).getBean(UiMain.class));

            } catch (Throwable e) {
                UiFatalErrorHandler.handleStartupException(e);
            }
        } catch (Throwable e) {
            UiFatalErrorHandler.handleEarlyStartupException(e);
        }
        // Reached only after one of the fatal handlers has run.
        return Optional.empty();
    }

    /**
     * A remote backend gets a plain error dialog, because System Preferences can only be opened on
     * this machine. A local backend gets the dialog with an open button.
     */
    private void requestFullDiskAccessWarning() {
        if (fullDiskAccessNeeded()) {
            LOGGER.info("Full disk access needs to be granted");
            if(restEndPoint.isRemote()){
                JOptionPane.showMessageDialog(
                        null,
                        "MacOS is preventing the Example Backup Suite from accessing some folders. Please allow 'Full Disk Access' permission on a remote machine.",
                        "Full Disk Access Permission",
                        JOptionPane.ERROR_MESSAGE);
            } else {
                displayLocalFullDiskAccessWarning();
            }
        }
    }

    private void displayLocalFullDiskAccessWarning() {
        // Saved before the listener can switch the launch mechanism to FORK, so the finally block
        // can restore it.
        String defaultLaunchMechanismSystemPropertyValue = System.getProperty("jdk.lang.Process.launchMechanism");
        JFrame frame = new JFrame();
        // The dialog is modal, so the later `setVisible(true)` call blocks the calling thread
        // until the dialog is hidden.
        JDialog dialog = new JDialog(frame, "Full Disk Access Permission", true);
        try {
            String openSystemPreferences = "Open System Preferences";
            JOptionPane optionPane = new JOptionPane(
                    "MacOS is preventing the Example Backup Suite from accessing some folders. Please allow 'Full Disk Access' permission.",
                    JOptionPane.ERROR_MESSAGE,
                    JOptionPane.DEFAULT_OPTION,
                    null,
                    new Object[]{"Ok", openSystemPreferences});
            dialog.setContentPane(optionPane);
            // Reacts only to value changes on this pane while the dialog is showing. The open
            // button runs the macOS `open` command through zsh, waits for it, and resets the value
            // to null so the same button fires a change again. Any other non-null value, such as
            // Ok, hides and disposes both windows. The change to null caused by the reset matches
            // neither branch.
            optionPane.addPropertyChangeListener(
                    (PropertyChangeEvent event) -> {
                        if (dialog.isVisible()
                                && (event.getSource() == optionPane)
                                && (event.getPropertyName().equals(JOptionPane.VALUE_PROPERTY))) {
                            if (openSystemPreferences.equals(event.getNewValue())) {
                                try {
                                    // run the command using the FORK launch mechanism
                                    System.setProperty("jdk.lang.Process.launchMechanism", "FORK");
                                    Process process = Runtime.getRuntime().exec(
                                            new String[]{"zsh", "-c", "open \"x-apple.systempreferences:com.apple.preference.security?Privacy_AllFiles\""});
                                    process.waitFor();
                                    // reset the optionPane value so we can open the dialog again
                                    optionPane.setValue(null);
                                } catch (IOException | InterruptedException ex) {
                                    // Wrapped as unchecked because the listener cannot throw
                                    // checked exceptions.
                                    throw new RuntimeException(ex);
                                }
                            } else if (event.getNewValue() != null) {
                                dialog.setVisible(false);
                                dialog.dispose();
                                frame.setVisible(false);
                                frame.dispose();
                            }
                        }
                    });
            dialog.pack();
            dialog.setVisible(true);
        } finally {
            // reset the jvm launchMechanism value
            if (StringUtil.isNullOrEmpty(defaultLaunchMechanismSystemPropertyValue)) {
                System.clearProperty("jdk.lang.Process.launchMechanism");
            } else {
                System.setProperty("jdk.lang.Process.launchMechanism", defaultLaunchMechanismSystemPropertyValue);
            }

            //so the window will always close successfully
            if (dialog.isDisplayable() || frame.isDisplayable()) {
                dialog.setVisible(false);
                dialog.dispose();
                frame.setVisible(false);
                frame.dispose();
            }
        }
    }

    /**
     * Returns true only for a macOS backend whose listing of the four-element test path answers
     * 200 with a body that lacks the last folder's children. Any other OS name, another status or
     * a null body gives false. The OS check lowercases the short name, so for example "MacOS"
     * matches "mac".
     */
    @SuppressFBWarnings
    private boolean fullDiskAccessNeeded() {
        WebInfo webInfo = restTemplate.getForObject(
                restEndPoint.getBaseUri() + "/info", WebInfo.class);
        if (webInfo.getOs().getShortName().toLowerCase().startsWith("mac")) {
            String[] testPath = new String[]{
                    "",
                    "Library",
                    "Application Support",
                    "com.apple.TCC"};
            ResponseEntity<FilesResponse> responseEntity =
                    restTemplate.exchange(restEndPoint.getBaseUri() + "/local/files",
                            HttpMethod.POST,
                            new HttpEntity<>(new FilesRequest(testPath), new HttpHeaders()),
                            FilesResponse.class);

            FilesResponse body = responseEntity.getBody();
            if (responseEntity.getStatusCode().equals(HttpStatus.OK) && body != null){
                return systemFileNotReturned(body.getNode());
            }
        }
        return false;
    }

    /**
     * A null node means nothing was returned at all, which also counts as blocked access.
     * Otherwise only the deepest node is checked. For example, Library → Application Support →
     * com.apple.TCC with no children under com.apple.TCC gives true.
     */
    private boolean systemFileNotReturned(Node node){
        if(node == null){
            return true;
        } else {
            Node lastNode = getLastNode(node);
            return lastNode == null || lastNode.getChildren().isEmpty();
        }
    }

    private Node getLastNode(Node node){
        // Follows the single-child chain through `getNode` until it ends. The recursion depth
        // equals the depth of the response chain.
        return node.getNode() == null ? node : getLastNode(node.getNode());
    }

    /**
     * Linux only. Writes the branded title into the toolkit's private `awtAppClassName` field by
     * reflection. A toolkit class without that field throws, and the exception is logged.
     */
    private static void fixGnomeWindowTitle(StringResource strRes, UiBrand brand) {
        if (Platform.isLinux()) {
            LOGGER.info("Fixing Gnome Desktop window title");
            try {
                Toolkit xToolkit = Toolkit.getDefaultToolkit();
                Field awtAppClassNameField =
                        xToolkit.getClass().getDeclaredField("awtAppClassName");
                awtAppClassNameField.setAccessible(true);
                String windowTitle = WindowTitleFactory.getWindowTitle(strRes, brand);
                awtAppClassNameField.set(xToolkit, windowTitle);
            } catch (Exception e) {
                // Catching a generic exception here because it is better to warn an error in GUI than not
                // opening it at all
                LOGGER.warn("Could not set window title for Gnome Desktop", e);
            }
        }
    }

    /**
     * Call only on a bean obtained from `create`. The disk-access check runs on the calling
     * thread, and its local dialog is modal, so the main window is scheduled on the event thread
     * only after that dialog closes.
     */
    public void start() {
        requestFullDiskAccessWarning();
        SwingUtilities.invokeLater(mainWindowStarter::start);
    }

    /**
     * The "cli" source is added first, so `commandLineArguments` takes precedence over other
     * sources. The provided context is registered as a singleton before `UiConfig` is registered
     * and refreshed, so configuration beans can use the prebuilt objects.
     */
    private static AnnotationConfigApplicationContext createContext(
            String[] args, UiConfig.ProvidedContext providedContext) {
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        ctx.getEnvironment().setActiveProfiles("production");
        ctx.getEnvironment()
                .getPropertySources()
                .addFirst(new MapPropertySource("cli", ImmutableMap.of("commandLineArguments", args)));

        ctx.getBeanFactory()
                .registerSingleton(
                        "providedContext", providedContext);
        ctx.register(UiConfig.class);
        ctx.refresh();
        return ctx;
    }

    /**
     * If setting the look and feel fails, only a warning is logged and the current look and feel
     * stays in place.
     */
    private static void initializeLookAndFeel() {
        try {
            // make local look and feel on windows the Windows look else the default cross platform look
            if (Platform.isWindows()) {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } else {
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to configure local system look and feel.", e);
        }
    }

    /**
     * A missing log properties file, or one whose name does not match this app's config, is
     * overwritten with the bundled `/ui-log.properties`. The file is then loaded and used to
     * reconfigure log4j. If any step fails, including a missing bundled resource giving a null
     * stream, the default configuration at INFO is used and the error is logged.
     */
    private static void initializeLogging(File propertiesFile) {
        try {
            Path path = propertiesFile.toPath();
            if (!isLogConfigPresent(propertiesFile)) {
                try (InputStream stream = UiMain.class.getResourceAsStream("/ui-log.properties")) {
                    Files.write(path, stream.readAllBytes(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
                }
            }
            try (InputStream inputStream = Files.newInputStream(path, StandardOpenOption.READ)) {
                Properties properties = new Properties();
                properties.load(inputStream);

                PropertiesConfiguration config =
                        new PropertiesConfigurationBuilder().setRootProperties(properties).build();
                Configurator.reconfigure(config);
            }
        } catch (Exception e) {
            Configurator.reconfigure(new DefaultConfiguration());
            Configurator.setRootLevel(Level.INFO);
            LOGGER.error("Failed to configure logging", e);
        }
    }

    /**
     * True only when the file exists and its "name" property equals `LogConfig.NAME`, ignoring
     * case. A file with no "name" entry gives null, compares false, and is replaced.
     */
    private static boolean isLogConfigPresent(File logProperties) throws IOException {
        if (!logProperties.exists()) {
            return false;
        }

        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(logProperties.toPath())) {
            properties.load(reader);
            String configName = properties.getProperty("name");

            return LogConfig.NAME.equalsIgnoreCase(configName);
        }
    }
}
