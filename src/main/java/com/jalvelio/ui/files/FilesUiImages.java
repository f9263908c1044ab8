/*
 * Picks the tree icon for a file-tree entry from three inputs: the kind of entry, the source of
 * the rule that applies to it, and the state of that rule. Six image sets cover items, nodes,
 * disks, network shares, computers and networks. Each set builds an immutable map from
 * TreeUiRule.Source to a SourceImages object in its constructor. Its source() method looks a
 * source up in that map, and the caller then asks the returned object for a state such as
 * included() or filterExcluded(). States a set gives no image for fall to inherited
 * BrokenSourceImages or NoneSourceImages behaviour, or throw UnsupportedOperationException.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.BrokenSourceImages;
import com.jalvelio.ui.model.EntryImages;
import com.jalvelio.ui.model.NoneSourceImages;
import com.jalvelio.ui.model.SourceImages;
import com.jalvelio.ui.model.TreeUiRule;
import com.jalvelio.ui.model.UiNodeImages;
import com.google.common.collect.ImmutableMap;

import org.springframework.stereotype.Component;

/**
 * Marked as a Spring component, so the container creates it. All six image sets are built along
 * with it through the field initializers at the bottom, so any failure in a set's constructor,
 * such as a duplicate map key, makes creating this component fail.
 */
@Component
public class FilesUiImages {

    /**
     * Images for leaf items. This is the only set whose FEATURE source gets its own images rather
     * than a plain NoneSourceImages; every other set maps FEATURE to NoneSourceImages.
     */
    private static class ItemImages extends EntryImages {
        /**
         * Filled once in the constructor and never changed afterwards. ImmutableMap.get returns
         * null for a key that was never put, so each source a caller may pass needs an entry here.
         */
        private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;

        /**
         * ImmutableMap.Builder.build throws IllegalArgumentException if the same source is put
         * twice. A duplicated put line therefore fails when FilesUiImages is created, not later at
         * lookup.
         */
        ItemImages () {
            ImmutableMap.Builder<TreeUiRule.Source, SourceImages> builder = ImmutableMap.builder();
            // FeatureSourceImages, SystemSourceImages and NoneSourceImages are handed this set
            // while its constructor is still running, before sourceMap is assigned. They must not
            // call source() on it during their own construction.
            builder.put(TreeUiRule.Source.FEATURE,  new FeatureSourceImages(this));
            builder.put(TreeUiRule.Source.SYSTEM, new SystemSourceImages(this));
            // Profile, user and default images keep no reference back to the set, so they are
            // built without arguments.
            builder.put(TreeUiRule.Source.PROFILE, new ProfileSourceImages());
            builder.put(TreeUiRule.Source.USER, new UserSourceImages());
            builder.put(TreeUiRule.Source.DEFAULT, new DefaultSourceImages());
            builder.put(TreeUiRule.Source.NONE, new NoneSourceImages(this));
            sourceMap = builder.build();
        }

        @Override
        public UiImage none() {
            return UiImage.ITEM;
        }

        /**
         * Calling this for an item always throws UnsupportedOperationException. Only the other
         * five sets return a child-included image.
         */
        @Override
        public UiImage childIncluded() {
            throw new UnsupportedOperationException();
        }

        /**
         * Plain map lookup. For example, source(TreeUiRule.Source.PROFILE).excluded() yields
         * ITEM_PROFILE_EXCLUDED. A source missing from sourceMap yields null, and the next call on
         * that result throws NullPointerException.
         */
        @Override
        public SourceImages source(TreeUiRule.Source source) {
            return sourceMap.get(source);
        }

        private  static class SystemSourceImages extends NoneSourceImages {
            SystemSourceImages(EntryImages images) { super(images); }
            public UiImage globalExcluded() { return UiImage.ITEM_SYSTEM_GLOBAL_EXCLUDED; }
        }

