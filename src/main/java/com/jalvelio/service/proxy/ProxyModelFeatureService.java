/*
 * Loads and saves the proxy settings through ProxyModelIO and publishes them as a metadata item
 * named ProxyModel.json. Failures do not propagate: loading falls back to a disabled model, saving
 * reports false, and metadata export yields an empty Optional, each after logging.
 */
package com.jalvelio.service.proxy;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.settings.SettingStore;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyModelFeatureService implements MetaDataService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyModelFeatureService.class);

    private final ProxyModelIO proxyModelIO;
    private final TreePathFactory treePathFactory;
    private final StringResource strRes;

    public ProxyModelFeatureService(final ProxyModelIO proxyModelIO, final TreePathFactory treePathFactory, final StringResource strRes) {
        this.proxyModelIO = proxyModelIO;
        this.treePathFactory = treePathFactory;
        this.strRes = strRes;
    }

    public ProxyModel getProxyModel() {
        // IOException is caught first and logged as a load failure; any other exception during
        // load is logged as a credentials decryption failure. Either way the caller gets a
        // disabled model, not null.
        try {
            return proxyModelIO.load();
        } catch (final IOException ex) {
            LOGGER.warn(strRes.getString("proxy.could.not.load.model"), ex);
        } catch (final Exception ex) {
            LOGGER.warn(strRes.getString("proxy.could.not.decrypt.credentials"), ex);
        }
        return ProxyModel.newDisabledInstance();
    }

    public boolean setProxyModel(final ProxyModel proxy) {
        try {
            // Returns true only when save completes without throwing; the two catch branches
            // separate I/O failures from credential encryption failures in the log.
            proxyModelIO.save(proxy);
            return true;
        } catch (final IOException ex) {
            LOGGER.warn(strRes.getString("proxy.could.not.save.model"), ex);
        } catch (final Exception e) {
            LOGGER.warn(strRes.getString("proxy.could.not.encrypt.credentials"), e);
        }
        return false;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isEnabled(final SettingStore store) {
        // The setting store is not consulted; each call reloads the model, so a load failure
        // reports the feature as disabled.
        return getProxyModel().isEnabled();
    }

    @Override
    public Optional<MetaDataItem> metaData() {
        final String resourceName = "ProxyModel.json";
        try {
            // The item pairs the tree path for ProxyModel.json with the serialized model bytes;
            // both catch branches log the same message and return empty.
            return Optional.of(new MetaDataItem(
                    treePathFactory.create(resourceName),
                    proxyModelIO.toBytes()));
        } catch (final IOException exception) {
            LOGGER.error(strRes.getString("json.failed.read.0"), resourceName, exception);
            return Optional.empty();
        } catch (Exception ex) {
            LOGGER.error(strRes.getString("json.failed.read.0"), resourceName, ex);
            return Optional.empty();
        }
    }
}
