/*
 * Takes over the /wib endpoints when NotWindowsCondition matches and WindowsImageBackupController
 * is not registered. /supported always answers false, and the settings GET always throws the
 * package-private unsupported exception, which is answered with 403.
 */
package com.jalvelio.agentservice.web.wib;

import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.dto.wib.WibTransferModel;

import org.springframework.context.annotation.Conditional;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/wib")
@Conditional(NotWindowsCondition.class)
public class AlternateWindowsImageBackupController {

    @RequestMapping(value = "/supported", method = RequestMethod.GET)
    public boolean isWindowsImageBackupSupported() {
        return false;
    }

    @RequestMapping(method = RequestMethod.GET)
    public WibTransferModel getWindowsImageBackupEnvironmentSettings() throws
        WindowsImageBackupController.WindowsImageBackupUnsupportedException {
        throw new WindowsImageBackupController.WindowsImageBackupUnsupportedException();
    }
}
