/*
 * Shows the VSS checkbox and, only in developer mode, a provider id field, and moves both between
 * the controls and the settings. Loading reads the two settings and then sets which controls are
 * enabled. Saving writes each setting back only when it is not profiled, and validate checks the
 * provider id's format. The field exists even when it is not shown, so outside developer mode the
 * stored id is still loaded into it and saved back trimmed.
 */
package com.jalvelio.ui.options.pages.advanced;

import com.jalvelio.common.StringResource;
import com.jalvelio.shared.flags.BetaFeatureFlag;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.options.models.AdvancedPageUiModel;
import com.jalvelio.ui.options.models.LocalCopyUiModel;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.settings.UiVssProviderIdSetting;
import com.jalvelio.ui.settings.VssEnabledSetting;
import com.jalvelio.ui.validation.ValidationException;
import com.google.common.base.Strings;

import java.awt.Container;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Volume Shadow Copy: whether backups read from a snapshot, and in developer mode the id of the VSS
 * provider to use (empty for the system's default).
 */
class VssSnapshotUi implements VolumeSnapshotUi {
    private final UiSettings settings;
    private final UiVssProviderIdSetting providerIdSetting;
    private final VssEnabledSetting vssEnabledSetting = new VssEnabledSetting();
    private final JCheckBox enabledCheckBox;
    private final JTextField providerIdField = new JTextField(36);

    VssSnapshotUi(AsyncRequestService asyncRequestService, UiStyles uiStyles, UiSettings settings,
                  UiVssProviderIdSetting providerIdSetting, StringResource strRes, AdvancedPageUiModel advancedPageUiModel,
                  LocalCopyUiModel localCopyUiModel, UiDeveloperMode uiDeveloperMode, Container contentPanel) {
        // The factory hands every snapshot UI's needs to this one; VSS reads and writes settings only.
        this.settings = settings;
        this.providerIdSetting = providerIdSetting;
        enabledCheckBox = new JCheckBox(strRes.getString("ui.advanced.vss.enabled"));
        String inset = "gapleft " + uiStyles.getOptionsCheckboxInset();
        contentPanel.add(enabledCheckBox, "span, wrap");
        if (uiDeveloperMode.isFeatureEnabled(BetaFeatureFlag.UI_DEVELOPER_MODE)) {
            contentPanel.add(new JLabel(strRes.getString("ui.advanced.vss.provider.id")), inset + ", split 2");
            contentPanel.add(providerIdField, "wrap");
        }
        enabledCheckBox.addActionListener(e -> enableControls());
    }

    @Override
    public void loadContentsFromUiModel() {
        enabledCheckBox.setSelected(vssEnabledSetting.getValue(settings));
        providerIdField.setText(Strings.nullToEmpty(providerIdSetting.getValue(settings)));
        enableControls();
    }

    @Override
    public void saveContentsToUiModel() {
        // Profiled settings are left as they are, so a value the profile fixes is never
        // overwritten from the disabled controls.
        if (!vssEnabledSetting.isProfiled(settings)) {
            vssEnabledSetting.setValue(settings, enabledCheckBox.isSelected());
        }
        if (!providerIdSetting.isProfiled(settings)) {
            providerIdSetting.setValue(settings, providerIdField.getText().trim());
        }
    }

    @Override
    public void validate() throws ValidationException {
        String id = providerIdField.getText().trim();
        // An empty id passes and means the system's default provider. Otherwise the id must be
        // 8-4-4-4-12 hex digits, with an opening and a closing brace each optional:
        // "{0123abcd-4567-89ab-cdef-0123456789ab}" and the same id without braces both pass, while
        // an id one hex digit short fails.
        if (!id.isEmpty() && !id.matches("\\{?[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}}?")) {
            throw new ValidationException(UiText.resource("ui.advanced.vss.provider.id.invalid", id));
        }
    }

    @Override
    public void enableControls() {
        enabledCheckBox.setEnabled(!vssEnabledSetting.isProfiled(settings));
        // The provider id is editable only while VSS is ticked and the id is not profiled; the
        // checkbox listener calls this on every change.
        providerIdField.setEnabled(enabledCheckBox.isSelected() && !providerIdSetting.isProfiled(settings));
    }
}
