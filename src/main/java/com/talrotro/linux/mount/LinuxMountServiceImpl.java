/*
 * Mounts, unmounts and checks mounts on Linux by running mount, umount and findmnt through a
 * ShellProcessor. Spring registers it as a service only when LinuxCondition matches. Each call
 * passes a prefix, read once from the string resources, to the processor. Each command output line
 * is logged at debug level. Any failure is logged and rethrown as a MountException carrying a
 * localized message.
 */
package com.talrotro.linux.mount;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.shell.ProcessResult;
import com.jalvelio.common.shell.ShellProcessor;
import com.jalvelio.config.LinuxCondition;
import com.talrotro.unix.mount.MountException;
import com.talrotro.unix.mount.MountService;

import java.text.MessageFormat;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(LinuxCondition.class)
public class LinuxMountServiceImpl implements MountService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LinuxMountServiceImpl.class);

    private final ShellProcessor shellProcessor;

    private final StringResource strRes;

    private final String key;

    @Autowired
    public LinuxMountServiceImpl(ShellProcessor shellProcessor, StringResource strRes) {
        this.shellProcessor = shellProcessor;
        this.strRes = strRes;
        // The prefix is both the first argument of every process call and the text prepended to
        // each logged output line.
        this.key = strRes.getString("mount.shell.prefix");
    }

    @Override
    public void mount(String source, String target, String ... flags) throws MountException {
        // The base command comes first and the flags are appended in order; for example, source
        // /dev/sdb1, target /mnt/x and flags "-o","ro" give mount /dev/sdb1 /mnt/x -o ro.
        String[] commandList = Stream
                .of(mountCommand(source, target), flags)
                .flatMap(Stream::of)
                .toArray(String[]::new);
        // The output lines are only logged. Any exception raised while running the command or
        // reading its output is turned into a MountException.
        try (Stream<String> lines = shellProcessor.process(key, commandList).lines()) {
            lines.forEach(line -> LOGGER.debug(MessageFormat.format("{0} {1}", key, line)));
        } catch (Exception ex) {
            String errorMsg = strRes.format("mount.service.error.mounting", source, target);
            LOGGER.error(errorMsg, ex);
            throw new MountException(errorMsg, ex);
        }
    }

    @Override
    public void unmount(String mount) throws MountException {
        try (Stream<String> lines = shellProcessor.process(key, unmountCommand(mount)).lines()) {
            lines.forEach(line -> LOGGER.debug(MessageFormat.format("{0} {1}", key, line)));
        } catch (Exception ex) {
            String errorMsg = strRes.format("mount.service.error.unmounting", mount);
            LOGGER.error(errorMsg, ex);
            throw new MountException(errorMsg, ex);
        }
    }

    @Override
    public boolean checkDeviceMounted(String devicePath) throws MountException {

        try {
            // findmnt exits with 1 when it finds no matching mount, so that code is read as not
            // mounted rather than as an error.
            final ProcessResult result = shellProcessor.processAllowSpecialExitCodes(key, checkDeviceMountedCommand(devicePath));

            if(result.getExitCode() == 1) {
                return false;
            } else {
                // Any other exit code counts as mounted when at least one output line exists. Each
                // line is split at its first space only for the debug log. A line without a space
                // makes index 1 throw, and the catch below turns that into a MountException.
                final Stream<String> lines = result.getOutput().lines();

                return lines.map(line -> {
                    String[] sourceTargetPair = line.split(" ", 2);

                    LOGGER.debug(strRes.format("mount.service.detected.device.mounted.0.1", sourceTargetPair[0], sourceTargetPair[1]));

                    return sourceTargetPair;
                }).count() > 0;
            }
        } catch (Exception ex) {
            String errorMsg = strRes.format("mount.service.error.detecting.device.mounted.0", devicePath);

            LOGGER.error(errorMsg, ex);

            throw new MountException(errorMsg, ex);
        }
    }

    /**
     * With --raw and --noheadings, each output line is exactly the source and target separated by
     * a space, which the split above relies on. --notruncate keeps long paths whole.
     */
    private String[] checkDeviceMountedCommand(String devicePath) {
        return new String[]{
                "findmnt",
                devicePath,
                "-o", "SOURCE,TARGET",
                "--noheadings",
                "--notruncate",
                "--raw"
        };
    }

    private String[] mountCommand(String source, String target) {
        return new String[]{
                "mount",
                source,
                target,
        };
    }

    private String[] unmountCommand(String mount) {
        return new String[]{
                "umount",
                mount
        };
    }
}