        /**
         * Feature rules on items reuse the user icons: included() gives ITEM_USER_INCLUDED and
         * filterIncluded() gives ITEM_USER_FILTER_INCLUDED. A feature-included item therefore
         * looks the same as a user-included one. All other states fall back to NoneSourceImages.
         */
        private static class FeatureSourceImages extends NoneSourceImages {
            FeatureSourceImages(EntryImages images) { super(images); }
            public UiImage included() { return UiImage.ITEM_USER_INCLUDED; }
            public UiImage filterIncluded() { return UiImage.ITEM_USER_FILTER_INCLUDED; }
        }


        /**
         * Supplies its own image for six of the seven SourceImages states. Only
         * includedChildExcluded() has no image.
         */
        private static class ProfileSourceImages implements SourceImages {
            @Override
            public UiImage included() {
                return UiImage.ITEM_PROFILE_INCLUDED;
            }

            /**
             * Throws UnsupportedOperationException, unlike its filtered counterpart below, which
             * returns an image.
             */
            @Override
            public UiImage includedChildExcluded() {
                throw new UnsupportedOperationException();
            }

            @Override
            public UiImage excluded() {
                return UiImage.ITEM_PROFILE_EXCLUDED;
            }

            @Override
            public UiImage filterIncluded() {
                return UiImage.ITEM_PROFILE_FILTER_INCLUDED;
            }

            /**
             * Falls back to the plain filter-included image. For an item, both
             * filterIncludedChildExcluded() and filterIncluded() return
             * ITEM_PROFILE_FILTER_INCLUDED.
             */
            @Override
            public UiImage filterIncludedChildExcluded() {
                return UiImage.ITEM_PROFILE_FILTER_INCLUDED;
            }

            @Override
            public UiImage filterExcluded() {
                return UiImage.ITEM_PROFILE_FILTER_EXCLUDED;
            }

            @Override
            public UiImage globalExcluded() {
                return UiImage.ITEM_PROFILE_GLOBAL_EXCLUDED;
            }
        }

        /**
         * Same layout as the profile images, but here both child-excluded states throw. That
         * includes filterIncludedChildExcluded(), which has a fallback for profile items.
         */
        private static class UserSourceImages implements SourceImages {

            @Override
            public UiImage included() {
                return UiImage.ITEM_USER_INCLUDED;
            }

            @Override
            public UiImage includedChildExcluded() {
                throw new UnsupportedOperationException();
            }

            @Override
            public UiImage excluded() {
                return UiImage.ITEM_USER_EXCLUDED;
            }

            @Override
            public UiImage filterIncluded() {
                return UiImage.ITEM_USER_FILTER_INCLUDED;
            }

            @Override
            public UiImage filterIncludedChildExcluded() {
                throw new UnsupportedOperationException();
            }

            @Override
            public UiImage filterExcluded() {
                return UiImage.ITEM_USER_FILTER_EXCLUDED;
            }

            @Override
            public UiImage globalExcluded() {
                return UiImage.ITEM_USER_GLOBAL_EXCLUDED;
            }
        }

        /**
         * Supplies only included(). Every other state for a default rule on an item comes from
         * BrokenSourceImages unchanged.
         */
        private static class DefaultSourceImages extends BrokenSourceImages {

            public UiImage included() {
                return UiImage.ITEM_DEFAULT_INCLUDED;
            }
        }

    }

    /**
     * Images for ordinary tree nodes. This class is public and extends UiNodeImages, and it adds
     * logical() and a working childIncluded(). Its profile, user and default images all define
     * includedChildExcluded(), which the item set lacks for each of those sources.
     */
    public static class NodeImages extends UiNodeImages {
        private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;

