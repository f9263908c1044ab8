/*
 * Trims the process's working memory, with one Spring component per platform chosen by a
 * conditional. On non-Windows hosts the call does nothing. On Windows it empties the current
 * process's working set, but only when an account setting enables it, so callers such as the task
 * processor can invoke it after every task without checking anything.
 */
package com.jalvelio.agentservice.tasks;

import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.disk.win32.Win32DiskApi;
import com.jalvelio.disk.win32.Win32DiskApiProvider;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.shared.settings.ClearWorkingMemorySetting;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

public interface MemoryManager {
  void clearWorkingMemory();

  @Component
  @Conditional(NotWindowsCondition.class)
  class DisabledMemoryManager implements MemoryManager {
    @Override public void clearWorkingMemory() {
    }
  }

  @Component
  @Conditional(WindowsCondition.class)
  class WindowsMemoryManager implements MemoryManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsMemoryManager.class);
    private final Win32DiskApi win32DiskApi;
    private final ClearWorkingMemorySetting clearWorkingMemorySetting;
    private final AccountSettingsManager accountSettingsManager;

    @Autowired public WindowsMemoryManager(
        Win32DiskApiProvider win32DiskApiProvider,
        ClearWorkingMemorySetting clearWorkingMemorySetting,
        AccountSettingsManager accountSettingsManager) {
      // The Win32 API is obtained once at construction and reused for every call.
      this.win32DiskApi = win32DiskApiProvider.get();
      this.clearWorkingMemorySetting = clearWorkingMemorySetting;
      this.accountSettingsManager = accountSettingsManager;
    }

    @Override public void clearWorkingMemory() {
      // The setting is read again from the account's setting store on each call, so a change takes
      // effect on the next call.
      if (clearWorkingMemorySetting.getValue(accountSettingsManager.getSettingStore())) {
        try {
          LOGGER.debug("Emptying WorkingSet memory");
          win32DiskApi.emptyWorkingSetForCurrentProcess();
        } catch (IOException e) {
          LOGGER.debug("Could not free WorkingSet memory", e);
        }
      }
    }
  }
}
