/*
 * Exposes the keyring file to the metadata mechanism as a Spring service. It always reports itself
 * supported and enabled, whatever the settings store holds. metaData pairs the still-encrypted
 * file bytes with a tree path built from the literal "keyring.json", or returns empty when the
 * file is absent or unreadable.
 */
package com.jalvelio.keyring;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.settings.SettingStore;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KeyringService implements MetaDataService {

    private final KeyringIO keyringIO;
    private final TreePathFactory treePathFactory;

    @Autowired
    public KeyringService(KeyringIO keyringIO, TreePathFactory treePathFactory) {
        this.keyringIO = keyringIO;
        this.treePathFactory = treePathFactory;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isEnabled(SettingStore settingStore) {
        return true;
    }

    @Override
    public Optional<MetaDataItem> metaData() {
        // The path comes from the fixed file name, not from the model name that KeyringIO uses.
        return keyringIO.getEncryptedBytes()
                .map(bytes -> new MetaDataItem(treePathFactory.create("keyring.json"), bytes));
    }

}
