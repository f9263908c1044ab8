/*
 * Root Spring configuration of the UI: it imports each feature's configuration, scans this
 * package, and defines the shared infrastructure beans. Objects built before the context exists
 * arrive in one ProvidedContext and are exposed unchanged, so the context and the already built
 * main window share them. REST access is assembled from arguments(), the web server address file
 * and one ObjectMapper into RestEndPoint and RestTemplate beans. The settings, account, features
 * and progress beans all take these. Because the class is a full @Configuration, Spring intercepts
 * calls between bean methods, so each repeated call such as restTemplate() yields the same
 * singleton.
 */
package com.jalvelio.ui;

import com.jalvelio.common.PropertiesStringResource;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.databind.ObjectMapperFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.jalvelio.common.format.CompactElapsedTimeFormatter;
import com.jalvelio.common.format.ElapsedTimeFormatter;
import com.jalvelio.mapper.throttle.ThrottleMapperConfig;
import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.shared.web.WebServerAddressPersistence;
import com.jalvelio.ui.about.AboutConfig;
import com.jalvelio.ui.account.AccountConfig;
import com.jalvelio.ui.app.UiAppArguments;
import com.jalvelio.ui.app.UiAppConfig;
import com.jalvelio.ui.app.UiAppLocations;
import com.jalvelio.ui.app.UiAppSettings;
import com.jalvelio.ui.app.UiAppSettingsPersistence;
import com.jalvelio.ui.app.UiPersistenceNodeResolver;
import com.jalvelio.ui.backup.BackupConfig;
import com.jalvelio.ui.backup.BackupModeService;
import com.jalvelio.ui.backup.BackupModeUiController;
import com.jalvelio.ui.backup.progress.BackupProgressConfig;
import com.jalvelio.ui.backup.size.SizeConfig;
import com.jalvelio.ui.exchange.ExchangeUiConfig;
import com.jalvelio.ui.features.FeaturesUiService;
import com.jalvelio.ui.files.FilesUiConfig;
import com.jalvelio.ui.filters.FiltersUiConfig;
import com.jalvelio.ui.folders.WorkingFoldersConfig;
import com.jalvelio.ui.images.ImagesConfig;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.log.LogConfig;
import com.jalvelio.ui.main.MainWindowHolder;
import com.jalvelio.ui.model.ModelConfig;
import com.jalvelio.ui.model.UiAccount;
import com.jalvelio.ui.networks.AddNetworkVolumeUiConfig;
import com.jalvelio.ui.options.OptionsConfig;
import com.jalvelio.ui.progress.RestTaskProgressEventsController;
import com.jalvelio.ui.progress.RestTaskProgressEventsModel;
import com.jalvelio.ui.rest.RestEndPoint;
import com.jalvelio.ui.restore.RestoreConfig;
import com.jalvelio.ui.restore.RestoreSourcePreparationUiController;
import com.jalvelio.ui.restore.RestoreSourcePreparationUiPanel;
import com.jalvelio.ui.restore.RestoreSourcePreparationUiService;
import com.jalvelio.ui.restore.RestoreSourcePreparationUiView;
import com.jalvelio.ui.restore.progress.RestoreProgressConfig;
import com.jalvelio.ui.restore.setup.RestoreSetupConfig;
import com.jalvelio.ui.rollup.progress.RollupProgressConfig;
import com.jalvelio.ui.settings.ConnectedUiDefaults;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.settings.ConnectedUiSettingsDefaults;
import com.jalvelio.ui.settings.UiSettingsConfig;
import com.jalvelio.ui.snapshot.SnapshotConfig;
import com.jalvelio.ui.splash.SplashConfig;
import com.jalvelio.ui.sql.SqlUiConfig;
import com.jalvelio.ui.tasks.ErrorController;
import com.jalvelio.ui.tasks.TasksController;
import com.jalvelio.ui.tasks.TasksModel;
import com.jalvelio.ui.vss.GenericVssConfig;
import com.jalvelio.ui.wizard.WizardConfig;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

