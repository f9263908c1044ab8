/*
 * Serves the /wib endpoints when WindowsCondition matches. It reports whether Windows Image Backup
 * is supported and gathers the settings a client needs for it: local drive letters, critical drive
 * letters, whether the feature is installed, and whether the host is virtualised. It also reads
 * and writes the allowSsbToAnyVolume flag through the WindowsImageBackupService. Only the settings
 * GET checks support first. When the feature is unsupported, it throws a checked exception that
 * Spring answers with 403. The allowSsbToAnyVolume endpoints call the service without that check.
 */
package com.jalvelio.agentservice.web.wib;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.common.TreePath;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.dto.wib.WibTransferModel;
import com.jalvelio.agentservice.host.Host;
import com.jalvelio.scan.Volumes;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.wib.WindowsImageBackupService;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/wib")
@Conditional(WindowsCondition.class)
public class WindowsImageBackupController {

    private final AccountSettingsManager accountSettingsManager;
    private final StorageSystemService storageSystemService;
    private final WindowsImageBackupService wib;
    private final Host host;

    @Autowired
    public WindowsImageBackupController(AccountSettingsManager accountSettingsManager,
        StorageSystemService storageSystemService, WindowsImageBackupService windowsImageBackupService, Host host) {

        this.accountSettingsManager = accountSettingsManager;
        this.storageSystemService = storageSystemService;
        this.wib = windowsImageBackupService;
        this.host = host;
    }

    @RequestMapping(value = "/supported", method = RequestMethod.GET)
    public boolean isWindowsImageBackupSupported() {
        return wib.isSupported();
    }

    @RequestMapping(method = RequestMethod.GET)
    public WibTransferModel getWindowsImageBackupEnvironmentSettings() throws WindowsImageBackupUnsupportedException {
        // This reuses the /supported handler, so both endpoints apply the same test.
        if (!isWindowsImageBackupSupported()) {
            throw new WindowsImageBackupUnsupportedException();
        }

        SettingStore settingStore = accountSettingsManager.getSettingStore();
        // The storage system is resolved from the current account's setting store and is used here
        // only to list volumes.
        StorageSystem storageSystem = storageSystemService.getStorageSystem(settingStore);

        boolean wibInstalled = wib.isInstalled();

        List<String> criticalVolumes = wib.getCriticalDriveLetters();

        // Each local volume's TreePath is reduced to its name, for example a drive letter, so the
        // model carries plain strings.
        List<String> volumes = Volumes.getLocalDriveLetters(storageSystem.listVolumes()).stream()
            .map(TreePath::getName).collect(Collectors.toList());

        // An empty Optional means virtualisation is unknown, and it is reported as false.
        Optional<Boolean> virtualised = host.getHostInfo().isVirtualised();

        // The constructor arguments are positional: all local volumes, then critical volumes,
        // installed flag and virtualised flag.
        return new WibTransferModel(volumes, criticalVolumes, wibInstalled, virtualised.orElse(false));
    }

    @RequestMapping(value = "/allowSsbToAnyVolume", method = RequestMethod.GET)
    public boolean isAllowSsbToAnyVolume() {
        return wib.isAllowSsbToAnyVolume();
    }

    /**
     * The body is a bare JSON boolean such as true, and success returns 204 with no body.
     */
    @RequestMapping(value = "/allowSsbToAnyVolume", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setAllowSsbToAnyVolume(@RequestBody boolean allowSsbToAnyVolume) {
        wib.setAllowSsbToAnyVolume(allowSsbToAnyVolume);
    }

    /**
     * Thrown to indicate that the Windows Image Backup feature is not supported.
     */
    @ResponseStatus(value = HttpStatus.FORBIDDEN, reason = "Windows Image Backup unsupported")
    static class WindowsImageBackupUnsupportedException extends Exception {

    }
}
