/*
 * Supplies the tree icons for Exchange servers and mailbox databases as two fixed image sets, held
 * by a Spring component and created once with it. Each set returns a base icon from none() and,
 * through source(), a table keyed by TreeUiRule.Source that picks the included, excluded or
 * child-related icons for where a selection rule came from. The USER and DEFAULT sources get small
 * BrokenSourceImages subclasses that override only the icons that set has, and every other icon
 * comes from the inherited class.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.BrokenSourceImages;
import com.jalvelio.ui.model.EntryImages;
import com.jalvelio.ui.model.NoneSourceImages;
import com.jalvelio.ui.model.SourceImages;
import com.jalvelio.ui.model.TreeUiRule;
import com.google.common.collect.ImmutableMap;

import org.springframework.stereotype.Component;

@Component
class ExchangeUiImages {
    /**
     * Both sets are built eagerly and never replaced, so server() and mailboxDatabase() hand every
     * caller the same instances.
     */
    private final ServerImages server = new ServerImages();
    private final MailboxDatabaseImages database = new MailboxDatabaseImages();

    EntryImages server() {
        return server;
    }

    EntryImages mailboxDatabase() {
        return database;
    }

    private static class MailboxDatabaseImages extends EntryImages {
        /**
         * Filled once in the constructor and read-only as an ImmutableMap; a source that was never
         * put in makes source() return null.
         */
        private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;

        MailboxDatabaseImages() {
            ImmutableMap.Builder<TreeUiRule.Source, SourceImages> builder = ImmutableMap.builder();
            // FEATURE and NONE both get NoneSourceImages handed this set itself, while SYSTEM and
            // PROFILE both get plain BrokenSourceImages; putting the same key twice would make
            // build() throw IllegalArgumentException.
            builder.put(TreeUiRule.Source.FEATURE, new NoneSourceImages(this));
            builder.put(TreeUiRule.Source.SYSTEM, new BrokenSourceImages());
            builder.put(TreeUiRule.Source.PROFILE, new BrokenSourceImages());
            builder.put(TreeUiRule.Source.USER, new UserSourceImages());
            builder.put(TreeUiRule.Source.DEFAULT, new DefaultSourceImages());
            builder.put(TreeUiRule.Source.NONE, new NoneSourceImages(this));
            sourceMap = builder.build();
        }

        @Override
        public UiImage none() {
            return UiImage.EXCHANGE_MAILBOX_DATABASE;
        }

        @Override
        public UiImage childIncluded() {
            // Mailbox database entries are leaves in the tree, so this set has no child-included
            // icon and asking for one throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public SourceImages source(TreeUiRule.Source source) {
            return sourceMap.get(source);
        }

        /**
         * Only the included icon is overridden here; every other state falls back to
         * BrokenSourceImages.
         */
        private static class DefaultSourceImages extends BrokenSourceImages {
            @Override
            public UiImage included() {
                return UiImage.EXCHANGE_MAILBOX_DATABASE_DEFAULT_INCLUDED;
            }
        }

        /**
         * Overrides the included and excluded icons and inherits the child-related ones.
         */
        private static class UserSourceImages extends BrokenSourceImages {
            @Override
            public UiImage included() {
                return UiImage.EXCHANGE_MAILBOX_DATABASE_USER_INCLUDED;
            }

            @Override
            public UiImage excluded() {
                return UiImage.EXCHANGE_MAILBOX_DATABASE_USER_EXCLUDED;
            }
        }
    }

    private static class ServerImages extends EntryImages {
        private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;

        /**
         * Same source-to-images layout as the database set, but with server-specific USER and
         * DEFAULT tables.
         */
        ServerImages() {
            ImmutableMap.Builder<TreeUiRule.Source, SourceImages> builder = ImmutableMap.builder();
            builder.put(TreeUiRule.Source.FEATURE, new NoneSourceImages(this));
            builder.put(TreeUiRule.Source.SYSTEM, new BrokenSourceImages());
            builder.put(TreeUiRule.Source.PROFILE, new BrokenSourceImages());
            builder.put(TreeUiRule.Source.USER, new UserSourceImages());
            builder.put(TreeUiRule.Source.DEFAULT, new DefaultSourceImages());
            builder.put(TreeUiRule.Source.NONE, new NoneSourceImages(this));
            sourceMap = builder.build();
        }

        public UiImage none() {
            return UiImage.EXCHANGE_SERVER;
        }

        public UiImage childIncluded() {
            // Unlike the database set, this returns a real icon, because a server has children.
            return UiImage.EXCHANGE_SERVER_CHILD_INCLUDED;
        }

        @Override
        public SourceImages source(TreeUiRule.Source source) {
            return sourceMap.get(source);
        }

        /**
         * Besides the included icon, supplies the variant shown when the server is included but a
         * child is excluded.
         */
        private static class DefaultSourceImages extends BrokenSourceImages {
            @Override
            public UiImage included() {
                return UiImage.EXCHANGE_SERVER_DEFAULT_INCLUDED;
            }

            @Override
            public UiImage includedChildExcluded() {
                return UiImage.EXCHANGE_SERVER_DEFAULT_INCLUDED_CHILD_EXCLUDED;
            }
        }

        /**
         * Covers all three server states a user rule can show here: included, included with an
         * excluded child, and excluded.
         */
        private static class UserSourceImages extends BrokenSourceImages {
            @Override
            public UiImage included() {
                return UiImage.EXCHANGE_SERVER_USER_INCLUDED;
            }

            @Override
            public UiImage includedChildExcluded() {
                return UiImage.EXCHANGE_SERVER_USER_INCLUDED_CHILD_EXCLUDED;
            }

            @Override
            public UiImage excluded() {
                return UiImage.EXCHANGE_SERVER_USER_EXCLUDED;
            }
        }
    }
}
