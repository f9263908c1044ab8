package com.jalvelio.common;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.indexio.ExtraKeyInfo;

import java.util.List;

/**
 * A feature's additions to an index header being written: extra keys its entries use, and extra
 * data of the header itself.
 */
public interface IndexHeaderCustomizer {

    List<ExtraKeyInfo> getKeys();

    ExtraMap getData();
}
