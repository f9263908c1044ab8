/*
 * Implements LvmFunctions by running the lvs, lvcreate, lvremove and lvm command-line tools
 * through ShellProcessor under a shell key read from resources. The lvs output is split on a fixed
 * separator into LvmVolume objects. Every failure in the public operations is logged and rethrown
 * as LvmException carrying only a message. The isInstalled result is cached and cleared after a
 * fixed delay.
 */
package com.talrotro.volsnaps.lvm.implementations.shell;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.shell.ShellProcessInvocationException;
import com.jalvelio.common.shell.ShellProcessor;
import com.google.common.base.Strings;
import com.talrotro.linux.system.DeviceNumber;
import com.talrotro.volsnaps.lvm.models.LogicalVolumeAttributes;
import com.talrotro.volsnaps.lvm.models.LvmVolume;
import com.talrotro.volsnaps.lvm.services.LvmFunctions;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Basic cmd function for LVM operations
 */
@Service
public class ShellLvmFunctions implements LvmFunctions {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShellLvmFunctions.class);

    /**
     * Minutes after which the cached installed result is cleared.
     */
    private static final short RESET_CHECK_INSTALL = 15;

    /**
     * Separator placed between lvs output fields; a field value containing it would shift the
     * parsed columns.
     */
    private final String SEPARATOR = "////";
    /**
     * Sizes are requested and passed in bytes; the unit letter is stripped when parsing lvs output
     * and appended when calling lvcreate.
     */
    private final String SIZE_UNIT = "B";

    private final ShellProcessor shellProcessor;
    private final StringResource strRes;
    private final String shellKey;
    /**
     * Null means the check has not run or its cached value has expired.
     */
    private AtomicReference<Boolean> installed = new AtomicReference<>(null);

    @Autowired
    ShellLvmFunctions(ShellProcessor shellProcessor, StringResource strRes) {
        this.shellProcessor = shellProcessor;
        this.strRes = strRes;
        this.shellKey = strRes.getString("lvm.shell.prefix");
    }

    @Override
    public Collection<LvmVolume> getVolumes() throws LvmFunctions.LvmException {
        // Each output line describes one logical volume. Any error, whether from the command or
        // from parsing a line, becomes a single LvmException.
        try (Stream<String> lines = shellProcessor.process(shellKey, getLvmVolumeInfo()).lines()) {
            return lines.map(this::lvmVolume).collect(Collectors.toList());
        } catch (Exception e) {
            String msg = strRes.getString("lvm.volume.info.error");
            LOGGER.error(msg, e);
            throw new LvmException(msg);
        }
    }

    @Override
    public void createSnapshot(long size, String snapshotName, String path) throws LvmFunctions.LvmException {
        try (Stream<String> lines = shellProcessor.process(shellKey, createLvmSnapshot(size, snapshotName, path)).lines()) {
            // Command output is only logged, each line prefixed with the shell key.
            lines.forEach(line -> LOGGER.info(MessageFormat.format("{0} {1}", shellKey, line)));
        } catch (Exception e) {
            String msg = strRes.format("lvm.snapshot.creation.error.0",path);
            LOGGER.error(msg, e);
            throw new LvmException(msg);
        }
    }

    @Override
    public void removeSnapshot(String path) throws LvmFunctions.LvmException {
        try (Stream<String> lines = shellProcessor.process(shellKey, removeLvmSnapshot(path)).lines()) {
            lines.forEach(line -> LOGGER.info(MessageFormat.format("{0} {1}", shellKey, line)));
        } catch (Exception e) {
            String msg = strRes.format("lvm.snapshot.removal.error.0",path);
            LOGGER.error(msg, e);
            throw new LvmException(msg);
        }
    }

    @Override
    public boolean isInstalled() {
        Boolean cachedValue = installed.get();
        if (cachedValue != null) {
            // A cached result skips running the command.
            return cachedValue;
        }
        boolean isInstalled = checkInstalled();
        installed.set(isInstalled);
        // A one-shot task clears the cache after 15 minutes. Calling shutdown still lets that
        // delayed task run, and the thread ends afterwards.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(() -> installed.set(null), RESET_CHECK_INSTALL, TimeUnit.MINUTES);
        scheduler.shutdown();
        return isInstalled;
    }

    private boolean checkInstalled() {
        try (Stream<String> lines = shellProcessor.process(shellKey, version()).lines()) {
            lines.forEach(LOGGER::debug);
        } catch (ShellProcessor.ShellProcessException ex) {
            // A failure to launch the command is logged at debug level and any other failure at
            // error level; either way the tools count as not installed.
            if (ex.getCause() instanceof ShellProcessInvocationException) {
                LOGGER.debug(strRes.getString("lvm.installed.error"), ex);
            } else {
                LOGGER.error(strRes.getString("lvm.installed.error"), ex);
            }
            return false;
        }
        return true;
    }

    private LvmVolume lvmVolume(String info) {
        //Split into at most 8 fields
        String[] split = info.trim().split(SEPARATOR, 8);
        // The line is trimmed to remove lvs leading spaces. A positive split limit keeps trailing
        // empty fields, so the last index exists even when data_percent is blank, e.g.
        // "root////10737418240B////253////0////p////vg0////a////" yields eight fields with an
        // empty last one, which becomes null.
        String dataPercent = Strings.emptyToNull(split[7]);
        return new LvmVolume(
            split[0],
            Long.parseLong(split[1].replace(SIZE_UNIT, "")),
            new DeviceNumber(Integer.parseInt(split[2]), Integer.parseInt(split[3])),
            split[4],
            split[5],
            LogicalVolumeAttributes.parse(split[6]),
            dataPercent == null ? null : Float.parseFloat(dataPercent)
        );
    }

    private String[] getLvmVolumeInfo() {
        // The field order must match the indices read in lvmVolume.
        final String fields = "lv_name,lv_size,lv_kernel_major,lv_kernel_minor,lv_path,vg_name,lv_attr,data_percent";
        return new String[]{"lvs","-o",fields,"--noheadings","--separator",SEPARATOR,"--units",SIZE_UNIT};
    }

    private String[] createLvmSnapshot(long size, String snapshotName, String path) {
        // E.g. 2147483648 becomes "2147483648B".
        String sizeStr = String.valueOf(size).concat(SIZE_UNIT);
        return new String[]{"lvcreate","--size",sizeStr,"-s","-n",snapshotName,path};
    }

    private String[] removeLvmSnapshot(String path) {
        // The -f flag removes the volume without a confirmation prompt.
        return new String[]{"lvremove",path,"-f"};
    }

    private String[] version() {
        // Only used as a probe; success means the lvm tools can be run.
        return new String[]{"lvm","version"};
    }

}
