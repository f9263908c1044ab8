/*
 * Builds stores that return the newest online entity, taken from a local copy when one is found
 * and else downloaded. Each store sorts the server's entities newest first and passes them, with
 * the location path resolved from settings, to the local manager. It then loads the first online
 * local entry: first through the EntityFinder, and through the EntityDownloader if that finds
 * nothing. E is the loaded entity and S the server-side info, which only needs a date.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.settings.SettingStore;
import com.google.common.collect.Ordering;
import com.talrotro.locations.LocationPathResolver;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

abstract class EntityStoreFactory<E, S extends EntityStoreFactory.ServerEntityInfo> {
    private final LocalEntityManager<S> localEntityManager;
    private final LocationPathResolver locationPathResolver;

    EntityStoreFactory(final LocalEntityManager<S> localEntityManager,
                       final LocationPathResolver locationPathResolver) {
        this.localEntityManager = localEntityManager;
        this.locationPathResolver = locationPathResolver;
    }

    /**
     * Each call binds a new store to the given settings, credentials and helpers; the local
     * manager and path resolver are shared by all stores of this factory.
     */
    EntityStore<E> create(final SettingStore settingStore,
                          final AccountCredentials credentials,
                          final ServerEntityManager<S> entityManager,
                          final EntityFinder<E> entityFinder,
                          final EntityDownloader<E> entityDownloader) {
        return new Store(settingStore, credentials, entityManager, entityFinder, entityDownloader);
    }

    private class Store implements EntityStore<E> {
        private final SettingStore settingStore;
        private final AccountCredentials credentials;
        private final ServerEntityManager<S> entityManager;
        private final EntityFinder<E> entityFinder;
        private final EntityDownloader<E> entityDownloader;

        private Store(final SettingStore settingStore,
                      final AccountCredentials credentials,
                      final ServerEntityManager<S> entityManager,
                      final EntityFinder<E> entityFinder,
                      final EntityDownloader<E> entityDownloader) {
            this.settingStore = settingStore;
            this.credentials = credentials;
            this.entityManager = entityManager;
            this.entityFinder = entityFinder;
            this.entityDownloader = entityDownloader;
        }

        private List<S> getServerEntities() {
            // Natural order on dates, reversed, so dates 1, 3, 2 become 3, 2, 1. sortedCopy
            // returns a new list and leaves the manager's list as it was.
            final Ordering<S> entityInfoOrdering = Ordering.natural().onResultOf(ServerEntityInfo::getDate).reverse();
            return entityInfoOrdering.sortedCopy(entityManager.getEntityList());
        }

        private List<LocalEntityInfo> getEntities(final List<S> serverEntities) {
            // Resolves the path again on every call instead of keeping it in the store.
            final Path locationPath = locationPathResolver.resolvePath(settingStore);
            return localEntityManager.getEntityList(credentials, locationPath, serverEntities);
        }

        /**
         * An entry with no local path cannot be searched, so this returns empty and load falls
         * back to downloading.
         */
        private Optional<E> find(final LocalEntityInfo entity) {
            if (!entity.getPath().isPresent()) {
                return Optional.empty();
            }
            return entityFinder.find(entity.getPath().get(), entity.getDate());
        }

        private E download(final LocalEntityInfo entity) {
            return entityDownloader.download(entity.getDate());
        }

        private E load(final LocalEntityInfo entity) {
            // orElseGet downloads only when the finder returns empty; an exception from the finder
            // propagates and no download is tried.
            return find(entity).orElseGet(() -> download(entity));
        }

        @Override
        public Optional<E> getMostRecentOnlineEntity() {
            // With no server entities the local manager is never consulted. Otherwise only the
            // first online entry, in the order the local manager returns, is loaded.
            final List<S> serverEntities = getServerEntities();
            if (serverEntities.isEmpty()) {
                return Optional.empty();
            }

            return getEntities(serverEntities).stream()
                    .filter(LocalEntityInfo::isOnline)
                    .findFirst()
                    .map(this::load);
        }
    }

    interface ServerEntityInfo {
        Instant getDate();
    }

    /**
     * Immutable value; an empty path means no local copy is known for that date.
     */
    static class LocalEntityInfo {
        private final Optional<Path> path;
        private final Instant date;
        private final boolean online;

        LocalEntityInfo(final Optional<Path> path,
                               final Instant date,
                               final boolean online) {
            this.path = path;
            this.date = date;
            this.online = online;
        }

        Optional<Path> getPath() {
            return path;
        }

        Instant getDate() {
            return date;
        }

        boolean isOnline() {
            return online;
        }
    }

    interface EntityStore<E> {
        Optional<E> getMostRecentOnlineEntity();
    }

    interface EntityDownloader<E> {
        E download(Instant date);
    }

    interface EntityFinder<E> {
        Optional<E> find(final Path path, final Instant date);
    }

    interface LocalEntityManager<S> {
        List<LocalEntityInfo> getEntityList(AccountCredentials credentials,
                                            Path locationPath,
                                            List<S> serverEntities);
    }

    interface ServerEntityManager<S> {
        List<S> getEntityList();
    }
}
