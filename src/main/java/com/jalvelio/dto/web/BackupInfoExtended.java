/*
 * Immutable holder of the per-feature transfer models of one backup, which Jackson builds from
 * JSON through the annotated constructor. Each field is an Optional that is never null, because a
 * null argument becomes empty. The vss model may arrive as any model of the generic package, and
 * it is converted to the dto.vss subclass. The no-argument constructor delegates with all eight
 * models empty.
 */
package com.jalvelio.dto.web;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.dto.hyperv.HyperVTransferModel;
import com.jalvelio.dto.local.LocalTransferModel;
import com.jalvelio.dto.networks.NetworkTransferModel;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.dto.vss.GenericVssTransferModel;

import java.util.Optional;

/**
 * The feature models stored with one backup, for the restore screens. Absent models are empty.
 */
public class BackupInfoExtended {

    private final Optional<LocalTransferModel> local;
    private final Optional<NetworkTransferModel> network;
    private final Optional<GenericVssTransferModel> vss;
    private final Optional<FsrTransferModel> fsr;
    private final Optional<SqlTransferModel> sql;
    private final Optional<ExchangeTransferModel> exchange;
    private final Optional<HyperVTransferModel> hyperV;
    private final Optional<SystemStateTransferModel> systemState;

    /** No feature models: the backup could not be read. */
    public BackupInfoExtended() {
        // The arguments follow the main constructor's parameter order: local, network, vss, fsr,
        // sql, exchange, hyperV, systemState.
        this(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    }

    /**
     * The vss parameter takes a wildcard type, so it accepts a model of the generic package as
     * well as one of its dto.vss subclass.
     */
    @JsonCreator
    public BackupInfoExtended(@JsonProperty("local") Optional<LocalTransferModel> local,
                              @JsonProperty("network") Optional<NetworkTransferModel> network,
                              @JsonProperty("vss") Optional<? extends com.jalvelio.dto.vss.generic.GenericVssTransferModel> vss,
                              @JsonProperty("fsr") Optional<FsrTransferModel> fsr,
                              @JsonProperty("sql") Optional<SqlTransferModel> sql,
                              @JsonProperty("exchange") Optional<ExchangeTransferModel> exchange,
                              @JsonProperty("hyperV") Optional<HyperVTransferModel> hyperV,
                              @JsonProperty("systemState") Optional<SystemStateTransferModel> systemState) {
        // A null Optional is replaced by empty here and on each line below, so no getter returns
        // null.
        this.local = local != null ? local : Optional.empty();
        this.network = network != null ? network : Optional.empty();
        // map applies GenericVssTransferModel.of only to a present model. A dto.vss instance is
        // kept as it is; any other model is copied into a new one with the same writers and
        // selection model. An empty Optional stays empty.
        this.vss = vss != null ? vss.map(GenericVssTransferModel::of) : Optional.empty();
        this.fsr = fsr != null ? fsr : Optional.empty();
        this.sql = sql != null ? sql : Optional.empty();
        this.exchange = exchange != null ? exchange : Optional.empty();
        this.hyperV = hyperV != null ? hyperV : Optional.empty();
        this.systemState = systemState != null ? systemState : Optional.empty();
    }

    public Optional<LocalTransferModel> getLocal() {
        return local;
    }

    public Optional<NetworkTransferModel> getNetwork() {
        return network;
    }

    /**
     * When present, the model is always of the dto.vss subclass, whatever type the constructor
     * received.
     */
    public Optional<GenericVssTransferModel> getVss() {
        return vss;
    }

    public Optional<FsrTransferModel> getFsr() {
        return fsr;
    }

    public Optional<SqlTransferModel> getSql() {
        return sql;
    }

    public Optional<ExchangeTransferModel> getExchange() {
        return exchange;
    }

    public Optional<HyperVTransferModel> getHyperV() {
        return hyperV;
    }

    public Optional<SystemStateTransferModel> getSystemState() {
        return systemState;
    }
}
