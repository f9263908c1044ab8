/*
 * Spring configuration that wires the email-notification services together. Shared collaborators
 * are field-injected, and each @Bean method builds one service by calling the others. Inside a
 * @Configuration class those calls return the container's single bean, so the feature service,
 * credential service and test service all share one EmailNotificationModelIO, template engine and
 * security.
 */
package com.jalvelio.service.email;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.brand.BrandInformationModel;
import com.jalvelio.common.file.FileService;
import com.jalvelio.service.authentication.AuthenticationServiceFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.thymeleaf.TemplateEngine;

@Configuration
@ComponentScan
public class EmailNotificationFeatureConfig {

        @Autowired
        public TemplateEngineFactory templateEngineFactory;

        @Autowired
        public BrandInformationModel brandInformationModel;

        @Autowired
        public TreePathFactory treePathFactory;

        @Autowired
        public StringResource stringResource;

        @Autowired
        public ObjectMapper objectMapper;

        @Autowired
        public FileService fileService;

        @Autowired
        public AuthenticationServiceFactory authenticationServiceFactory;

        @Bean
        public EmailNotificationFactory emailNotificationFactory() {
                return new EmailNotificationFactory();
        }

        @Bean
        public TemplateEngine htmlTemplateEngine() {
                // The HTML engine is built over the "templates" location and shared by the
                // notification and test-mail services.
                return templateEngineFactory.templateEngine("templates");
        }

        @Bean
        public EmailNotificationSecurity emailNotificationSecurity() {
                // create() with no argument gives the default authentication service; key-specific
                // services are built elsewhere, where a settings key is at hand.
                return new EmailNotificationSecurity(authenticationServiceFactory.create());
        }

        @Bean
        public EmailNotificationModelIO emailNotificationModelIO() {
                // Calling emailNotificationSecurity() here gets the container's bean, so model
                // reads and writes use the same security instance as other consumers.
                return new EmailNotificationModelIO(treePathFactory, objectMapper, fileService,
                                stringResource, emailNotificationSecurity());
        }

        /**
         * The parameter is injected by the container and is passed on instead of the field of the
         * same name.
         */
        @Bean
        public EmailNotificationFeatureService emailNotificationFeatureService(
                        BrandInformationModel brandInformationModel) {
                return new EmailNotificationFeatureService(emailNotificationModelIO(),
                                emailNotificationTestService(), brandInformationModel, treePathFactory, objectMapper,
                                fileService, stringResource, emailNotificationUpgradeService(),
                                authenticationServiceFactory);
        }


        @Bean
        public EmailNotificationService emailNotificationService(
                        EmailNotificationFeatureService emailNotificationFeatureService) {
                // Notification sending reads its settings through the feature service rather than
                // touching the model file directly.
                return new EmailNotificationService(stringResource, emailNotificationFeatureService,
                                htmlTemplateEngine(), fileService, emailNotificationFactory(), treePathFactory);
        }

        @Bean
        EmailNotificationTestService emailNotificationTestService() {
                return new EmailNotificationTestService(stringResource, brandInformationModel, htmlTemplateEngine(),
                                fileService);
        }

        @Bean
        EmailNotificationCredentialServiceImpl emailNotificationCredentialServiceImpl() {
                // Registered as a bean of type CredentialsService, so key-rotation code can reach
                // it through that interface although the class is package-private.
                return new EmailNotificationCredentialServiceImpl(stringResource, treePathFactory, objectMapper, fileService,
                    authenticationServiceFactory);
        }

        @Bean
        EmailNotificationUpgradeService emailNotificationUpgradeService() {
                return new EmailNotificationUpgradeService();
        }

}
