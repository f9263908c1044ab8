/*
 * Aggregates one container per backup feature, plus a list of global errors, into a single
 * JSON-transferable object. The constructor is the only place fields are set, and it replaces
 * every null argument with an empty list or a fresh ModelContainer. Because of that, none of the
 * getters ever returns null, whether the object came from Jackson with keys missing or from the
 * nested Builder with setters skipped. The Builder takes ModelContainer builders, builds them as
 * soon as each setter is called, and hands the results to the same constructor. Equality and
 * hashing cover all thirteen fields.
 */
package com.jalvelio.dto.features;

import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.dto.filters.FiltersModel;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.dto.hyperv.HyperVTransferModel;
import com.jalvelio.dto.local.LocalTransferModel;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.dto.networks.NetworkTransferModel;
import com.jalvelio.dto.orarman.OracleRmanModel;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.dto.vss.generic.GenericVssTransferModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * An empty globalErrors collection is left out of the JSON. Reading it back gives null, which the
 * constructor turns into an empty list again, so the round trip still compares equal.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class FeaturesModel {
    private final Collection<String> globalErrors;
    private final ModelContainer<FiltersModel> filtersModel;
    private final ModelContainer<LocalTransferModel> localModel;
    private final ModelContainer<NetworkTransferModel> networkModel;
    private final ModelContainer<FsrTransferModel> fsrModel;
    private final ModelContainer<GenericVssTransferModel> vssModel;
    private final ModelContainer<SystemStateTransferModel> systemStateModel;
    private final ModelContainer<ExchangeTransferModel> exchangeModel;
    private final ModelContainer<HyperVTransferModel> hypervModel;
    private final ModelContainer<SqlTransferModel> sqlModel;
    private final ModelContainer<CapitaModel> capitaModel;
    private final ModelContainer<OracleRmanModel> oracleRmanModel;
    private final ModelContainer<LocalCopyModel> localCopyModel;

    /**
     * Jackson passes null for every key absent from the input, because no parameter is marked
     * required; the null handling below covers that case.
     */
    @JsonCreator
    public FeaturesModel(@JsonProperty("globalErrors") Collection<String> globalErrors,
                         @JsonProperty("filtersModel") ModelContainer<FiltersModel> filtersModel,
                         @JsonProperty("localModel") ModelContainer<LocalTransferModel> localModel,
                         @JsonProperty("networkModel") ModelContainer<NetworkTransferModel> networkModel,
                         @JsonProperty("fsrModel") ModelContainer<FsrTransferModel> fsrModel,
                         @JsonProperty("vssModel") ModelContainer<GenericVssTransferModel> vssModel,
                         @JsonProperty("systemStateModel") ModelContainer<SystemStateTransferModel> systemStateModel,
                         @JsonProperty("exchangeModel") ModelContainer<ExchangeTransferModel> exchangeModel,
                         @JsonProperty("hypervModel") ModelContainer<HyperVTransferModel> hypervModel,
                         @JsonProperty("sqlModel") ModelContainer<SqlTransferModel> sqlModel,
                         @JsonProperty("capitaModel") ModelContainer<CapitaModel> capitaModel,
                         @JsonProperty("localCopyModel") ModelContainer<LocalCopyModel> localCopyModel,
                         @JsonProperty("oracleRmanModel") ModelContainer<OracleRmanModel> oracleRmanModel
    ) {
        // The collection passed in is kept by reference, not copied. When none is given, the
        // shared immutable empty list is used, so adding to the result of getGlobalErrors() then
        // throws UnsupportedOperationException.
        this.globalErrors = globalErrors == null ? Collections.emptyList() : globalErrors;
        // Each missing container gets its own new empty instance, so two FeaturesModel objects
        // never share a default container.
        this.filtersModel = filtersModel == null ? new ModelContainer<>() : filtersModel;
        this.localModel = localModel == null ? new ModelContainer<>() : localModel;
        this.networkModel = networkModel == null ? new ModelContainer<>() : networkModel;
        this.fsrModel = fsrModel == null ? new ModelContainer<>() : fsrModel;
        this.vssModel = vssModel == null ? new ModelContainer<>() : vssModel;
        this.systemStateModel = systemStateModel == null ? new ModelContainer<>() : systemStateModel;
        this.exchangeModel = exchangeModel == null ? new ModelContainer<>() : exchangeModel;
        this.hypervModel = hypervModel == null ? new ModelContainer<>() : hypervModel;
        this.sqlModel = sqlModel == null ? new ModelContainer<>() : sqlModel;
        this.capitaModel = capitaModel == null ? new ModelContainer<>() : capitaModel;
        this.localCopyModel = localCopyModel == null ? new ModelContainer<>() : localCopyModel;
        this.oracleRmanModel = oracleRmanModel == null ? new ModelContainer<>() : oracleRmanModel;
    }

    public Collection<String> getGlobalErrors() {
        return globalErrors;
    }

    public ModelContainer<FiltersModel> getFiltersModel() {
        return filtersModel;
    }

    public ModelContainer<LocalTransferModel> getLocalModel() {
        return localModel;
    }

    public ModelContainer<NetworkTransferModel> getNetworkModel() {
        return networkModel;
    }

    public ModelContainer<FsrTransferModel> getFsrModel() {
        return fsrModel;
    }

    public ModelContainer<GenericVssTransferModel> getVssModel() {
        return vssModel;
    }

    public ModelContainer<SystemStateTransferModel> getSystemStateModel() {
        return systemStateModel;
    }

    public ModelContainer<ExchangeTransferModel> getExchangeModel() {
        return exchangeModel;
    }

    /**
     * The getter's name implies the key "hyperVModel". The explicit name keeps the JSON key as
     * "hypervModel", the key the constructor reads, so the container is written only once.
     */
    @JsonProperty("hypervModel")
    public ModelContainer<HyperVTransferModel> getHyperVModel() {
        return hypervModel;
    }

    public ModelContainer<SqlTransferModel> getSqlModel() {
        return sqlModel;
    }

    public ModelContainer<CapitaModel> getCapitaModel() {
        return capitaModel;
    }

    public ModelContainer<LocalCopyModel> getLocalCopyModel() {
        return localCopyModel;
    }

    public ModelContainer<OracleRmanModel> getOracleRmanModel() {
        return oracleRmanModel;
    }

    @Override
    public String toString() {
        return "FeaturesModel{" +
                "globalErrors=" + globalErrors +
                ", filtersModel=" + filtersModel +
                ", localModel=" + localModel +
                ", networkModel=" + networkModel +
                ", fsrModel=" + fsrModel +
                ", vssModel=" + vssModel +
                ", systemStateModel=" + systemStateModel +
                ", exchangeModel=" + exchangeModel +
                ", hypervModel=" + hypervModel +
                ", sqlModel=" + sqlModel +
                ", capitaModel=" + capitaModel +
                ", oracleRmanModel=" + oracleRmanModel +
                ", localCopyModel=" + localCopyModel +
                '}';
    }

    /**
     * The fields are never null after construction, so the null tolerance of Objects.equals is
     * never exercised here. Two models are equal only when all thirteen fields match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FeaturesModel that = (FeaturesModel) o;
        return Objects.equals(globalErrors, that.globalErrors) &&
                Objects.equals(filtersModel, that.filtersModel) &&
                Objects.equals(localModel, that.localModel) &&
                Objects.equals(networkModel, that.networkModel) &&
                Objects.equals(fsrModel, that.fsrModel) &&
                Objects.equals(vssModel, that.vssModel) &&
                Objects.equals(systemStateModel, that.systemStateModel) &&
                Objects.equals(exchangeModel, that.exchangeModel) &&
                Objects.equals(hypervModel, that.hypervModel) &&
                Objects.equals(sqlModel, that.sqlModel) &&
                Objects.equals(capitaModel, that.capitaModel) &&
                Objects.equals(oracleRmanModel, that.oracleRmanModel) &&
                Objects.equals(localCopyModel, that.localCopyModel);
    }

    @Override
    public int hashCode() {
        // Hashes the same thirteen fields that equals compares, which keeps instances usable as
        // map keys and set members.
        return Objects.hash(globalErrors, filtersModel, localModel, networkModel, fsrModel, vssModel, systemStateModel, exchangeModel, hypervModel, sqlModel, capitaModel, oracleRmanModel, localCopyModel);
    }

    /**
     * Returns a new Builder in which every field is unset, meaning null.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects containers step by step. Any field left null is replaced with an empty default by
     * the FeaturesModel constructor, so a bare builder().build() yields a model with all
     * containers empty.
     */
    public static class Builder {
        private Collection<String> globalErrors;
        private ModelContainer<FiltersModel> filtersModel;
        private ModelContainer<LocalTransferModel> localModel;
        private ModelContainer<NetworkTransferModel> networkModel;
        private ModelContainer<FsrTransferModel> fsrModel;
        private ModelContainer<GenericVssTransferModel> vssModel;
        private ModelContainer<SystemStateTransferModel> systemStateModel;
        private ModelContainer<ExchangeTransferModel> exchangeModel;
        private ModelContainer<HyperVTransferModel> hypervModel;
        private ModelContainer<SqlTransferModel> sqlModel;
        private ModelContainer<CapitaModel> capitaModel;
        private ModelContainer<LocalCopyModel> localCopyModel;
        private ModelContainer<OracleRmanModel> oracleRmanModel;

        /**
         * Private, so a Builder can only be obtained from FeaturesModel.builder().
         */
        private Builder() {
        }

        /**
         * Stores the collection as given. Passing null, or never calling this, results in an empty
         * list.
         */
        public Builder globalErrors(Collection<String> globalErrors) {
            this.globalErrors = globalErrors;
            return this;
        }

        /**
         * Calls build() on the given builder right away, not when FeaturesModel.build runs, and
         * stores the result. A null argument throws NullPointerException. Calling this again
         * replaces the earlier container. The same applies to every container setter below.
         */
        public Builder filters(ModelContainer.Builder<FiltersModel> filtersModel) {
            this.filtersModel = filtersModel.build();
            return this;
        }

        public Builder local(ModelContainer.Builder<LocalTransferModel> localModel) {
            this.localModel = localModel.build();
            return this;
        }

        public Builder network(ModelContainer.Builder<NetworkTransferModel> networkModel) {
            this.networkModel = networkModel.build();
            return this;
        }

        public Builder fsr(ModelContainer.Builder<FsrTransferModel> fsrModel) {
            this.fsrModel = fsrModel.build();
            return this;
        }

        public Builder vss(ModelContainer.Builder<GenericVssTransferModel> vssModel) {
            this.vssModel = vssModel.build();
            return this;
        }

        public Builder systemState(ModelContainer.Builder<SystemStateTransferModel> systemStateModel) {
            this.systemStateModel = systemStateModel.build();
            return this;
        }

        public Builder exchange(ModelContainer.Builder<ExchangeTransferModel> exchangeModel) {
            this.exchangeModel = exchangeModel.build();
            return this;
        }

        /**
         * Fills the field that becomes the JSON key "hypervModel" through the constructor.
         */
        public Builder hyperv(ModelContainer.Builder<HyperVTransferModel> hypervModel) {
            this.hypervModel = hypervModel.build();
            return this;
        }

        public Builder sql(ModelContainer.Builder<SqlTransferModel> sqlModel) {
            this.sqlModel = sqlModel.build();
            return this;
        }

        public Builder capita(ModelContainer.Builder<CapitaModel> capitaModel) {
            this.capitaModel = capitaModel.build();
            return this;
        }

        public Builder localCopy(ModelContainer.Builder<LocalCopyModel> localCopyModel) {
            this.localCopyModel = localCopyModel.build();
            return this;
        }

        /**
         * Last of the container setters. Its field is passed to the constructor after
         * localCopyModel, matching the constructor's parameter order.
         */
        public Builder oracleRman(ModelContainer.Builder<OracleRmanModel> oracleRmanModel) {
            this.oracleRmanModel = oracleRmanModel.build();
            return this;
        }

        /**
         * The arguments follow the constructor's parameter order, which puts localCopyModel before
         * oracleRmanModel. The container types differ, so swapping any two would fail to compile.
         * Calling build again makes another FeaturesModel that shares the same container
         * instances.
         */
        public FeaturesModel build() {
            return new FeaturesModel(
                    globalErrors,
                    filtersModel,
                    localModel,
                    networkModel,
                    fsrModel,
                    vssModel,
                    systemStateModel,
                    exchangeModel,
                    hypervModel,
                    sqlModel,
                    capitaModel,
                    localCopyModel,
                    oracleRmanModel
            );
        }
    }
}
