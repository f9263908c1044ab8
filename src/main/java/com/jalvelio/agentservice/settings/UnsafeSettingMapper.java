/*
 * Reads and writes account settings by key as plain strings, over the SettingStore that
 * AccountSettingsManager hands out. The constructor indexes the registered Setting beans by key.
 * Reads look up the typed setting and render its current value as text through a SettingVisitor.
 * Writes and resets wrap the key in a temporary StringSetting whose default is the registered
 * setting's default rendered as text. setValue, setValues and reset save the store after writing,
 * and an unregistered key ends in UnknownSettingException.
 */
package com.jalvelio.agentservice.settings;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.settings.BooleanSetting;
import com.jalvelio.settings.EnumSetting;
import com.jalvelio.settings.IntegerSetting;
import com.jalvelio.settings.LongSetting;
import com.jalvelio.settings.Setting;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.SettingVisitor;
import com.jalvelio.settings.StringSetting;
import com.jalvelio.validation.response.RestResponseStatus;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/** Maps settings to strings (with and without defaults), and to maps. */
@Component
public class UnsafeSettingMapper {
  private final AccountSettingsManager accountSettingsManager;
  /**
   * Registered settings by key; filled once in the constructor and only read afterwards.
   */
  private final Map<String, Setting> settingMap;

  public UnsafeSettingMapper(
      AccountSettingsManager accountSettingsManager, List<Setting> settings) {
    this.accountSettingsManager = accountSettingsManager;
    // Collectors.toMap throws IllegalStateException when two registered settings share a key, so
    // duplicate keys make construction fail.
    this.settingMap = settings.stream().collect(Collectors.toMap(Setting::getKey, Function.identity()));
  }

  /**
   * Returns the current value as text, for example "30" for an IntegerSetting holding 30, and
   * throws UnknownSettingException for an unregistered key.
   */
  public String getValue(String key) {
    SettingStore store = accountSettingsManager.getSettingStore();
    return getValue(store, key);
  }

  /**
   * The returned keys are sorted, because the private overload fills a TreeMap.
   */
  public Map<String, String> toMapOfAllSettingValues() {
    SettingStore store = accountSettingsManager.getSettingStore();
    return toMapOfAllSettingValues(store);
  }

  public void setValue(String key, String value) throws IOException {
    SettingStore store = accountSettingsManager.getSettingStore();
    setValue(store, key, value);
    accountSettingsManager.saveSettingsStore();
  }

  /**
   * Every entry is written to the same store and the store is saved once at the end, so an
   * exception from any entry skips the save.
   */
  public void setValues(Map<String, String> settings) throws IOException {
    SettingStore store = accountSettingsManager.getSettingStore();
    for (Map.Entry<String, String> entry : settings.entrySet()) {
      setValue(store, entry.getKey(), entry.getValue());
    }
    accountSettingsManager.saveSettingsStore();
  }

  /**
   * Resets each registered key through the same StringSetting path as reset(String), but does not
   * save the store itself.
   */
  public void resetAll() {
    SettingStore store = accountSettingsManager.getSettingStore();
    settingMap.values().forEach(setting -> reset(store, setting.getKey()));
  }

  public void reset(String key) throws IOException {
    SettingStore store = accountSettingsManager.getSettingStore();
    reset(store, key);
    accountSettingsManager.saveSettingsStore();
  }

  /**
   * Empty when the key is not registered; otherwise the registered setting's default as text.
   */
  private Optional<String> findDefault(String key) {
    return Optional.ofNullable(settingMap.get(key)).map(this::toStringDefault);
  }

  private String toStringDefault(Setting setting) {
    // The visitor's methods cannot assign a local variable, so the result is carried out through
    // an AtomicReference.
    AtomicReference<String> out = new AtomicReference<>();
    setting.accept(
        new SettingVisitor() {
          @Override
          public void visit(BooleanSetting setting) {
            out.set(Boolean.toString(setting.getDefault()));
          }

          @Override
          public void visit(IntegerSetting setting) {
            out.set(Integer.toString(setting.getDefault()));
          }

          @Override
          public void visit(LongSetting setting) {
            out.set(Long.toString(setting.getDefault()));
          }

          @Override
          public void visit(StringSetting setting) {
            out.set(setting.getDefault());
          }

          @Override
          public void visit(EnumSetting setting) {
            // Enum defaults are rendered by constant name rather than by toString().
            out.set(setting.getDefault().name());
          }
        });
    return out.get();
  }

  private String toStringValue(SettingStore store, Setting setting) {
    AtomicReference<String> out = new AtomicReference<>();
    setting.accept(
        new SettingVisitor() {
          @Override
          public void visit(BooleanSetting setting) {
            out.set(Boolean.toString(setting.getValue(store)));
          }

          @Override
          public void visit(IntegerSetting setting) {
            out.set(Integer.toString(setting.getValue(store)));
          }

          @Override
          public void visit(LongSetting setting) {
            out.set(Long.toString(setting.getValue(store)));
          }

          @Override
          public void visit(StringSetting setting) {
            out.set(setting.getValue(store));
          }

          @Override
          public void visit(EnumSetting setting) {
            out.set(setting.getValue(store).name());
          }
        });
    return out.get();
  }

  private String getValue(SettingStore store, String key) {
    return findValue(store, key).orElseThrow(() -> new UnknownSettingException(key));
  }

  private Optional<String> findValue(SettingStore store, String key) {
    return Optional.ofNullable(settingMap.get(key)).map(setting -> toStringValue(store, setting));
  }

  private Map<String, String> toMapOfAllSettingValues(SettingStore store) {
    // A TreeMap keeps the keys in natural string order, so the result is sorted by key.
    Map<String, String> map = Maps.newTreeMap();

    for (Setting setting : settingMap.values()) {
      setting.accept(
          new SettingVisitor() {
            @Override
            public void visit(BooleanSetting setting) {
              map.put(setting.getKey(), Boolean.toString(setting.getValue(store)));
            }

            @Override
            public void visit(IntegerSetting setting) {
              map.put(setting.getKey(), Integer.toString(setting.getValue(store)));
            }

            @Override
            public void visit(LongSetting setting) {
              map.put(setting.getKey(), Long.toString(setting.getValue(store)));
            }

            @Override
            public void visit(StringSetting setting) {
              map.put(setting.getKey(), setting.getValue(store));
            }

            @Override
            public void visit(EnumSetting setting) {
              map.put(setting.getKey(), setting.getValue(store).name());
            }
          });
    }

    return map;
  }

  private void setValue(SettingStore store, String key, String value) {
    // Every write goes through a StringSetting whatever the registered type, so the store receives
    // the key with a String value and the text is not parsed into the registered type here.
    StringSetting setting = createSetting(key);
    setting.setValue(store, value);
  }

  private void reset(SettingStore store, String key) {
    StringSetting setting = createSetting(key);
    setting.reset(store);
  }

  private StringSetting createSetting(String key) {
    // The default is supplied lazily: the lambda looks the key up only when it is called, and it
    // throws UnknownSettingException at that point if the key is not registered.
    return new StringSetting(key, () -> findDefault(key).orElseThrow(() -> new UnknownSettingException(key)));
  }

  /**
   * Thrown for keys absent from settingMap; the annotation gives it a NOT_FOUND status with the
   * title shown.
   */
  @RestResponseStatus(value = HttpStatus.NOT_FOUND, title = "Setting not found")
  private static class UnknownSettingException extends RuntimeException {
    UnknownSettingException(String key) {
      super("Setting not found: " + key);
    }
  }
}
