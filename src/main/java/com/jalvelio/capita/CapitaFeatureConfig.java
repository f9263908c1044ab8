/*
 * Spring configuration that wires the Capita feature's handlers and services into the application
 * context from shared collaborators injected into its fields. Beans that take other beans as
 * method parameters get them from the container. Beans built inside this class are reached by
 * calling their @Bean methods directly. The dump path is wired as executor, then dumping service
 * factory, then CapitaService, which also receives the feature service. CapitaModelIO is bound to
 * one fixed model file name, which every reader and writer of the model goes through.
 */
package com.jalvelio.capita;

import com.jalvelio.capita.common.SqlServerConnectionFactory;
import com.jalvelio.capita.handlers.CapitaConfigurator;
import com.jalvelio.capita.handlers.CapitaDatabaseDumpExecutor;
import com.jalvelio.capita.handlers.CapitaDumpingServiceFactory;
import com.jalvelio.capita.handlers.CapitaModelIO;
import com.jalvelio.capita.handlers.CapitaModuleFinder;
import com.jalvelio.capita.handlers.CapitaOfflineHandler;
import com.jalvelio.capita.handlers.CapitaTransferModelBuilder;
import com.jalvelio.capita.services.CapitaCredentialsServiceImpl;
import com.jalvelio.capita.services.CapitaDiscoveryService;
import com.jalvelio.capita.services.CapitaFeatureService;
import com.jalvelio.capita.services.CapitaService;
import com.jalvelio.capita.services.CapitaSqlServerService;
import com.jalvelio.capita.services.CapitaValidationService;
import com.jalvelio.common.AccountLicencesFactory;
import com.jalvelio.common.ApplicationStoragePath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.shell.ShellFactory;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.service.authentication.AuthenticationServiceFactory;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(WindowsCondition.class)
public class CapitaFeatureConfig {
    /**
     * Shared collaborators are field-injected into this configuration instance and passed into the
     * constructors of the beans below.
     */
    @Autowired
    private TreePathFactory treePathFactory;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private FileService fileService;

    @Autowired
    private StringResource stringResource;

    @Autowired
    private AuthenticationServiceFactory authenticationServiceFactory;

    @Autowired
    private ApplicationStoragePath applicationStoragePathImpl;

    @Autowired
    private ThreadControl threadControl;

    @Bean
    public CapitaConfigurator capitaConfigurator() {
        return new CapitaConfigurator();
    }

    @Bean
    public CapitaTransferModelBuilder capitaTransferModelBuilder() {
        return new CapitaTransferModelBuilder();
    }

    @Bean
    public CapitaModelIO capitaModelIO() {
        // "CapitaModel.json" is the name CapitaModelIO resolves through TreePathFactory for every
        // read, write and delete of the model file.
        return new CapitaModelIO(treePathFactory, objectMapper, fileService, stringResource, "CapitaModel.json");
    }

    @Bean
    public CapitaSqlServerService capitaSqlServerService(SqlServerConnectionFactory sqlServerConnectionFactory) {
        return new CapitaSqlServerService(stringResource, sqlServerConnectionFactory);
    }

    @Bean
    public CapitaOfflineHandler capitaOfflineHandler() {
        // In a proxied @Configuration class, calling capitaConfigurator() returns the container's
        // singleton rather than a new instance, so this handler and the feature service share one
        // configurator.
        return new CapitaOfflineHandler(capitaConfigurator(), fileService, applicationStoragePathImpl);
    }

    @Bean
    public CapitaValidationService capitaValidationService() {
        return new CapitaValidationService(stringResource, fileService);
    }

    @Bean
    public CapitaFeatureService capitaFeatureService(CapitaSqlServerService capitaSqlServerService, AccountLicencesFactory accountLicencesFactory) {
        // Each direct @Bean call here also resolves to the container singleton, while the SQL
        // Server service and licence factory arrive as parameters.
        return new CapitaFeatureService(capitaConfigurator(),
                capitaModelIO(),
                capitaTransferModelBuilder(),
                capitaSqlServerService,
                stringResource,
                capitaDiscoveryService(),
                capitaOfflineHandler(),
                capitaToolFinder(),
                capitaValidationService(),
                accountLicencesFactory,
                authenticationServiceFactory);
    }

    @Bean
    public CapitaDiscoveryService capitaDiscoveryService() {
        return new CapitaDiscoveryService(stringResource, fileService, applicationStoragePathImpl);
    }

    @Bean
    public CapitaCredentialsServiceImpl capitaCredentialsServiceImpl() {
        return new CapitaCredentialsServiceImpl(capitaModelIO(), stringResource, authenticationServiceFactory);
    }

    /**
     * The bean is registered under the method name capitaToolFinder, not under the name of its
     * CapitaModuleFinder type, so lookups by name must use capitaToolFinder.
     */
    @Bean
    public CapitaModuleFinder capitaToolFinder() {
        return new CapitaModuleFinder();
    }

    @Bean
    public CapitaDatabaseDumpExecutor capitaDatabaseDumpExecutor(ShellFactory shellFactory) {
        return new CapitaDatabaseDumpExecutor(shellFactory,
                fileService,
                threadControl,
                stringResource);
    }

    @Bean
    public CapitaService capitaService(CapitaFeatureService capitaFeatureService, CapitaDumpingServiceFactory capitaDumpingServiceFactory) {
        return new CapitaService(
                capitaFeatureService,
                fileService,
                threadControl,
                stringResource,
                treePathFactory,
                capitaDumpingServiceFactory);
    }

    @Bean
    CapitaDumpingServiceFactory capitaDumpingServiceFactory(CapitaDatabaseDumpExecutor capitaDatabaseDumpExecutor) {
        return new CapitaDumpingServiceFactory(
                stringResource,
                fileService,
                treePathFactory,
                capitaDatabaseDumpExecutor);
    }
}
