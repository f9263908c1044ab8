/*
 * Builds one Context per archiving task, holding the task's input and analysis messenger holder
 * plus a fresh issue collector, cancellation token and status text, and hands the services
 * injected into this component to each tasklet. A caller calls create once per task, reads the
 * tracker, token and status accessors, and asks getTaskletFactory for the factory that makes the
 * tasklets. Every tasklet from one context shares that context's tracker, token and status text,
 * so an issue or cancel recorded there is seen by all of them.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.common.issue.IssueTracker;
import com.jalvelio.messages.TaskMessengerFactory;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.service.account.BackupAccountEnabledCheck;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.tasks.Tasklet;
import com.talrotro.archiving.ArchivingFeature;
import com.talrotro.archiving.RehydrationServiceContextService;
import com.talrotro.archiving.RehydrationServiceMock;

import java.time.Instant;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Makes what one archiving task shares with its tasklet: the issue tracker, the cancellation token,
 * the status text and the factory of the tasklet that does the run.
 */
@Component
public class ArchivingTaskletContextFactory {
    /**
     * Services shared by every context this factory creates; none of them is held per task.
     */
    private final StringResource strRes;
    private final ArchivingFeature archivingFeature;
    private final FeatureLicenceCheck featureLicenceCheck;
    private final BackupAccountResolverFactory backupAccountResolverFactory;
    private final RehydrationServiceContextService rehydrationServiceContextService;
    private final ArchivingEntityStores entityStores;
    private final SecurityServiceProvider securityServiceProvider;
    private final TreePathFactory treePathFactory;
    private final ItemStubControl stubControl;

    @Autowired
    ArchivingTaskletContextFactory(StringResource strRes, ArchivingFeature archivingFeature,
                                   FeatureLicenceCheck featureLicenceCheck,
                                   BackupAccountResolverFactory backupAccountResolverFactory,
                                   RehydrationServiceContextService rehydrationServiceContextService,
                                   ArchivingEntityStores entityStores, SecurityServiceProvider securityServiceProvider,
                                   TreePathFactory treePathFactory, ItemStubControl stubControl) {
        this.strRes = strRes;
        this.archivingFeature = archivingFeature;
        this.featureLicenceCheck = featureLicenceCheck;
        this.backupAccountResolverFactory = backupAccountResolverFactory;
        this.rehydrationServiceContextService = rehydrationServiceContextService;
        this.entityStores = entityStores;
        this.securityServiceProvider = securityServiceProvider;
        this.treePathFactory = treePathFactory;
        this.stubControl = stubControl;
    }

    /**
     * Each call gives an independent Context, so two tasks never share an issue tracker, token or
     * status text.
     */
    public Context create(ArchivingTaskInput input, ArchivingTaskMessenger.AnalysisMessenger.Holder analysisMessengerHolder) {
        return new Context(input, analysisMessengerHolder);
    }

    /**
     * One task's shared state. Each run of the task gets a new tasklet from getTaskletFactory().
     */
    public class Context {
        private final ArchivingTaskInput input;
        private final ArchivingTaskMessenger.AnalysisMessenger.Holder analysisMessengerHolder;
        /**
         * Returned as the narrower IssueTracker by getIssueTracker, but passed whole to each
         * tasklet.
         */
        private final IssueCollector issueTracker = new IssueCollector();
        /**
         * The same token goes to every tasklet, its backup account resolver and its rehydration
         * context, so one cancel reaches all of them.
         */
        private final CancellationToken cancellationToken = new CancellationToken();
        private final StatusText statusText = new StatusText();

        private Context(ArchivingTaskInput input, ArchivingTaskMessenger.AnalysisMessenger.Holder analysisMessengerHolder) {
            this.input = input;
            this.analysisMessengerHolder = analysisMessengerHolder;
        }

        public IssueTracker getIssueTracker() {
            return issueTracker;
        }

        public CancellationToken getCancellationToken() {
            return cancellationToken;
        }

        /**
         * The messenger writes through this method reference and getSimpleTaskStatusText reads the
         * same StatusText, so the status set by the messenger is the one the simple task status
         * shows.
         */
        public TaskMessengerFactory.StatusText getTaskMessengerStatusText() {
            return statusText::set;
        }

        public Supplier<String> getSimpleTaskStatusText() {
            return statusText::get;
        }

        public Tasklet.Factory getTaskletFactory() {
            return new Tasklet.Factory() {
                @Override
                public String getTaskName() {
                    // A fixed name, the same for every tasklet this factory makes.
                    return "Archiving";
                }

                // Called once per run with that run's start time; it builds a new backup account
                // resolver and rehydration context tied to this context's token, while the input,
                // tracker, status text and messenger holder stay those of the context.
                @Override
                public Tasklet create(Instant startTime) {
                    // The resolver gets the enabled check from BackupAccountEnabledCheck.enabled,
                    // and the rehydration context is made from the start time, the input's setting
                    // store and the token.
                    return new ArchivingTasklet(strRes, input, issueTracker, cancellationToken, statusText,
                            archivingFeature, featureLicenceCheck,
                            backupAccountResolverFactory.builder()
                                    .cancellationToken(cancellationToken)
                                    .accountEnabledCheck(BackupAccountEnabledCheck.enabled(strRes))
                                    .build(),
                            rehydrationServiceContextService.create(startTime, input.getSettingStore(),
                                    cancellationToken, new RehydrationServiceMock()),
                            new ArchivingTaskResultLogger(strRes), startTime, entityStores,
                            securityServiceProvider, treePathFactory, stubControl, analysisMessengerHolder);
                }
            };
        }
    }
}