@Configuration
@ComponentScan
@Import({
                UiAppConfig.class,
                SplashConfig.class,
                WizardConfig.class,
                AboutConfig.class,
                ModelConfig.class,
                UiSettingsConfig.class,
                ImagesConfig.class,
                AccountConfig.class,
                BackupConfig.class,
                BackupProgressConfig.class,
                RestoreProgressConfig.class,
                RollupProgressConfig.class,
                SizeConfig.class,
                RestoreConfig.class,
                FilesUiConfig.class,
                AddNetworkVolumeUiConfig.class,
                FiltersUiConfig.class,
                GenericVssConfig.class,
                ExchangeUiConfig.class,
                SqlUiConfig.class,
                WorkingFoldersConfig.class,
                SnapshotConfig.class,
                ThrottleMapperConfig.class,
                RestoreSetupConfig.class,
                LogConfig.class,
                OptionsConfig.class
})
public class UiConfig {

    private final Environment env;
    // Supplies the config directory path used for the web server address file.
    private final ResourcePath resourcePath;
    private final ProvidedContext providedContext;

    @Autowired
    UiConfig(Environment env, ResourcePath resourcePath, ProvidedContext providedContext) {
        this.env = env;
        this.resourcePath = resourcePath;
        this.providedContext = providedContext;
    }

    /**
     * The objects UiMain builds before the context exists; registered as a singleton before
     * refresh, and handed out as beans here.
     */
    public static class ProvidedContext {
        /**
         * UiConfig and ProvidedBeans read these private fields directly, which enclosing and
         * nested classes may do; there are no getters.
         */
        private final StringResource stringResource;
        private final FileService fileService;
        private final UiAppLocations locations;
        private final ApplicationInfo applicationInfo;
        private final UiPersistenceNodeResolver persistenceNodeResolver;
        private final UiAppSettingsPersistence settingsPersistence;
        private final UiAppSettings settings;
        private final UiImages uiImages;
        private final MainWindowHolder mainWindowHolder;

        /**
         * Stores each argument as given; no argument is checked for null.
         */
        public ProvidedContext(StringResource stringResource, FileService fileService, UiAppLocations locations,
                ApplicationInfo applicationInfo, UiPersistenceNodeResolver persistenceNodeResolver,
                UiAppSettingsPersistence settingsPersistence, UiAppSettings settings, UiImages uiImages,
                MainWindowHolder mainWindowHolder) {
            this.stringResource = stringResource;
            this.fileService = fileService;
            this.locations = locations;
            this.applicationInfo = applicationInfo;
            this.persistenceNodeResolver = persistenceNodeResolver;
            this.settingsPersistence = settingsPersistence;
            this.settings = settings;
            this.uiImages = uiImages;
            this.mainWindowHolder = mainWindowHolder;
        }
    }

    // Makes a RestTemplate's converter list use the given mapper for JSON and puts JSON ahead of
    // XML. RestTemplate tries its converters in list order, so a type that both converters could
    // handle goes to Jackson.
    private static void configureMessageConverters(ObjectMapper jacksonObjectMapper, List<HttpMessageConverter<?>> converters) {
        MappingJackson2HttpMessageConverter jackson2Converter = null;
        HttpMessageConverter<?> jaxb2Converter = null;
        for (HttpMessageConverter<?> entry : converters) {
            // Every Jackson converter in the list gets the mapper, but only the last one found is
            // remembered for the reordering.
            if (entry instanceof MappingJackson2HttpMessageConverter) {
                MappingJackson2HttpMessageConverter converter = (MappingJackson2HttpMessageConverter)entry;
                converter.setObjectMapper(jacksonObjectMapper);
                jackson2Converter = converter;
            } else if (entry instanceof Jaxb2RootElementHttpMessageConverter) {
                jaxb2Converter = entry;
            }
        }
        // Both converters must be present; otherwise building the RestTemplate bean fails with
        // this IllegalStateException.
        if (jackson2Converter == null || jaxb2Converter == null) {
            throw new IllegalStateException("jackson2 and jaxb2 converters must be registered");
        }
        jackson2Converter.setObjectMapper(jacksonObjectMapper);
        // Example: with JAXB at 3 and Jackson at 5, removing Jackson leaves JAXB at 3, and
        // inserting at 3 puts Jackson at 3 and JAXB at 4. The removal comes first because
        // remove(Object) deletes the first equal entry, which after an insertion would be the
        // newly inserted one.
        if (converters.indexOf(jackson2Converter) > converters.indexOf(jaxb2Converter)) {
            converters.remove(jackson2Converter);
            converters.add(converters.indexOf(jaxb2Converter), jackson2Converter); // need to process json before xml
        }
    }

