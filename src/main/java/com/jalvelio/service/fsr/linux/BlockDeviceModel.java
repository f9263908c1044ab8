/*
 * Immutable description of block devices, held in a map keyed by string. It can be built by
 * Jackson from JSON or, one device at a time, from a map of string fields. The map constructor
 * parses the numeric and flag columns into typed values and delegates to the annotated
 * constructor, so both paths fill the same fields. Every getter wraps its field in an Optional, so
 * a column absent from the input reads as empty rather than null.
 */
package com.jalvelio.service.fsr.linux;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public class BlockDeviceModel {
    private final Map<String, BlockDevice> devices;

    public BlockDeviceModel(@JsonProperty("devices") Map<String, BlockDevice> devices) {
        // A missing or null devices property yields an empty map. Otherwise the given map is
        // wrapped read-only as a view, so later changes made through the caller's reference still
        // show through.
        this.devices = null == devices ? Collections.emptyMap() : Collections.unmodifiableMap(devices);
    }

    public Map<String, BlockDevice> getDevices() {
        return devices;
    }

    @Override
    public String toString() {
        return "BlockDeviceModel{" +
                "devices=" + devices +
                '}';
    }

    /**
     * Attributes of one device; every field may be null when the source did not supply it.
     */
    public static class BlockDevice {
        private final String name;
        private final String fstype;
        private final Long size;
        private final String type;
        private final String mountpoint;
        private final Boolean ro;
        private final Boolean rm;
        private final Boolean hotplug;
        private final String tran;
        private final Integer phySec;
        private final Integer logSec;
        private final String label;
        private final String uuid;
        private final String partLabel;
        private final String partUuid;

        /**
         * Takes raw text values under upper-case column keys. Absent keys become null, and string
         * columns are stored exactly as given.
         */
        public BlockDevice(Map<String, String> fields) {
            // Numeric keys are parsed, e.g. SIZE "512" gives 512L. RO, RM and HOTPLUG are read as
            // integers where any non-zero value is true, so "1" gives true and "0" false. A
            // present key with a non-numeric or null value throws NumberFormatException, while an
            // absent key gives null.
            this(
                    fields.get("NAME"),
                    fields.get("FSTYPE"),
                    fields.containsKey("SIZE") ? Long.valueOf(Long.parseLong(fields.get("SIZE"))) : null,
                    fields.get("TYPE"),
                    fields.get("MOUNTPOINT"),
                    fields.containsKey("RO") ? Boolean.valueOf(0 != Integer.parseInt(fields.get("RO"))) : null,
                            fields.containsKey("RM") ? Boolean.valueOf(0 != Integer.parseInt(fields.get("RM"))) : null,
                            fields.containsKey("HOTPLUG") ? Boolean.valueOf(0 != Integer.parseInt(fields.get("HOTPLUG"))) : null,
                            fields.get("TRAN"),
                            fields.containsKey("PHY-SEC") ? Integer.valueOf(Integer.parseInt(fields.get("PHY-SEC"))) : null,
                            fields.containsKey("LOG-SEC") ? Integer.valueOf(Integer.parseInt(fields.get("LOG-SEC"))) : null,
                                    fields.get("LABEL"),
                                    fields.get("UUID"),
                                    fields.get("PARTLABEL"),
                                    fields.get("PARTUUID")
            );
        }

        /**
         * Jackson matches JSON properties to parameters by these names, including the hyphenated
         * PHY-SEC and LOG-SEC; properties missing from the JSON arrive as null.
         */
        public BlockDevice(@JsonProperty("NAME") String name,
                @JsonProperty("FSTYPE") String fstype,
                @JsonProperty("SIZE") Long size,
                @JsonProperty("TYPE") String type,
                @JsonProperty("MOUNTPOINT") String mountpoint,
                @JsonProperty("RO") Boolean ro,
                @JsonProperty("RM") Boolean rm,
                @JsonProperty("HOTPLUG") Boolean hotplug,
                @JsonProperty("TRAN") String tran,
                @JsonProperty("PHY-SEC") Integer phySec,
                @JsonProperty("LOG-SEC") Integer logSec,
                @JsonProperty("LABEL") String label,
                @JsonProperty("UUID") String uuid,
                @JsonProperty("PARTLABEL") String partLabel,
                @JsonProperty("PARTUUID") String partUuid) {
            super();
            this.name = name;
            this.fstype = fstype;
            this.size = size;
            this.type = type;
            this.mountpoint = mountpoint;
            this.ro = ro;
            this.rm = rm;
            this.hotplug = hotplug;
            this.tran = tran;
            this.phySec = phySec;
            this.logSec = logSec;
            this.label = label;
            this.uuid = uuid;
            this.partLabel = partLabel;
            this.partUuid = partUuid;
        }

        /**
         * Empty when NAME was not supplied; each getter below behaves the same for its own column.
         */
        public Optional<String> getName() {
            return Optional.ofNullable(name);
        }

        public Optional<String> getFstype() {
            return Optional.ofNullable(fstype);
        }

        public Optional<Long> getSize() {
            return Optional.ofNullable(size);
        }

        public Optional<String> getType() {
            return Optional.ofNullable(type);
        }

        public Optional<String> getMountpoint() {
            return Optional.ofNullable(mountpoint);
        }

        /**
         * Empty when the flag was absent, which is distinct from a present false value.
         */
        public Optional<Boolean> getRo() {
            return Optional.ofNullable(ro);
        }

        public Optional<Boolean> getRm() {
            return Optional.ofNullable(rm);
        }

        public Optional<Boolean> getHotplug() {
            return Optional.ofNullable(hotplug);
        }

        public Optional<String> getTran() {
            return Optional.ofNullable(tran);
        }

        public Optional<Integer> getPhySec() {
            return Optional.ofNullable(phySec);
        }

        public Optional<Integer> getLogSec() {
            return Optional.ofNullable(logSec);
        }

        public Optional<String> getLabel() {
            return Optional.ofNullable(label);
        }

        public Optional<String> getUuid() {
            return Optional.ofNullable(uuid);
        }

        public Optional<String> getPartLabel() {
            return Optional.ofNullable(partLabel);
        }

        public Optional<String> getPartUuid() {
            return Optional.ofNullable(partUuid);
        }

        @Override
        public String toString() {
            // Prints the raw fields, so an absent string shows as 'null' in quotes and an absent
            // number or flag as null.
            return "BlockDevice{" +
                    "name='" + name + '\'' +
                    ", fstype='" + fstype + '\'' +
                    ", size=" + size +
                    ", type='" + type + '\'' +
                    ", mountpoint='" + mountpoint + '\'' +
                    ", ro=" + ro +
                    ", rm=" + rm +
                    ", hotplug=" + hotplug +
                    ", tran='" + tran + '\'' +
                    ", phySec=" + phySec +
                    ", logSec=" + logSec +
                    ", label='" + label + '\'' +
                    ", uuid='" + uuid + '\'' +
                    ", partLabel='" + partLabel + '\'' +
                    ", partUuid='" + partUuid + '\'' +
                    '}';
        }
    }
}
