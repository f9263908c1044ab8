/*
 * Starts the desktop UI in a fixed order. First it writes the pid file, picks the look and feel,
 * installs the GUI policy and sets up logging and the default exception handler. Then it loads
 * settings, images and brand, builds the main window holder and bundles these into a
 * ProvidedContext. That context is registered in a Spring context built from UiConfig, and the
 * UiMain bean is taken back out of it. Callers then call start, which shows the main window on the
 * Swing event thread.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.PropertiesStringResource;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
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
import com.jalvelio.ui.model.UiBrand;
import com.google.common.collect.ImmutableMap;
import com.sun.jna.Platform;

import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Optional;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.stereotype.Component;

@Component
public class UiMain {
    private static final Logger LOGGER = LoggerFactory.getLogger("Startup");
    private final MainWindowStarter mainWindowStarter;

    /**
     * Spring builds this bean from UiConfig; outside code gets an instance only through create.
     */
    @Autowired
    private UiMain(MainWindowStarter mainWindowStarter) {
        this.mainWindowStarter = mainWindowStarter;
    }

    /**
     * Returns the UiMain bean, or empty when any Throwable escapes. Failures before logging is
     * configured go to the early-startup handler. Failures after that go to the normal startup
     * handler.
     */
    public static Optional<UiMain> create(String[] args) {
        try {

            PidFile.writePidFile();

            UiAppLocations locations = new DefaultUiAppLocations();

            initializeLookAndFeel();

            // Set before initializeLogging runs, so the log directory is known as a system
            // property by the time the log configuration is loaded.
            System.setProperty("backuppro.log.dir", locations.getLogDir().getAbsolutePath());

            StringResource strRes = new PropertiesStringResource();

            ApplicationInfoParser applicationInfoParser = new ApplicationInfoParser(strRes);
            ApplicationInfo applicationInfo = applicationInfoParser.parse(locations.getGuiJarDir().getAbsolutePath());

            GuiPolicyInstaller.install(
                    locations.getLogDir().toPath(),
                    locations.getConfigDir().toPath(),
                    applicationInfo.isReleaseBuild());

            // Installed just before logging is set up. From here on, a failure is caught by the
            // inner try rather than the early handler.
            Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
            initializeLogging(locations.getLogSettingsFile());

            try {

                File installDir = locations.getInstallDir();
                // A missing install directory is only reported on stdout; startup goes on.
                if (!installDir.exists()) {
                    System.out.println("Installation directory does not exist");
                }

                ApplicationInfoLogger applicationInfoLogger = new ApplicationInfoLogger(strRes, strRes.format("gui.application.name"));
                applicationInfoLogger.log(LOGGER, applicationInfo);

                FileService fileService = FileService.INSTANCE;
                UiPersistenceNodeResolver uiPersistenceNodeResolver = new UiPersistenceNodeResolver();
                UiAppSettingsPersistence uiAppSettingsPersistence = new UiAppSettingsPersistence(locations);
                UiAppSettings uiSettings = uiAppSettingsPersistence.load(uiPersistenceNodeResolver);
                UiImages uiImages = new UiImages(fileService, locations);

                // The brand combines the local brand properties file with the parsed application
                // info. The same brand drives both the window title fix and the main window frame.
                UiLocalBrandBundle brandBundle = new UiLocalBrandBundle.Loader(fileService).load(locations.getLocalBrandPropertiesFile());
                UiBrand brand = new UiBrand(brandBundle, applicationInfo);
                fixGnomeWindowTitle(strRes, brand);

                MainWindowHolder mainWindowHolder = new MainWindowFrameFactory(strRes, uiImages, uiSettings).create(brand);

                UiConfig.ProvidedContext providedContext = new UiConfig.ProvidedContext(
                        strRes,
                        fileService,
                        locations,
                        applicationInfo,
                        uiPersistenceNodeResolver,
                        uiAppSettingsPersistence,
                        uiSettings,
                        uiImages,
                        mainWindowHolder
                );

                // Building the context instantiates UiConfig's beans, so startup failures in those
                // beans also surface here and reach the startup handler.
                return Optional.of(createContext(args, providedContext).getBean(UiMain.class));

            } catch (Throwable throwable) {
                UiFatalErrorHandler.handleStartupException(throwable);
            }

        } catch (Throwable throwable) {
            UiFatalErrorHandler.handleEarlyStartupException(throwable);
        }

        return Optional.empty();
    }

    /**
     * On Linux, writes the branded window title into the default toolkit's private awtAppClassName
     * field by reflection. Any exception is logged as a warning, and the default title stays. On
     * other platforms it does nothing.
     */
    private static void fixGnomeWindowTitle(StringResource strRes, UiBrand brand) {
        if(!Platform.isLinux())
            return;

        LOGGER.info("Fixing Gnome Desktop window title");

        try {
            Toolkit xToolkit = Toolkit.getDefaultToolkit();
            Field awtAppClassNameField = xToolkit.getClass().getDeclaredField("awtAppClassName");
            awtAppClassNameField.setAccessible(true);

            String windowTitle = WindowTitleFactory.getWindowTitle(strRes, brand);
            awtAppClassNameField.set(xToolkit, windowTitle);

        } catch (Exception ex) {
            LOGGER.warn("Could not set window title for Gnome Desktop", ex);
        }
    }

    /**
     * Queues the main window start on the Swing event dispatch thread and returns at once.
     */
    public void start() {
        SwingUtilities.invokeLater(mainWindowStarter::start);
    }

    /**
     * Activates the "production" profile and exposes the raw args as property
     * "commandLineArguments" in a source placed ahead of all others. The providedContext singleton
     * is registered before refresh, so beans in UiConfig can inject it during refresh.
     */
    private static AnnotationConfigApplicationContext createContext(String[] args, UiConfig.ProvidedContext providedContext) {
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        ctx.getEnvironment().setActiveProfiles("production");
        ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("cli", ImmutableMap.of("commandLineArguments", args)));
        ctx.getBeanFactory().registerSingleton("providedContext", providedContext);
        ctx.register(UiConfig.class);
        ctx.refresh();
        return ctx;
    }

    /**
     * Uses the native look and feel on Windows and the cross-platform one elsewhere. A failure
     * only logs a warning and keeps the current look and feel.
     */
    private static void initializeLookAndFeel() {
        try {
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
     * Loads the log4j properties file when it exists. Otherwise it falls back to log4j's basic
     * console setup with the root level at INFO.
     */
    private static void initializeLogging(File propertiesFile) {
        if (propertiesFile.exists()) {
            PropertyConfigurator.configure(propertiesFile.getAbsolutePath());
        } else {
            BasicConfigurator.configure();
            org.apache.log4j.Logger.getRootLogger().setLevel(Level.INFO);
        }
    }
}