        NodeImages() {
            ImmutableMap.Builder<TreeUiRule.Source, SourceImages> builder = ImmutableMap.builder();
            // FEATURE has no node-specific images and uses NoneSourceImages like NONE. The two map
            // entries are separate instances of that class.
            builder.put(TreeUiRule.Source.FEATURE, new NoneSourceImages(this));
            builder.put(TreeUiRule.Source.SYSTEM, new SystemSourceImages(this));
            builder.put(TreeUiRule.Source.PROFILE, new ProfileSourceImages());
            builder.put(TreeUiRule.Source.USER, new UserSourceImages());
            builder.put(TreeUiRule.Source.DEFAULT, new DefaultSourceImages());
            builder.put(TreeUiRule.Source.NONE, new NoneSourceImages(this));
            sourceMap = builder.build();
        }

        @Override
        public UiImage logical() {
            return UiImage.NODE_LOGICAL;
        }

        @Override
        public UiImage none() {
            return UiImage.NODE;
        }

        /**
         * Returns a real image here, where ItemImages throws, because nodes can hold children.
         */
        @Override
        public UiImage childIncluded() {
            return UiImage.NODE_CHILD_INCLUDED;
        }

        /**
         * Same lookup as in ItemImages. For example,
         * source(TreeUiRule.Source.PROFILE).filterIncludedChildExcluded() returns
         * NODE_PROFILE_FILTER_INCLUDED_CHILD_EXCLUDED here, while the item set returns
         * ITEM_PROFILE_FILTER_INCLUDED for the same call.
         */
        @Override
        public SourceImages source(TreeUiRule.Source source) {
            return sourceMap.get(source);
        }


        /**
         * Nested classes are scoped to their enclosing set, so this SystemSourceImages is a
         * different class from the ones in ItemImages, DiskImages and NetworkShareImages. Only
         * globalExcluded() differs from NoneSourceImages.
         */
        private static class SystemSourceImages extends NoneSourceImages {
            SystemSourceImages(EntryImages images) { super(images); }
            public UiImage globalExcluded() { return UiImage.NODE_SYSTEM_GLOBAL_EXCLUDED; }
        }

        /**
         * Unlike the item version, all seven states have their own node image and none of them
         * throws.
         */
        private static class ProfileSourceImages implements SourceImages {
            @Override
            public UiImage included() {
                return UiImage.NODE_PROFILE_INCLUDED;
            }

            @Override
            public UiImage includedChildExcluded() {
                return UiImage.NODE_PROFILE_INCLUDED_CHILD_EXCLUDED;
            }

            @Override
            public UiImage excluded() {
                return UiImage.NODE_PROFILE_EXCLUDED;
            }

            @Override
            public UiImage filterIncluded() {
                return UiImage.NODE_PROFILE_FILTER_INCLUDED;
            }

            @Override
            public UiImage filterIncludedChildExcluded() {
                return UiImage.NODE_PROFILE_FILTER_INCLUDED_CHILD_EXCLUDED;
            }

            @Override
            public UiImage filterExcluded() {
                return UiImage.NODE_PROFILE_FILTER_EXCLUDED;
            }

            @Override
            public UiImage globalExcluded() {
                return UiImage.NODE_PROFILE_GLOBAL_EXCLUDED;
            }
        }

        /**
         * Each state maps to its own NODE_USER_ constant. The item user images throw for the two
         * child-excluded states.
         */
        private static class UserSourceImages implements SourceImages {

            @Override
            public UiImage included() {
                return UiImage.NODE_USER_INCLUDED;
            }

            @Override
            public UiImage includedChildExcluded() {
                return UiImage.NODE_USER_INCLUDED_CHILD_EXCLUDED;
            }

            @Override
            public UiImage excluded() {
                return UiImage.NODE_USER_EXCLUDED;
            }

            @Override
            public UiImage filterIncluded() {
                return UiImage.NODE_USER_FILTER_INCLUDED;
            }

            @Override
            public UiImage filterIncludedChildExcluded() {
                return UiImage.NODE_USER_FILTER_INCLUDED_CHILD_EXCLUDED;
            }

            @Override
            public UiImage filterExcluded() {
                return UiImage.NODE_USER_FILTER_EXCLUDED;
            }

            @Override
            public UiImage globalExcluded() {
                return UiImage.NODE_USER_GLOBAL_EXCLUDED;
            }
        }

