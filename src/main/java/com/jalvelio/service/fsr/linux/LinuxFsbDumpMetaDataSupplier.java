/*
 * Contract for returning a list of MetaDataItem values for an FsbDump, given a cancellation token.
 */
package com.jalvelio.service.fsr.linux;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.meta.MetaDataItem;

import java.util.List;

interface LinuxFsbDumpMetaDataSupplier {

    List<MetaDataItem> getFsbDumpMetaData(CancellationToken cancellationToken);
}
