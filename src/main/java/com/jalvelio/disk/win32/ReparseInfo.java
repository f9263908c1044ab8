/*
 * Decodes the substitute name from the payload of a Microsoft reparse point, and gives empty for
 * any other tag. The payload is read little-endian from a private copy.
 */
package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Optional;

class ReparseInfo {
    private final ReparseTag reparseTag;
    private final ByteBuffer data;

    ReparseInfo(ReparseTag reparseTag, byte[] data) {
        this.reparseTag = reparseTag;
        this.data = ByteBuffer.wrap(Arrays.copyOf(data, data.length));
        this.data.order(ByteOrder.LITTLE_ENDIAN);
    }

    Optional<String> getSubstituteName() {
        if (!reparseTag.isMicrosoft()) {
            return Optional.empty();
        }

        data.position(0);
        short substituteNameOffset = data.getShort();
        // The length field counts bytes of UTF-16 text, so halving it gives chars; for example, 24
        // bytes give 12 chars.
        int substituteNameLength = data.getShort() / 2;
        // Mount points have no flags field before their path buffer, while other Microsoft tags
        // such as symbolic links have a 4-byte one. The name therefore starts at 8 or 12 plus its
        // offset.
        int additionalFieldOffset = reparseTag.isMountPoint() ? 0 : 4;
        data.position(8 + additionalFieldOffset + substituteNameOffset);

        int length = 0;
        // Reading stops at the declared length or at the first NUL char, whichever comes first.
        // The buffer holds at least MAX_PATH chars, or the declared length if that is larger.
        char[] chars = new char[Math.max(Win32Constants.MAX_PATH, substituteNameLength)];
        for (; length < substituteNameLength; ++length) {
            char c = data.getChar();
            if (c == 0) {
                break;
            }
            chars[length] = c;
        }
        return Optional.of(new String(chars, 0, length));
    }

    @Override
    public String toString() {
        return "ReparseInfo{\n"
                + "   reparseTag=" + Integer.toHexString(reparseTag.getValue()) + "\n"
                + "   substituteName=" + getSubstituteName()
                + '}';
    }
}
