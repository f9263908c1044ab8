package com.jalvelio.snapshot;

import java.io.IOException;

/**
 * The kinds of payload file, by the 4-byte tag that starts them: payload data streamed online
 * (A5PD), a payload index of references into containers (A5PI) and a payload container (A5PC).
 */
public enum ContainerType {
    A5PD,
    A5PI,
    A5PC;

    public int getMagic() {
        String name = name();
        return (name.charAt(0) << 24) | (name.charAt(1) << 16) | (name.charAt(2) << 8) | name.charAt(3);
    }

    public static ContainerType fromMagic(int magic) throws IOException {
        for (ContainerType type : values()) {
            if (type.getMagic() == magic) {
                return type;
            }
        }
        throw new GeneralPayloadFormatException(String.format("unknown payload container type %08x", magic));
    }
}
