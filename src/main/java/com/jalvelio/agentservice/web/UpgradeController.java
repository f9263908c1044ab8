/*
 * Spring MVC controller that serves two GET endpoints under /upgrade. The root path builds a
 * DiscoveredFeatureModel from the core factories' settings and context, the local operating
 * system, the backup set manager, a plugins manager and two accessor singletons. The /test path
 * returns the injected Service's update check.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentframework.core.AppGlobalsAccessor;
import com.jalvelio.agentframework.core.Service;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.plugin.PluginsManager;
import com.jalvelio.agentservice.upgrade.model.DiscoveredFeatureModel;
import com.jalvelio.agentservice.upgrade.service.FeatureDiscoveryService;
import com.jalvelio.agentservice.util.BackupUtilsAccessor;
import com.jalvelio.util.os.OperatingSystem;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller exposing the discovered upgrade feature model and update checks.
 */
@Controller
@RequestMapping("/upgrade")
public class UpgradeController {

  /**
   * Spring sets this by field injection, so getUpdate works only on a controller instance that
   * Spring has built.
   */
  @Autowired
  private Service service;

  /**
   * A single instance is created with the controller and reused by every getModel call on it.
   */
  private final FeatureDiscoveryService featureDiscoveryService =
      new FeatureDiscoveryService();

  @RequestMapping(method = RequestMethod.GET)
  public @ResponseBody
  DiscoveredFeatureModel getModel() throws IOException {
    // A new PluginsManager is built on each request rather than kept in a field.
    final PluginsManager pluginsManager = new PluginsManager();
    return featureDiscoveryService.buildModel(BackupCoreFactory.getUserSettingsManager(),
        BackupCoreFactory.getAccountSettings(),
        OperatingSystem.getLocalOperatingSystem(),
        BackupSetManagerFactory.getInstance(),
        pluginsManager,
        BackupCoreFactory.getContext(),
        AppGlobalsAccessor.INSTANCE,
        BackupUtilsAccessor.INSTANCE);
  }

  @RequestMapping(value = "/test", method = RequestMethod.GET)
  public @ResponseBody
  boolean getUpdate() {
    return service.checkForUpdate();
  }
}