        /**
         * Adds includedChildExcluded() to the included() image that the item default set also has.
         * The filter and exclusion states still come from BrokenSourceImages.
         */
        private static class DefaultSourceImages extends BrokenSourceImages {

            public UiImage included() {
                return UiImage.NODE_DEFAULT_INCLUDED;
            }

            public UiImage includedChildExcluded() {
                return UiImage.NODE_DEFAULT_INCLUDED_CHILD_EXCLUDED;
            }
        }

    }

    /**
     * Built like NodeImages, source for source, but with DISK_ constants. The node, disk and share
     * sets share no code, so a change to one map or nested class has to be repeated by hand in the
     * others.
     */
    public static class DiskImages extends UiNodeImages {
        private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;

        DiskImages() {
            ImmutableMap.Builder<TreeUiRule.Source, SourceImages> builder = ImmutableMap.builder();
            builder.put(TreeUiRule.Source.FEATURE, new NoneSourceImages(this));
            builder.put(TreeUiRule.Source.SYSTEM, new SystemSourceImages(this));
            builder.put(TreeUiRule.Source.PROFILE, new ProfileSourceImages());
            builder.put(TreeUiRule.Source.USER, new UserSourceImages());
            builder.put(TreeUiRule.Source.DEFAULT, new DefaultSourceImages());
            builder.put(TreeUiRule.Source.NONE, new NoneSourceImages(this));
            sourceMap = builder.build();
        }

        @Override
        public UiImage logical() {
            return UiImage.DISK_LOGICAL;
        }

        @Override
        public UiImage none() {
            return UiImage.DISK;
        }

        @Override
        public UiImage childIncluded() {
            return UiImage.DISK_CHILD_INCLUDED;
        }

        /**
         * For example, source(TreeUiRule.Source.USER).includedChildExcluded() gives
         * DISK_USER_INCLUDED_CHILD_EXCLUDED.
         */
        @Override
        public SourceImages source(TreeUiRule.Source source) {
            return sourceMap.get(source);
        }


        /**
         * Only globalExcluded() is disk-specific; every other state comes from NoneSourceImages.
         */
        private static class SystemSourceImages extends NoneSourceImages {
            SystemSourceImages(EntryImages images) { super(images); }
            public UiImage globalExcluded() { return UiImage.DISK_SYSTEM_GLOBAL_EXCLUDED; }
        }

        /**
         * All seven states have a disk image, including both child-excluded variants.
         */
        private static class ProfileSourceImages implements SourceImages {
            @Override
            public UiImage included() {
                return UiImage.DISK_PROFILE_INCLUDED;
            }

            @Override
            public UiImage includedChildExcluded() {
                return UiImage.DISK_PROFILE_INCLUDED_CHILD_EXCLUDED;
            }

            @Override
            public UiImage excluded() {
                return UiImage.DISK_PROFILE_EXCLUDED;
            }

            @Override
            public UiImage filterIncluded() {
                return UiImage.DISK_PROFILE_FILTER_INCLUDED;
            }

            @Override
            public UiImage filterIncludedChildExcluded() {
                return UiImage.DISK_PROFILE_FILTER_INCLUDED_CHILD_EXCLUDED;
            }

            @Override
            public UiImage filterExcluded() {
                return UiImage.DISK_PROFILE_FILTER_EXCLUDED;
            }

            @Override
            public UiImage globalExcluded() {
                return UiImage.DISK_PROFILE_GLOBAL_EXCLUDED;
            }
        }

        private static class UserSourceImages implements SourceImages {

            @Override
            public UiImage included() {
                return UiImage.DISK_USER_INCLUDED;
            }

            @Override
            public UiImage includedChildExcluded() {
                return UiImage.DISK_USER_INCLUDED_CHILD_EXCLUDED;
            }

            @Override
            public UiImage excluded() {
                return UiImage.DISK_USER_EXCLUDED;
            }