    /**
     * Hands the provided objects out as beans. Kept apart from UiConfig, which needs ResourcePath,
     * which in turn needs the locations defined here.
     */
    @Configuration
    static class ProvidedBeans {

        private final ProvidedContext providedContext;

        /**
         * The single constructor is used for injection and receives the same ProvidedContext
         * singleton as UiConfig.
         */
        ProvidedBeans(ProvidedContext providedContext) {
            this.providedContext = providedContext;
        }

        /**
         * These bean methods return the pre-built instances themselves, so each injection point
         * gets the object UiMain built.
         */
        @Bean
        UiAppLocations uiAppLocations() {
            return providedContext.locations;
        }

        @Bean
        ApplicationInfo applicationInfo() {
            return providedContext.applicationInfo;
        }

        @Bean
        UiPersistenceNodeResolver uiPersistenceNodeResolver() {
            return providedContext.persistenceNodeResolver;
        }

        /**
         * Primary over the scanned components, so the context shares the objects the main window was
         * built with.
         */
        @Bean
        @Primary
        UiImages providedUiImages() {
            return providedContext.uiImages;
        }

        @Bean
        @Primary
        UiAppSettingsPersistence providedSettingsPersistence() {
            return providedContext.settingsPersistence;
        }

        @Bean
        MainWindowHolder mainWindowHolder() {
            return providedContext.mainWindowHolder;
        }
    }

    @Bean
    UiAppArguments arguments() {
        // The argument array is read from the Environment under commandLineArguments and converted
        // to String[]. Lists.newArrayList rejects a null array, so the property must be present.
        // Several beans call arguments(), but interception means it is parsed only once.
        String[] commandLineArguments = env.getProperty("commandLineArguments", String[].class);
        return UiAppArguments.parse(Lists.newArrayList(commandLineArguments));
    }

    @Bean
    FileService fileService() {
        // Hands out the FileService built before the context; the web server address persistence
        // below shares it.
        return providedContext.fileService;
    }

    @Bean
    StringResource stringResource() {
        return providedContext.stringResource;
    }

    @Bean
    UiAppSettings guiSettings(UiAppSettingsPersistence persistence) {
        // The settings UiMain loaded, which the main window frame was placed from.
        return providedContext.settings;
    }

    @Bean
    WebServerAddressPersistence webServerAddressPersistence() {
        // The path is passed as a method reference, so ResourcePath computes it whenever the
        // persistence calls it, not here; the mapper and file service are the shared beans.
        return new WebServerAddressPersistence(objectMapper(), fileService(), resourcePath::getWebServerAddressPath);
    }

    @Bean
    RestEndPoint restEndPoint() {
        // A service URL from the command line gives a fixed end point; without one, a
        // LocalRestEndPoint is built over the web server address persistence. orElseGet creates
        // the local end point only in that second case.
        return arguments().getServiceUrl().map(RestEndPoint::fixed).orElseGet(() -> new LocalRestEndPoint(webServerAddressPersistence()));
    }

    @Bean
    RestTemplate restTemplate() {
        RestTemplate template = new RestTemplate();
        // A new RestTemplate comes with its default converter list, which is edited in place to
        // use the shared mapper and to read JSON before XML.
        configureMessageConverters(objectMapper(), template.getMessageConverters());
        return template;
    }

    @Bean
    UiPreconditions uiPreconditions() {
        return new UiPreconditions();
    }

    @Bean
    AsyncRequestService asyncRequestService() {
        return new AsyncRequestService();
    }

    @Bean
    ObjectMapper objectMapper() {
        // One mapper serves both the REST template and the address persistence; interception makes
        // both calls return this instance.
        return new ObjectMapperFactory().createMapper();
    }

