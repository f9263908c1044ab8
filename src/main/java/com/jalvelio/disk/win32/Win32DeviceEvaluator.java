/*
 * Answers two questions about a physical drive on Windows: whether it is attached through the USB
 * bus, and whether its partition layout contains an extended partition. isUSB opens the drive
 * through the injected disk API and compares the storage descriptor's bus type with USB.
 * hasExtendedPartition opens the drive directly through Kernel32, then fetches the drive layout
 * into a buffer that grows until the layout fits. Devices other than PhysicalDrive, and any
 * IOException, both give false; the exception is logged first. The bean is registered, as the
 * primary DeviceEvaluator, only when WindowsCondition matches.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.errors.win32.Win32Errors;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.DeviceEvaluator;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
@Conditional(WindowsCondition.class)
public class Win32DeviceEvaluator implements DeviceEvaluator {

    private static final Logger LOGGER = LoggerFactory.getLogger(Win32DeviceEvaluator.class);

    private final Win32DiskApi diskApi;

    private final StringResource stringResource;

    /**
     * CTOR.
     * @param diskApiProvider Provides the disk API to be used.
     * @param stringResource Source of the localized log messages.
     */
    @Autowired
    public Win32DeviceEvaluator(Win32DiskApiProvider diskApiProvider, StringResource stringResource) {
        // The disk API is taken from the provider once, at construction, and reused by every call.
        this.diskApi = diskApiProvider.get();
        this.stringResource = stringResource;
    }

    @Override
    public boolean isUSB(Device device) {
        // Only PhysicalDrive instances are probed; any other device type falls through to false.
        if (device instanceof PhysicalDrive) {
            String deviceName = device.getName();
            // Try-with-resources closes the handle after the bus type is read, and also when
            // getStorageDevice throws.
            try (SafeFileHandle sourceFileHandle = diskApi.createFile(
                    deviceName,
                    BasicFileAccess.ReadDataWithSystemSecurity.getDesiredAccess(),
                    Win32Constants.OPEN_EXISTING,
                    168820736);
                 ) {
                StorageDevice storageDevice = diskApi.getStorageDevice(sourceFileHandle);
                return storageDevice.getBusType() == StorageBusType.USB;
            } catch(IOException ex) {
                // The exception is logged and not rethrown, so a drive whose bus cannot be read
                // counts as not USB.
                LOGGER.error(stringResource.format("could.not.get.system.bus.for.drive.0", deviceName), ex);
            }
        }
        return false;
    }

    @Override
    public boolean hasExtendedPartition(Device device) {
        if (device instanceof PhysicalDrive) {
            String name = device.getName();
            try (ClosableHandle handle = createClosableHandle(name)) {
                return hasExtendedPartitions(handle);
            } catch (IOException e) {
                LOGGER.error(stringResource.format("win32.device.evaluate.error.could.not.check.extended.partition", name), e);
            }
        }
        return false;
    }

    /**
     * Lets a raw Kernel32 handle be closed by try-with-resources. After a successful close the
     * field is reset to INVALID_HANDLE_VALUE, so calling close again does nothing.
     */
    static class ClosableHandle implements Closeable {

        private WinNT.HANDLE handle = WinNT.INVALID_HANDLE_VALUE;

        ClosableHandle(WinNT.HANDLE handle) {
            this.handle = handle;
        }

        @Override
        public void close() throws IOException {
            if (handle != WinNT.INVALID_HANDLE_VALUE) {
                if (!Kernel32.INSTANCE.CloseHandle(handle)) {
                    // %#x prints the code in hex with a 0x prefix, for example 5 as 0x5.
                    throw new IOException(String.format("Win32 CloseHandle failed unexpectedly with error code '%#x'", Native.getLastError()));
                }
                handle = WinNT.INVALID_HANDLE_VALUE;
            }
        }

        public WinNT.HANDLE getHandle() {
            return handle;
        }
    }

    /**
     * Issues IOCTL_DISK_GET_DRIVE_LAYOUT_EX with room for 5 partition entries and doubles that
     * room on each ERROR_INSUFFICIENT_BUFFER. For example, a disk with 12 partitions fails at 5
     * and 10 entries and succeeds at 20. Any other error ends the loop with an IOException.
     */
    private boolean hasExtendedPartitions(ClosableHandle deviceHandle) throws IOException {
        IntByReference dwBytesReturned = new IntByReference(0);
        int numberOfPartitions = 5;
        Win32DriveLayoutInformationEx driveLayoutInformationEx = new Win32DriveLayoutInformationEx(numberOfPartitions);
        while (Kernel32.INSTANCE.DeviceIoControl(
                deviceHandle.getHandle(),
                Win32Kernel.IOCTL_DISK_GET_DRIVE_LAYOUT_EX,
                Pointer.NULL,
                0,
                driveLayoutInformationEx.getPointer(),
                driveLayoutInformationEx.size(),
                dwBytesReturned,
                Pointer.NULL
        ) == false) {
            // Retry with room for more partition entries.
            if (Native.getLastError() != Win32Constants.ERROR_INSUFFICIENT_BUFFER) {
                // Win32Errors turns the error code into a localized message.
                throw new IOException(Win32Errors.interpretIoError(stringResource, Native.getLastError()));
            }
            numberOfPartitions *= 2;
            driveLayoutInformationEx = new Win32DriveLayoutInformationEx(numberOfPartitions);
        }
        // read() copies the native memory that the call filled into the structure's Java fields,
        // which hasExtendedPartitions then inspects.
        driveLayoutInformationEx.read();
        return driveLayoutInformationEx.hasExtendedPartitions();
    }

    /**
     * Opens the drive read-only and lets other handles keep reading and writing it. An
     * INVALID_HANDLE_VALUE result becomes an IOException carrying the interpreted last error, so
     * callers only ever receive a valid handle.
     */
    private ClosableHandle createClosableHandle(String name) throws IOException {
        final WinNT.HANDLE handle = Kernel32.INSTANCE.CreateFile(name,
                WinNT.GENERIC_READ,
                WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE,
                null,
                WinNT.OPEN_EXISTING,
                0,
                null
        );
        if (WinNT.INVALID_HANDLE_VALUE.equals(handle)) {
            throw new IOException(Win32Errors.interpretIoError(stringResource, Native.getLastError()));
        }
        return new ClosableHandle(handle);
    }
}