            @Override
            public UiImage filterIncluded() {
                return UiImage.DISK_USER_FILTER_INCLUDED;
            }

            @Override
            public UiImage filterIncludedChildExcluded() {
                return UiImage.DISK_USER_FILTER_INCLUDED_CHILD_EXCLUDED;
            }

            @Override
            public UiImage filterExcluded() {
                return UiImage.DISK_USER_FILTER_EXCLUDED;
            }

            @Override
            public UiImage globalExcluded() {
                return UiImage.DISK_USER_GLOBAL_EXCLUDED;
            }
        }

        /**
         * Default rules on a disk have images only for included() and includedChildExcluded(); the
         * remaining states are inherited from BrokenSourceImages.
         */
        private static class DefaultSourceImages extends BrokenSourceImages {

            public UiImage included() {
                return UiImage.DISK_DEFAULT_INCLUDED;
            }

            public UiImage includedChildExcluded() {
                return UiImage.DISK_DEFAULT_INCLUDED_CHILD_EXCLUDED;
            }
        }

    }

    /**
     * Network-share images, laid out like NodeImages and DiskImages but with NETWORK_SHARE_
     * constants. The networkVolume() accessor hands this set out.
     */
    public static class NetworkShareImages extends UiNodeImages {
        private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;

        NetworkShareImages() {
            ImmutableMap.Builder<TreeUiRule.Source, SourceImages> builder = ImmutableMap.builder();
            builder.put(TreeUiRule.Source.FEATURE, new NoneSourceImages(this));
            builder.put(TreeUiRule.Source.SYSTEM, new SystemSourceImages(this));
            builder.put(TreeUiRule.Source.PROFILE, new ProfileSourceImages());
            builder.put(TreeUiRule.Source.USER, new UserSourceImages());
            builder.put(TreeUiRule.Source.DEFAULT, new DefaultSourceImages());
            builder.put(TreeUiRule.Source.NONE, new NoneSourceImages(this));
            sourceMap = builder.build();
        }

        @Override
        public UiImage logical() {
            return UiImage.NETWORK_SHARE_LOGICAL;
        }

        @Override
        public UiImage none() {
            return UiImage.NETWORK_SHARE;
        }

        @Override
        public UiImage childIncluded() {
            return UiImage.NETWORK_SHARE_CHILD_INCLUDED;
        }

        /**
         * For example, source(TreeUiRule.Source.PROFILE).globalExcluded() gives
         * NETWORK_SHARE_PROFILE_GLOBAL_EXCLUDED.
         */
        @Override
        public SourceImages source(TreeUiRule.Source source) {
            return sourceMap.get(source);
        }


        /**
         * Overrides only globalExcluded(); the other states fall to NoneSourceImages.
         */
        private static class SystemSourceImages extends NoneSourceImages {
            SystemSourceImages(EntryImages images) { super(images); }
            public UiImage globalExcluded() { return UiImage.NETWORK_SHARE_SYSTEM_GLOBAL_EXCLUDED; }
        }

        private static class ProfileSourceImages implements SourceImages {
            @Override
            public UiImage included() {
                return UiImage.NETWORK_SHARE_PROFILE_INCLUDED;
            }

            @Override
            public UiImage includedChildExcluded() {
                return UiImage.NETWORK_SHARE_PROFILE_INCLUDED_CHILD_EXCLUDED;
            }

            @Override
            public UiImage excluded() {
                return UiImage.NETWORK_SHARE_PROFILE_EXCLUDED;
            }

            @Override
            public UiImage filterIncluded() {
                return UiImage.NETWORK_SHARE_PROFILE_FILTER_INCLUDED;
            }

            @Override
            public UiImage filterIncludedChildExcluded() {
                return UiImage.NETWORK_SHARE_PROFILE_FILTER_INCLUDED_CHILD_EXCLUDED;
            }

            @Override
            public UiImage filterExcluded() {
                return UiImage.NETWORK_SHARE_PROFILE_FILTER_EXCLUDED;
            }

