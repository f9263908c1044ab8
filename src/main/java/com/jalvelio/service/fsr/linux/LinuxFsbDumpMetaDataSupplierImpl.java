/*
 * Spring-registered implementation that always returns an empty, immutable list and never reads
 * the cancellation token.
 */
package com.jalvelio.service.fsr.linux;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.meta.MetaDataItem;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class LinuxFsbDumpMetaDataSupplierImpl implements LinuxFsbDumpMetaDataSupplier {

    @Override
    public List<MetaDataItem> getFsbDumpMetaData(CancellationToken cancellationToken) {
        return Collections.emptyList();
    }
}