    /**
     * Telemetry of the UI's own actions. The account's Application Insights settings live with the
     * service, so the provider's session stays the one that sends nothing until it is configured.
     */
    @Bean
    com.talrotro.telemetry.TelemetryOperations telemetryOperations() {
        return new com.talrotro.telemetry.ApplicationInsightsTelemetrySessionProvider().get();
    }

    /** Paths of the service's machine: case-insensitive on Windows, as its storage services make them. */
    @Bean
    TreePathFactory treePathFactory() {
        return new TreePathFactory(!com.sun.jna.Platform.isWindows());
    }

    @Bean
    FeaturesUiService featuresUiService() {
        // Developer mode comes from the parsed command line; the REST plumbing is the shared
        // beans.
        return new FeaturesUiService(uiPreconditions(), restEndPoint(), restTemplate(), arguments().isDeveloperMode());
    }

    @Bean
    ByteSizeFormatter byteSizeFormatter() {
        return new ByteSizeFormatter(true, 2);
    }

    @Bean
    ByteSpeedFormatter byteSpeedFormatter() {
        // Speed formatting builds on the same size formatter bean, so both use its settings.
        return new ByteSpeedFormatter(byteSizeFormatter());
    }

    @Bean
    ElapsedTimeFormatter elapsedTimeFormatter() {
        return new ElapsedTimeFormatter();
    }

    @Bean
    CompactElapsedTimeFormatter compactElapsedTimeFormatter() {
        return new CompactElapsedTimeFormatter();
    }

    @Bean
    EventBus eventBus() {
        // Injected into UIEventService, which posts UI events to it; there is one bus for the
        // whole context.
        return new EventBus();
    }

    @Bean
    BackupModeService backupModeService() {
        return new BackupModeService(featuresUiService());
    }

    @Bean
    BackupModeUiController backupModeUiController() {
        return new BackupModeUiController(backupModeService(), asyncRequestService());
    }

    @Bean
    ErrorController errorController() {
        // Anonymous controller that keeps only an active flag. activate sets the flag and ignores
        // the exception it is given, deactivate clears it, and isActive reads it.
        return new ErrorController() {

            private boolean active;

            @Override
            public boolean isActive() {
                return active;
            }

            @Override
            public void activate(Exception exception) {
                this.active = true;
            }

            @Override
            public void deactivate() {
                this.active = false;
            }

        };
    }

    @Bean
    TasksController tasksController(TasksModel tasksModel) {
        return new TasksController(tasksModel, errorController());
    }

    @Bean
    RestTaskProgressEventsController taskProgressEventsController() {
        // The progress model talks to the service through the shared preconditions, end point and
        // template, and the controller wraps it.
        RestTaskProgressEventsModel model = new RestTaskProgressEventsModel(uiPreconditions(), restEndPoint(), restTemplate());
        return new RestTaskProgressEventsController(model);
    }

    @Bean
    RestoreSourcePreparationUiView restoreSourcePreparationUiView() {
        return new RestoreSourcePreparationUiPanel();
    }

    @Bean
    RestoreSourcePreparationUiController restoreSourcePreparationUiController(TasksController tasksController) {
        // TasksController is injected as a parameter. The preparation service is created here as a
        // plain object, not a bean, so this controller holds the only instance.
        return new RestoreSourcePreparationUiController(restoreSourcePreparationUiView(), tasksController, taskProgressEventsController(), asyncRequestService(),
                new RestoreSourcePreparationUiService(uiPreconditions(), restEndPoint(), restTemplate()));
    }

    @Bean
    ConnectedUiSettings settings() {
        // Built on the defaults bean below; the call returns that singleton rather than a second
        // instance.
        return new ConnectedUiSettings(restTemplate(), restEndPoint(), settingsDefaults());
    }

    @Bean
    ConnectedUiSettingsDefaults settingsDefaults() {
        return new ConnectedUiSettingsDefaults(restTemplate(), restEndPoint());
    }

    @Bean
    ConnectedUiDefaults defaults() {
        return new ConnectedUiDefaults(restEndPoint(), restTemplate());
    }

    @Bean
    UiAccount account() {
        return new UiAccount(restTemplate(), restEndPoint());
    }

}
