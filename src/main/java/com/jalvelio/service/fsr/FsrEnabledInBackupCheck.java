/*
 * Tells whether full system recovery was switched on in a given backup. FsrMetaLookup reads the
 * model that the backup stored as a meta item.
 */
package com.jalvelio.service.fsr;

import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.dto.fsr.FsrTransferModel;

import java.io.IOException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FsrEnabledInBackupCheck
{
    private final FsrMetaLookup metaLookup;

    @Autowired
    public FsrEnabledInBackupCheck(FsrMetaLookup metaLookup)
    {
        this.metaLookup = metaLookup;
    }

    public boolean isEnabled(MetaInput backupMetaInput) throws IOException
    {
        // a backup without the model meta item counts as disabled
        Optional<FsrTransferModel> fsrTransferModel = metaLookup.findModel(backupMetaInput);
        // An IOException from reading or parsing the meta item reaches the caller; it is not
        // treated as disabled.
        return fsrTransferModel.map(FsrTransferModel::isEnabled).orElse(false);
    }
}