            @Override
            public UiImage globalExcluded() {
                return UiImage.NETWORK_SHARE_PROFILE_GLOBAL_EXCLUDED;
            }
        }

        private static class UserSourceImages implements SourceImages {

            @Override
            public UiImage included() {
                return UiImage.NETWORK_SHARE_USER_INCLUDED;
            }

            @Override
            public UiImage includedChildExcluded() {
                return UiImage.NETWORK_SHARE_USER_INCLUDED_CHILD_EXCLUDED;
            }

            @Override
            public UiImage excluded() {
                return UiImage.NETWORK_SHARE_USER_EXCLUDED;
            }

            @Override
            public UiImage filterIncluded() {
                return UiImage.NETWORK_SHARE_USER_FILTER_INCLUDED;
            }

            @Override
            public UiImage filterIncludedChildExcluded() {
                return UiImage.NETWORK_SHARE_USER_FILTER_INCLUDED_CHILD_EXCLUDED;
            }

            @Override
            public UiImage filterExcluded() {
                return UiImage.NETWORK_SHARE_USER_FILTER_EXCLUDED;
            }

            @Override
            public UiImage globalExcluded() {
                return UiImage.NETWORK_SHARE_USER_GLOBAL_EXCLUDED;
            }
        }

        /**
         * As for disks and nodes, only the two included states are share-specific; the rest comes
         * from BrokenSourceImages.
         */
        private static class DefaultSourceImages extends BrokenSourceImages {

            public UiImage included() {
                return UiImage.NETWORK_SHARE_DEFAULT_INCLUDED;
            }

            public UiImage includedChildExcluded() {
                return UiImage.NETWORK_SHARE_DEFAULT_INCLUDED_CHILD_EXCLUDED;
            }
        }

    }

    /**
     * Images for computer entries. SYSTEM and PROFILE map to plain BrokenSourceImages with no
     * computer-specific image at all, and the user images override only three states.
     */
    private static class ComputerImages extends EntryImages {
        private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;

        ComputerImages() {
            ImmutableMap.Builder<TreeUiRule.Source, SourceImages> builder = ImmutableMap.builder();
            builder.put(TreeUiRule.Source.FEATURE, new NoneSourceImages(this));
            // Each of SYSTEM and PROFILE gets its own BrokenSourceImages instance, and every state
            // for those sources comes from that class unchanged.
            builder.put(TreeUiRule.Source.SYSTEM, new BrokenSourceImages());
            builder.put(TreeUiRule.Source.PROFILE, new BrokenSourceImages());
            builder.put(TreeUiRule.Source.USER, new UserSourceImages());
            builder.put(TreeUiRule.Source.DEFAULT, new DefaultSourceImages());
            builder.put(TreeUiRule.Source.NONE, new NoneSourceImages(this));
            sourceMap = builder.build();
        }

        @Override
        public UiImage none() {
            return UiImage.COMPUTER;
        }

        /**
         * Computers have a child-included image, unlike items.
         */
        @Override
        public UiImage childIncluded() {
            return UiImage.COMPUTER_CHILD_INCLUDED;
        }

        /**
         * For example, source(TreeUiRule.Source.USER).excluded() gives COMPUTER_USER_EXCLUDED. By
         * contrast, source(TreeUiRule.Source.SYSTEM) returns the plain BrokenSourceImages
         * instance.
         */
        @Override
        public SourceImages source(TreeUiRule.Source source) {
            return sourceMap.get(source);
        }

        /**
         * Overrides included(), includedChildExcluded() and excluded(); the filter and
         * global-exclusion states come from BrokenSourceImages.
         */
        private static class UserSourceImages extends BrokenSourceImages {

            public UiImage included() {
                return UiImage.COMPUTER_USER_INCLUDED;
            }

            public UiImage includedChildExcluded() {
                return UiImage.COMPUTER_USER_INCLUDED_CHILD_EXCLUDED;
            }

            public UiImage excluded() {
                return UiImage.COMPUTER_USER_EXCLUDED;
            }
        }

