/*
 * Builds the FeaturesModel that reports what the agent can back up, gathering one section per
 * feature from the injected feature services. The filters and local-copy sections are set on every
 * call, and most other sections are set only when their service is present and its helper returns
 * a value. When VSS is unsupported, the method returns early with at most the FSR section added.
 * Otherwise it queries the VSS writers once and passes the resulting Optional tree model to the
 * generic VSS, system state, FSR, Exchange, Hyper-V and SQL helpers. A failed writer query is
 * recorded as an error key rather than aborting the build.
 */
package com.jalvelio.agentservice.services;

import com.jalvelio.agentservice.services.utils.ExchangeServiceUtils;
import com.jalvelio.agentservice.services.utils.FsrServiceUtils;
import com.jalvelio.agentservice.services.utils.GenericVssServiceUtils;
import com.jalvelio.agentservice.services.utils.HyperVServiceUtils;
import com.jalvelio.agentservice.services.utils.SqlServiceUtils;
import com.jalvelio.agentservice.services.utils.SystemStateServiceUtils;
import com.jalvelio.capita.services.CapitaFeatureService;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.features.FeaturesModel;
import com.jalvelio.dto.features.ModelContainer;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.service.exchange.ExchangeFeatureService;
import com.jalvelio.service.filters.FilterFeatureService;
import com.jalvelio.service.fsr.common.FsrFeature;
import com.jalvelio.service.generic.GenericVssFeature;
import com.jalvelio.service.hyperv.HyperVFeature;
import com.jalvelio.service.local.LocalFeatureService;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.jalvelio.service.network.NetworkFeatureService;
import com.jalvelio.service.sql.SqlFeatureService;
import com.jalvelio.service.systemstate.SystemStateFeature;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FeaturesService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FeaturesService.class);

    private final VolumeShadowCopyService vssService;
    private final GenericVssFeature genericVssFeature;
    /**
     * Spring injects an empty Optional when no bean of the type exists, and getFeatures then
     * leaves the matching builder section unset.
     */
    private final Optional<FsrFeature> fsrFeatureService;
    private final SystemStateFeature systemStateFeature;

    private final Optional<ExchangeFeatureService> exchangeFeatureService;
    private final Optional<HyperVFeature> hypervFeatureService;
    private final Optional<SqlFeatureService> sqlFeatureService;
    private final Optional<LocalFeatureService> localFeatureService;
    private final Optional<NetworkFeatureService> networkFeatureService;

    private final Optional<CapitaFeatureService> capitaFeatureService;
    private final FilterFeatureService filterFeatureService;

    private final LocalCopyFeatureService localCopyFeatureService;

    private final StringResource strRes;
    private final SettingStore settingStore;

    @Autowired
    FeaturesService(final SettingStore settingStore,
                    final VolumeShadowCopyService vssService,
                    final GenericVssFeature genericVssFeature,
                    final Optional<FsrFeature> fsrFeatureService,
                    final SystemStateFeature systemStateFeature,
                    final Optional<ExchangeFeatureService> exchangeFeatureService,
                    final Optional<HyperVFeature> hypervFeatureService,
                    final Optional<SqlFeatureService> sqlFeatureService,
                    final Optional<LocalFeatureService> localFeatureService,
                    final Optional<NetworkFeatureService> networkFeatureService,
                    final Optional<CapitaFeatureService> capitaFeatureService,
                    final FilterFeatureService filterFeatureService,
                    final LocalCopyFeatureService localCopyFeatureService,
                    final StringResource strRes) {
        this.settingStore = settingStore;
        this.vssService = vssService;
        this.genericVssFeature = genericVssFeature;
        this.fsrFeatureService = fsrFeatureService;
        this.systemStateFeature = systemStateFeature;
        this.exchangeFeatureService = exchangeFeatureService;
        this.hypervFeatureService = hypervFeatureService;
        this.sqlFeatureService = sqlFeatureService;
        this.localFeatureService = localFeatureService;
        this.networkFeatureService = networkFeatureService;
        this.capitaFeatureService = capitaFeatureService;
        this.filterFeatureService = filterFeatureService;
        this.localCopyFeatureService = localCopyFeatureService;
        this.strRes = strRes;
    }

    /**
     * The beta flag reaches only the generic VSS helper. Every section is assembled synchronously
     * in the calling thread, including the VSS writer query.
     */
    public FeaturesModel getFeatures(final boolean beta) {
        // Error keys collected here are attached only on the VSS path, because the early return
        // skips globalErrors.
        final List<String> globalErrors = Lists.newArrayList();

        final FeaturesModel.Builder builder = FeaturesModel.builder();
        // buildContainer calls the supplier immediately, so an exception from getTransferModel
        // propagates out of getFeatures.
        builder.filters(buildContainer(filterFeatureService::getTransferModel));

        // Local and network sections need both isSupported and isEnabled to be true; failing
        // either check leaves the section unset.
        localFeatureService
                .filter(LocalFeatureService::isSupported)
                .filter(LocalFeatureService::isEnabled)
                .map(localFeature -> buildContainer(() -> localFeature.getTransferModel(true)))
                .ifPresent(builder::local);
        networkFeatureService
                .filter(NetworkFeatureService::isSupported)
                .filter(NetworkFeatureService::isEnabled)
                .map(netFeature -> buildContainer(() -> netFeature.getTransferModel(true)))
                .ifPresent(builder::network);
        // flatMap means an empty result from getTransferModules leaves the capita section unset.
        // The supplier only returns the model already fetched.
        capitaFeatureService
                .flatMap(this::getCapitaModel)
                .map(capitaModel -> buildContainer(() -> capitaModel))
                .ifPresent(builder::capita);

        builder.localCopy(buildContainer(localCopyFeatureService::getModel));

        // Without VSS, only FSR is offered, with an empty tree model. The VSS-dependent sections
        // and the global errors are skipped.
        if (!vssService.isSupported()) {
            fsrFeatureService
                    .flatMap((service) -> getFsrModelContainerBuilder(service, Optional.empty()))
                    .ifPresent(builder::fsr);
            return builder.build();
        }

        // The writer tree is fetched once here and shared by all later helpers, so no helper
        // repeats the VSS query.
        final VssBackupSpec vssBackupSpec = VssBackupSpec.discoverAll();
        final Optional<VssTreeModel> vssTreeModel = getVssTreeModel(vssBackupSpec);
        // A missing tree does not stop the build. The helpers below still run and receive the
        // empty Optional.
        if (!vssTreeModel.isPresent()) {
            globalErrors.add("vss.failed.retrieval.writers");
        }

        new GenericVssServiceUtils(genericVssFeature, beta, vssTreeModel).getGenericModel().ifPresent(builder::vss);
        new SystemStateServiceUtils(systemStateFeature, vssTreeModel).getSystemStateTransferModel().ifPresent(builder::systemState);

        // Unlike the no-VSS branch, FSR here receives the discovered writer tree.
        fsrFeatureService
                .flatMap((service) -> getFsrModelContainerBuilder(service, vssTreeModel))
                .ifPresent(builder::fsr);

        exchangeFeatureService
                .map((service) -> new ExchangeServiceUtils(service, vssTreeModel))
                .flatMap(ExchangeServiceUtils::getExchangeTransferModel)
                .ifPresent(builder::exchange);
        hypervFeatureService
                .map((service) -> new HyperVServiceUtils(service, strRes, vssTreeModel))
                .flatMap(HyperVServiceUtils::getHyperVTransferModel)
                .ifPresent(builder::hyperv);
        sqlFeatureService
                .map((service) -> new SqlServiceUtils(service, vssTreeModel))
                .flatMap(SqlServiceUtils::getSqlTransferModel)
                .ifPresent(builder::sql);

        return builder.globalErrors(globalErrors).build();
    }

    /**
     * Adapts FsrServiceUtils to a flatMap-friendly function and adds the setting store the FSR
     * helper needs.
     */
    private Optional<ModelContainer.Builder<FsrTransferModel>> getFsrModelContainerBuilder(
            final FsrFeature fsrFeatureService,
            final Optional<VssTreeModel> treeModel) {
        return new FsrServiceUtils(fsrFeatureService, settingStore, treeModel).getFsrTransferModel();
    }

    private Optional<CapitaModel> getCapitaModel(CapitaFeatureService capitaFeatureService) {
        return capitaFeatureService.getTransferModules();
    }

    /**
     * A fresh client is opened for each call and closed by try-with-resources. Any exception from
     * creating, initialising, reading or closing it is logged and turned into an empty result. The
     * local cancellation token is not cancelled anywhere in this class.
     */
    private Optional<VssTreeModel> getVssTreeModel(final VssBackupSpec vssBackupSpec) {
        final CancellationToken cancellationToken = new CancellationToken();
        try (final VssClient client = vssService.createIssueIgnoringClient()) {
            client.initializeForBackup(cancellationToken, vssBackupSpec);
            return Optional.of(client.getWriterModel());
        } catch (final Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return Optional.empty();
        }
    }

    /**
     * Wraps the supplied model in a container marked AVAILABLE without checking the model. The
     * supplier runs eagerly, during this call.
     */
    private <T> ModelContainer.Builder<T> buildContainer(final Supplier<T> modelProvider) {
        return ModelContainer.container(ModelContainer.Status.AVAILABLE)
                .withModel(modelProvider.get());
    }
}
