/*
 * Backs the generic SettingStore with a UserSettings map loaded from the user and profiled
 * property stores under the config path. Typed reads and writes dispatch on the Setting's kind
 * through ReadSettingVisitor and WriteSettingVisitor. Resets remove the key, so later reads fall
 * back to the setting's default. save and commit persist the map and then announce the change on
 * the event bus.
 */
package com.jalvelio.agentservice.settings;

import com.jalvelio.common.SettingsChangedEvent;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.settings.BooleanSetting;
import com.jalvelio.settings.EnumSetting;
import com.jalvelio.settings.IntegerSetting;
import com.jalvelio.settings.LongSetting;
import com.jalvelio.settings.Setting;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.SettingStoreCommitService;
import com.jalvelio.settings.SettingVisitor;
import com.jalvelio.settings.StringSetting;
import com.jalvelio.util.setting.PropertyStore;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UserSettingStoreAdapter extends SettingStore implements SettingStoreCommitService {
  private static final Logger LOGGER = LoggerFactory.getLogger(UserSettingStoreAdapter.class);

  private final StringResource strRes;
  private final EventBus eventBus;
  /**
   * Built here rather than injected; holds both the plain user settings and the profiled values.
   */
  private final UserSettings settings;

  UserSettingStoreAdapter(StringResource strRes, EventBus eventBus, ConfigPath configPath) {
    this.strRes = strRes;
    this.eventBus = eventBus;
    this.settings =
        new UserSettingsServiceImpl(
            PropertyStore.getUserPropertyStore(configPath),
            PropertyStore.getProfiledUserPropertyStore(configPath));
  }

  @Override
  protected boolean isProfiled(Setting setting) {
    // Profiled keys come from the profile installed through setProfile.
    return settings.isProfiled(setting.getKey());
  }

  @Override
  protected Object getValue(Setting setting) {
    // A fresh visitor is used for each read; for an EnumSetting the stored string is returned, not
    // the enum constant.
    ReadSettingVisitor visitor = new ReadSettingVisitor(settings);
    setting.accept(visitor);
    return visitor.getValue();
  }

  @Override
  protected void setValue(Setting setting, Object value) {
    // Null values are rejected, and the value's runtime type must match the setting kind or the
    // cast in WriteSettingVisitor throws ClassCastException.
    setting.accept(new WriteSettingVisitor(settings, Preconditions.checkNotNull(value, "value")));
  }

  @Override
  protected void reset(Setting setting) {
    // Removing the key makes later reads return the setting's default.
    settings.remove(setting.getKey());
  }

  /**
   * Installs the profile and turns profiling on; assignProfiledSettings saves the settings itself.
   */
  public void setProfile(Map<String, Object> profile) {
    settings.assignProfiledSettings(profile);
    settings.setProfilingUsed(true);
  }

  public void save() throws IOException {
    try {
      settings.save();
      // Interruptions are passed on unwrapped.
    } catch (InterruptedIOException e) {
      throw e;
    } catch (IOException e) {
      // Other I/O failures are rethrown with a localized message, keeping the original as the
      // cause.
      throw new IOException(strRes.format("account.connect.failed.to.save.user.settings"), e);
    }
    // The event is posted only after a successful save, so listeners are not told of a change that
    // failed to persist.
    eventBus.post(new SettingsChangedEvent(this));
  }

  /**
   * Behaves like save, but failures are logged instead of thrown, and in that case no event is
   * posted.
   */
  public void commit() {
    try {
      save();
    } catch (IOException ex) {
      LOGGER.error(ex.getMessage(), ex);
    }
  }

  /**
   * Holds the value from the latest visit; getValue returns null before any visit.
   */
  private static class ReadSettingVisitor implements SettingVisitor {

    private final UserSettings settings;
    private Object value;

    ReadSettingVisitor(UserSettings settings) {
      this.settings = settings;
    }

    public Object getValue() {
      return value;
    }

    @Override
    public void visit(BooleanSetting setting) {
      value = settings.getBoolean(setting.getKey(), setting.getDefault());
    }

    @Override
    public void visit(IntegerSetting setting) {
      value = settings.getInt(setting.getKey(), setting.getDefault());
    }

    @Override
    public void visit(LongSetting setting) {
      value = settings.getLong(setting.getKey(), setting.getDefault());
    }

    @Override
    public void visit(StringSetting setting) {
      value = settings.getString(setting.getKey(), setting.getDefault());
    }

    @Override
    public void visit(EnumSetting setting) {
      // Enums are read as text, with the default constant's name as the fallback.
      value = settings.getString(setting.getKey(), setting.getDefault().name());
    }
  }

  private static class WriteSettingVisitor implements SettingVisitor {

    private final UserSettings settings;
    private final Object value;

    WriteSettingVisitor(UserSettings settings, Object value) {
      this.settings = settings;
      this.value = value;
    }

    @Override
    public void visit(BooleanSetting setting) {
      settings.setBoolean(setting.getKey(), (Boolean) value);
    }

    @Override
    public void visit(IntegerSetting setting) {
      settings.setInt(setting.getKey(), (Integer) value);
    }

    @Override
    public void visit(LongSetting setting) {
      settings.setLong(setting.getKey(), (Long) value);
    }

    @Override
    public void visit(StringSetting setting) {
      settings.setString(setting.getKey(), (String) value);
    }

    @Override
    public void visit(EnumSetting setting) {
      // Enums are written with value.toString(), so this branch has no cast.
      settings.setString(setting.getKey(), value.toString());
    }
  }
}
