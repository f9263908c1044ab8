/*
 * Builds the advanced performance options page for each opening of the dialog. create binds a
 * VolumeSnapshotUiFactory to that opening's settings transaction and hands it to the page. The
 * page shows a loading label and asks the AsyncRequestService to load the advanced page model.
 * Once the load is done, the label is swapped for the snapshot controls, which are filled from the
 * settings; if the load fails, the label reports the failure instead. Until the controls exist,
 * validate and save do nothing.
 */
package com.jalvelio.ui.options.pages.advanced;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.options.OptionPageId;
import com.jalvelio.ui.options.OptionsPage;
import com.jalvelio.ui.options.OptionsPageContext;
import com.jalvelio.ui.options.models.AdvancedPageUiModel;
import com.jalvelio.ui.options.models.LocalCopyUiModel;
import com.jalvelio.ui.settings.UiVssProviderIdSetting;
import com.jalvelio.ui.validation.ValidationException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The advanced performance page: the volume snapshot choice that fits this machine. The snapshot
 * support is read from the service off the event dispatch thread; the page fills in once it is
 * known.
 */
@Component
class AdvancedPerformancePageFactory implements OptionsPage.Factory {
    private static final Logger LOGGER = LoggerFactory.getLogger(AdvancedPerformancePageFactory.class);

    private final StringResource strRes;
    private final UiStyles uiStyles;
    private final UiVssProviderIdSetting uiVssProviderIdSetting;
    private final AdvancedPageUiModel advancedPageUiModel;
    private final LocalCopyUiModel localCopyUiModel;
    private final UiDeveloperMode uiDeveloperMode;
    private final AsyncRequestService asyncRequestService;

    AdvancedPerformancePageFactory(StringResource strRes, UiStyles uiStyles, UiVssProviderIdSetting uiVssProviderIdSetting,
                                   AdvancedPageUiModel advancedPageUiModel, LocalCopyUiModel localCopyUiModel,
                                   UiDeveloperMode uiDeveloperMode, AsyncRequestService asyncRequestService) {
        this.strRes = strRes;
        this.uiStyles = uiStyles;
        this.uiVssProviderIdSetting = uiVssProviderIdSetting;
        this.advancedPageUiModel = advancedPageUiModel;
        this.localCopyUiModel = localCopyUiModel;
        this.uiDeveloperMode = uiDeveloperMode;
        this.asyncRequestService = asyncRequestService;
    }

    @Override
    public OptionPageId getId() {
        return OptionPageId.ADVANCED_PERFORMANCE_PAGE;
    }

    @Override
    public OptionsPage create(OptionsPageContext context) {
        // A new snapshot UI factory is made per call, so the controls write into this opening's
        // settings transaction and not an earlier one's.
        VolumeSnapshotUi.Factory factory = new VolumeSnapshotUiFactory(strRes, uiStyles, context.getSettings(),
                uiVssProviderIdSetting, advancedPageUiModel, localCopyUiModel, uiDeveloperMode, asyncRequestService);
        return new AdvancedPerformancePage(factory);
    }

    private class AdvancedPerformancePage implements OptionsPage {
        private final JPanel panel = new JPanel(new MigLayout("ins 5, wrap 1"));
        private VolumeSnapshotUi snapshotUi;

        AdvancedPerformancePage(VolumeSnapshotUi.Factory factory) {
            JLabel loading = new JLabel(strRes.getString("ui.advanced.loading"));
            panel.add(new JLabel(strRes.getString("ui.advanced.snapshots")), "gapbottom 10");
            panel.add(loading);
            // The load makes the blocking request through the async service; the second lambda
            // builds the controls once it is done and the third reports an error.
            asyncRequestService.doCommand(advancedPageUiModel::load, () -> {
                panel.remove(loading);
                snapshotUi = factory.createVolumeSnapshotUi(panel);
                snapshotUi.loadContentsFromUiModel();
                snapshotUi.onFocused();
                // Components were removed and added after the panel may already be on screen, so
                // it has to lay out and paint again for the change to appear.
                panel.revalidate();
                panel.repaint();
            }, error -> {
                LOGGER.error("Could not read the snapshot support", error);
                // On failure snapshotUi stays null, so the page keeps showing the failure message
                // and OK neither validates nor saves snapshot settings.
                loading.setText(strRes.getString("ui.advanced.loading.failed"));
            });
        }

        @Override
        public JComponent getUI() {
            return panel;
        }

        @Override
        public void validate() throws ValidationException {
            // snapshotUi is null while loading or after a failed load; pressing OK then skips the
            // snapshot checks and leaves the settings as they were.
            if (snapshotUi != null) {
                snapshotUi.validate();
            }
        }

        @Override
        public void save() {
            if (snapshotUi != null) {
                snapshotUi.saveContentsToUiModel();
            }
        }
    }
}
