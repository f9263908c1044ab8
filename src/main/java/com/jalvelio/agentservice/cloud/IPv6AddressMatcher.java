/*
 * Matches IPv6 addresses by filling the 16-byte address and mask held by AbstractIPAddressMatcher,
 * either from given byte arrays or by parsing a literal. parse walks the colon-separated hextets
 * and writes each one as two big-endian bytes. A single empty hextet (the "::" elision) or "*"
 * stands for all the missing hextets, and "*" also zeroes the mask over that span. A second
 * elision or wildcard is rejected.
 */
package com.jalvelio.agentservice.cloud;

import com.google.common.base.Preconditions;
import com.talrotro.shared.util.StringUtil;

import java.util.Arrays;

class IPv6AddressMatcher extends AbstractIPAddressMatcher {
    IPv6AddressMatcher(byte[] address, byte[] mask) {
        super(address, mask);
        Preconditions.checkArgument(address.length == 16);
    }

    IPv6AddressMatcher(String ipAddress) {
        super(16, ipAddress);
    }

    @Override
    protected void parse(String s) {
        // For "::" the method returns before writing anything, so address and mask keep whatever
        // values they already held.
        String str = IPParseUtil.convertIPv6LiteralNet(s);
        if ("::".equals(str)) {
            return;
        }
        // Trimming one colon from a leading or trailing "::" leaves a single empty hextet to mark
        // the elision.
        if (str.startsWith("::")) {
            str = str.substring(1);
        }
        if (str.endsWith("::")) {
            str = str.substring(0, str.length() - 1);
        }
        String[] hextets = StringUtil.splitToArray(str, ':');
        if (hextets.length > 8) {
            throw new IllegalArgumentException();
        }
        int expansionCount = 0;
        int j = 0;
        for (int i = 0; i < hextets.length; i++) {
            int expandedHextets = 8 - hextets.length;
            if (hextets[i].isEmpty()) {
                if (expansionCount > 0) {
                    throw new IllegalArgumentException("Ambiguous elision");
                }
                expansionCount += expandedHextets;
                // The empty hextet stands for itself plus the missing ones. For "1::2" there are 3
                // hextets, so 5 are missing and j skips (5+1)*2 = 12 bytes, going from 2 to 14.
                j += (expandedHextets + 1) * 2;
            } else if ("*".equals(hextets[i])) {
                if (expansionCount > 0) {
                    throw new IllegalArgumentException("Ambiguous wildcard");
                }
                expansionCount += expandedHextets;
                // For "fe80:*" the mask is zeroed from byte 2 to byte 16, which covers the 7
                // hextets that the wildcard stands for.
                Arrays.fill(this.mask, j, j + ((expandedHextets + 1) * 2), (byte) 0);
                j += (expandedHextets + 1) * 2;
            } else {
                int hextet = IPParseUtil.strictParseHexadecimalHextet(hextets[i]);
                this.address[j++] = (byte) (hextet >> 8);
                this.address[j++] = (byte) hextet;
            }
        }
    }
}
