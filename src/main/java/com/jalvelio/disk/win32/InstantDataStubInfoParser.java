package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;

import java.io.IOException;
import java.util.Arrays;

/**
 * Checks that stub data starts with the InstantData signature and is long enough for its fields
 * and its state section.
 */
class InstantDataStubInfoParser {
    private static final int MINIMUM_LENGTH = InstantDataStubInfo.LENGTH;

    private final StringResource strRes;

    InstantDataStubInfoParser(StringResource strRes) {
        this.strRes = strRes;
    }

    InstantDataStubInfo parse(byte[] data) throws IOException {
        byte[] signature = InstantDataStubInfo.SIGNATURE_BYTES;
        if (data.length < MINIMUM_LENGTH || !Arrays.equals(Arrays.copyOf(data, signature.length), signature)) {
            throw new IOException(strRes.getString("invalid.instant.data.stub"));
        }
        return new InstantDataStubInfo(data);
    }
}