        /**
         * Same two overrides as the default images of the node-like sets, using COMPUTER_
         * constants.
         */
        private static class DefaultSourceImages extends BrokenSourceImages {

            public UiImage included() {
                return UiImage.COMPUTER_DEFAULT_INCLUDED;
            }

            public UiImage includedChildExcluded() {
                return UiImage.COMPUTER_DEFAULT_INCLUDED_CHILD_EXCLUDED;
            }
        }
    }

    /**
     * Network entries repeat the ComputerImages layout with NETWORK_ constants. There are no
     * system or profile images, three user states have images, and two default states have images.
     */
    private static class NetworkImages extends EntryImages {
        private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;

        NetworkImages() {
            ImmutableMap.Builder<TreeUiRule.Source, SourceImages> builder = ImmutableMap.builder();
            builder.put(TreeUiRule.Source.FEATURE, new NoneSourceImages(this));
            // As in ComputerImages, SYSTEM and PROFILE get no network-specific image.
            builder.put(TreeUiRule.Source.SYSTEM, new BrokenSourceImages());
            builder.put(TreeUiRule.Source.PROFILE, new BrokenSourceImages());
            builder.put(TreeUiRule.Source.USER, new UserSourceImages());
            builder.put(TreeUiRule.Source.DEFAULT, new DefaultSourceImages());
            builder.put(TreeUiRule.Source.NONE, new NoneSourceImages(this));
            sourceMap = builder.build();
        }

        @Override
        public UiImage none() {
            return UiImage.NETWORK;
        }

        @Override
        public UiImage childIncluded() {
            return UiImage.NETWORK_CHILD_INCLUDED;
        }

        @Override
        public SourceImages source(TreeUiRule.Source source) {
            return sourceMap.get(source);
        }

        /**
         * The filter and global-exclusion states for user rules on a network come from
         * BrokenSourceImages.
         */
        private static class UserSourceImages extends BrokenSourceImages {

            public UiImage included() {
                return UiImage.NETWORK_USER_INCLUDED;
            }

            public UiImage includedChildExcluded() {
                return UiImage.NETWORK_USER_INCLUDED_CHILD_EXCLUDED;
            }

            public UiImage excluded() {
                return UiImage.NETWORK_USER_EXCLUDED;
            }
        }

        /**
         * Only included() and includedChildExcluded() have network images.
         */
        private static class DefaultSourceImages extends BrokenSourceImages {

            public UiImage included() {
                return UiImage.NETWORK_DEFAULT_INCLUDED;
            }

            public UiImage includedChildExcluded() {
                return UiImage.NETWORK_DEFAULT_INCLUDED_CHILD_EXCLUDED;
            }
        }
    }

    /**
     * Each set is created once per FilesUiImages. The accessors below return these same objects to
     * every caller rather than new ones.
     */
    private final ItemImages item = new ItemImages();
    private final NodeImages node = new NodeImages();
    private final DiskImages disk = new DiskImages();
    private final NetworkShareImages networkShare = new NetworkShareImages();
    private final ComputerImages computer = new ComputerImages();
    private final NetworkImages network = new NetworkImages();

    /**
     * Returned as EntryImages because ItemImages is private. Callers reach item images only
     * through the EntryImages methods, such as source() and none().
     */
    EntryImages item() {
        return item;
    }

    /**
     * Returned under its own public type, NodeImages.
     */
    NodeImages node() {
        return node;
    }

    /**
     * Serves local volumes with the disk image set held in the disk field.
     */
    DiskImages localVolume() {
        return disk;
    }

    /**
     * Serves network volumes with the network-share image set.
     */
    NetworkShareImages networkVolume() {
        return networkShare;
    }

    /**
     * Typed as EntryImages because ComputerImages is private.
     */
    EntryImages computer() {
        return computer;
    }

    /**
     * Typed as EntryImages because NetworkImages is private.
     */
    EntryImages network() {
        return network;
    }
}
