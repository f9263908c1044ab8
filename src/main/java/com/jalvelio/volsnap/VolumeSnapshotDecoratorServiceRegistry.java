package com.jalvelio.volsnap;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.settings.SettingStore;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies every registered decorator to a snapshot set, in registration order, each one wrapping
 * the result of the one before.
 *
 * @param <T> the snapshot set type of the platform
 */
public class VolumeSnapshotDecoratorServiceRegistry<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(VolumeSnapshotDecoratorServiceRegistry.class);

    private final List<VolumeSnapshotDecoratorService<T>> services;

    /**
     * The string resource is taken for the configuration's wiring; the registry itself logs only at
     * debug level.
     */
    public VolumeSnapshotDecoratorServiceRegistry(StringResource strRes,
                                                  List<VolumeSnapshotDecoratorService<T>> services) {
        this.services = services;
    }

    public T forSnapshotSet(SettingStore settingStore,
                            IssueHandler issueHandler,
                            CancellationToken cancellationToken,
                            T snapshotSet) {
        T decorated = snapshotSet;
        for (VolumeSnapshotDecoratorService<T> service : services) {
            LOGGER.debug("Decorating snapshot set with {}", service.getClass().getName());
            decorated = service.forSnapshotSet(issueHandler, cancellationToken, decorated);
        }
        return decorated;
    }
}
