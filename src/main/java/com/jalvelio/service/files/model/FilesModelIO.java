/*
 * Builds the outgoing DTO tree for one FilesModel listing. The public convert walks the model's
 * path prefix by prefix, chaining one Node per element under an unnamed root. It then turns each
 * child Leaf into its DTO through a fresh LeafConverter visitor. Static switch helpers map domain
 * selection, rule and error enums to DTO constants or lowercase strings and throw
 * IllegalStateException on anything they do not list. An absent Optional from the model becomes
 * null in the DTOs.
 */
package com.jalvelio.service.files.model;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.files.LeafMount;
import com.jalvelio.dto.files.Node;
import com.jalvelio.dto.selection.ItemRuleSource;
import com.jalvelio.dto.selection.ItemRuleType;
import com.jalvelio.dto.selection.ItemSelection;
import com.jalvelio.dto.tasks.Authority;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converts a FilesModel into the DTO tree: one chained Node per element of the listed path, with
 * the children attached to the last one.
 */
@Component
public class FilesModelIO {

    /**
     * The only field, set once in the constructor, so convert keeps no state between calls and can
     * be shared.
     */
    private final TreePathFactory treePathFactory;

    /**
     * Spring supplies the factory through constructor injection.
     */
    @Autowired
    public FilesModelIO(TreePathFactory treePathFactory) {
        this.treePathFactory = treePathFactory;
    }

    /**
     * Returns the unnamed root, not the node for the listed path.
     */
    public Node convert(FilesModel filesModel) {
        // The path is parsed once; its element count decides how many chained nodes are built.
        TreePath path = treePathFactory.create(filesModel.getPath());
        // The root has no name or selection; for an empty path the children hang directly off it.
        Node rootNode = new Node(null, null, Lists.newArrayList());
        // Tail of the chain so far; after the loop it is the node for the full path, or still the
        // root when the path has no elements.
        Node lastNode = rootNode;
        // Worked example: for path [a, b] the loop runs twice, giving root -> node(a) ->
        // node(a/b), and the children are attached to node(a/b).
        for (int i = 0; i < path.getElementCount(); i++) {
            // Each node gets the selection state of its full prefix path; e.g. for path [a, b] the
            // lookups are for a and then a/b.
            TreePath subPath = path.subPath(0, i + 1);
            Optional<NodeSelection> selectionState = filesModel.getSelectionState(subPath);
            com.jalvelio.dto.selection.NodeSelection nodeSelection =
                    selectionState.isPresent() ? convert(selectionState.get()) : null;
            // The node's name comes from getName of the prefix path, and the node starts with an
            // empty child list.
            Node node = new Node(subPath.getName(), null, Lists.newArrayList());
            // Links the new node below the previous tail before the tail moves on, so the chain
            // stays connected from the root.
            lastNode.setNode(node);
            lastNode = node;
        }
        // Children of the listed path only; deeper levels are not expanded here.
        Collection<Leaf> children = filesModel.getChildren();
        // Effectively final copy of lastNode for the lambda below.
        Node node = lastNode;
        // Children are added in the collection's iteration order, each converted independently.
        children.forEach(child -> node.getChildren().add(convert(child)));
        return rootNode;
    }

    /**
     * A new visitor per leaf because the visitor keeps its result in a field; if accept calls no
     * visit method, getLeaf returns null.
     */
    private com.jalvelio.dto.files.Leaf convert(Leaf leaf) {
        LeafConverter converter = new LeafConverter();
        leaf.accept(converter);
        return converter.getLeaf();
    }

    /**
     * The authority must be set: a null enum in the switch below throws NullPointerException
     * before any mapping.
     */
    private static com.jalvelio.dto.selection.NodeSelection convert(NodeSelection nodeSelection) {
        Optional<NodeRuleType> optionalRuleType = nodeSelection.getRuleType();
        // An absent rule type is sent as null; the flags are copied as they are.
        return new com.jalvelio.dto.selection.NodeSelection(
                convert(nodeSelection.getAuthority()),
                optionalRuleType.isPresent() ?
                        convert(optionalRuleType.get()) : null,
                nodeSelection.hasFilterInclusion(),
                nodeSelection.hasFilterExclusion(),
                nodeSelection.hasChildInclusion(),
                nodeSelection.hasChildExclusion(),
                nodeSelection.isGlobal()
        );
    }

    /**
     * Unlike node selections, all three parts are required here; none is read through an Optional,
     * and each goes through its own switch.
     */
    private static ItemSelection convert(com.jalvelio.selection.ItemSelection itemSelection) {
        return new ItemSelection(
                convert(itemSelection.getAuthority()),
                convert(itemSelection.getRuleType()),
                convert(itemSelection.getRuleSource())
        );
    }

    /**
     * Each switch here maps every constant it knows; the default throws IllegalStateException, so
     * a constant added to a source enum must be mapped here as well.
     */
    private static Authority convert(com.jalvelio.selection.Authority authority) {
        // Switching on a null authority throws NullPointerException, not the IllegalStateException
        // below.
        switch (authority) {
            case ShadowCopyFeature:
                return Authority.SHADOW_COPY_FEATURE;
            case System:
                return Authority.SYSTEM;
            case PrimaryFeature:
                return Authority.PRIMARY_FEATURE;
            case SecondaryFeature:
                return Authority.SECONDARY_FEATURE;
            case Profile:
                return Authority.PROFILE;
            case User:
                return Authority.USER;
            case TertiaryFeature:
                return Authority.TERTIARY_FEATURE;
            default:
                throw new IllegalStateException("Unexpected authority type: " + authority);
        }
    }

    /**
     * Builds a new DTO rule type per call, carrying the lowercase strings also used for item
     * rules.
     */
    private static com.jalvelio.dto.selection.NodeRuleType convert(NodeRuleType ruleType) {
        switch (ruleType) {
            case Inclusion:
                return new com.jalvelio.dto.selection.NodeRuleType("inclusion");
            case Exclusion:
                return new com.jalvelio.dto.selection.NodeRuleType("exclusion");
            default:
                throw new IllegalStateException("Unexpected nodeRuleType: " + ruleType);
        }
    }

    /**
     * Rule types go out as the strings inclusion, exclusion, filterInclusion and filterExclusion;
     * node rules use only the first two.
     */
    private static ItemRuleType convert(com.jalvelio.selection.ItemRuleType ruleType) {
        switch (ruleType) {
            case Inclusion:
                return new ItemRuleType("inclusion");
            case Exclusion:
                return new ItemRuleType("exclusion");
            case FilterInclusion:
                return new ItemRuleType("filterInclusion");
            case FilterExclusion:
                return new ItemRuleType("filterExclusion");
            // Reached only by a constant not listed above, so new item rule types fail loudly
            // instead of going out as null.
            default:
                throw new IllegalStateException("Unexpected itemRuleType: " + ruleType);
        }
    }

    /**
     * Rule sources go out as the lowercase strings self, parent and global.
     */
    private static ItemRuleSource convert(com.jalvelio.selection.ItemRuleSource ruleSource) {
        switch (ruleSource) {
            case Self:
                return new ItemRuleSource("self");
            case Parent:
                return new ItemRuleSource("parent");
            case Global:
                return new ItemRuleSource("global");
            default:
                throw new IllegalStateException("Unexpected itemRuleSource: " + ruleSource);
        }
    }

    /**
     * Errors map one-to-one by constant, not through Leaf.Error.value().
     */
    private static com.jalvelio.dto.files.Leaf.Error convert(Leaf.Error error) {
        // Domain and DTO error enums use the same constant names, so each case returns its
        // same-named counterpart.
        switch (error) {
            case OFFLINE:
                return com.jalvelio.dto.files.Leaf.Error.OFFLINE;
            case SCAN_ERROR:
                return com.jalvelio.dto.files.Leaf.Error.SCAN_ERROR;
            case META_ERROR:
                return com.jalvelio.dto.files.Leaf.Error.META_ERROR;
            case PROCESS_ERROR:
                return com.jalvelio.dto.files.Leaf.Error.PROCESS_ERROR;
            case PROCESS_FATAL:
                return com.jalvelio.dto.files.Leaf.Error.PROCESS_FATAL;
            case SERVER_FATAL:
                return com.jalvelio.dto.files.Leaf.Error.SERVER_FATAL;
            case LOGICAL:
                return com.jalvelio.dto.files.Leaf.Error.LOGICAL;
            default:
                throw new IllegalStateException("Unexpected error type: " + error);
        }
    }

    /**
     * Visitor that leaves its result in leaf; the field is null until the first visit and each
     * visit overwrites it.
     */
    private static class LeafConverter implements LeafVisitor {

        /**
         * Package-private and written only by the visit methods; read back through getLeaf.
         */
        com.jalvelio.dto.files.Leaf leaf;

        /**
         * Returns whatever the most recent visit stored.
         */
        public com.jalvelio.dto.files.Leaf getLeaf() {
            return leaf;
        }

        @Override
        public void visit(LeafItem leafItem) {
            // Absent selection and error become null in every DTO built below.
            Optional<com.jalvelio.selection.ItemSelection> optionalSelection = leafItem.getItemSelection();
            // Conversion happens only when a selection is present; convert throws if its
            // authority, rule type or source is unmapped.
            ItemSelection itemSelection = optionalSelection.isPresent() ? FilesModelIO.convert(optionalSelection.get()) : null;
            Optional<Leaf.Error> optionalError = leafItem.getError();
            com.jalvelio.dto.files.Leaf.Error error = optionalError.isPresent() ? FilesModelIO.convert(optionalError.get()) : null;
            // The item DTO takes name, link flag, size and last-modified time; its OptionalLong
            // argument is always empty here.
            this.leaf = new com.jalvelio.dto.files.LeafItem(leafItem.getName(), leafItem.isLink(), leafItem.getSize(),
                    leafItem.getLastModified(), OptionalLong.empty(), null, error);
        }

        @Override
        public void visit(LeafNode leafNode) {
            // The node's error is mapped the same way as for items; an unmapped error constant
            // throws IllegalStateException.
            Optional<NodeSelection> nodeSelection = leafNode.getNodeSelection();
            com.jalvelio.dto.selection.NodeSelection selection =
                    nodeSelection.isPresent() ? FilesModelIO.convert(nodeSelection.get()) : null;
            Optional<Leaf.Error> optionalError = leafNode.getError();
            com.jalvelio.dto.files.Leaf.Error error = optionalError.isPresent() ? FilesModelIO.convert(optionalError.get()) : null;
            // NORMAL and LINK differ only in the DTO node's link flag; MOUNT becomes a LeafMount,
            // which has no link flag.
            switch (leafNode.getVariant()) {
                case NORMAL:
                    this.leaf = new com.jalvelio.dto.files.LeafNode(OptionalInt.empty(), leafNode.getName(), false,
                            leafNode.getLastModified(), OptionalLong.empty(), error);
                    break;
                case LINK:
                    this.leaf = new com.jalvelio.dto.files.LeafNode(OptionalInt.empty(), leafNode.getName(), true,
                            leafNode.getLastModified(), OptionalLong.empty(), error);
                    break;
                case MOUNT:
                    // A mount keeps name, last-modified time and error, with the same empty
                    // OptionalLong as the other node DTOs.
                    this.leaf = new LeafMount(leafNode.getName(), leafNode.getLastModified(), OptionalLong.empty(), error);
                    break;
                // Any variant other than NORMAL, LINK or MOUNT aborts the whole convert call with
                // IllegalStateException.
                default:
                    throw new IllegalStateException("unknown node variant: " + leafNode.getVariant());
            }
        }

        @Override
        public void visit(LeafLocalVolume leafLocalVolume) {
            // Volume leaves read the same optional selection and error as nodes, but carry less
            // into their DTOs.
            Optional<NodeSelection> optionalSelection = leafLocalVolume.getNodeSelection();
            com.jalvelio.dto.selection.NodeSelection selection =
                    optionalSelection.isPresent() ? FilesModelIO.convert(optionalSelection.get()) : null;
            Optional<Leaf.Error> optionalError = leafLocalVolume.getError();
            com.jalvelio.dto.files.Leaf.Error error =
                    optionalError.isPresent() ? FilesModelIO.convert(optionalError.get()) : null;
            // The local volume DTO gets the name and error; its two middle arguments are null.
            this.leaf = new com.jalvelio.dto.files.LeafLocalVolume(leafLocalVolume.getName(), null, null, error);
        }

        @Override
        public void visit(LeafSpecialVolume leafSpecialVolume) {
            Optional<NodeSelection> nodeSelection = leafSpecialVolume.getNodeSelection();
            com.jalvelio.dto.selection.NodeSelection selection =
                    nodeSelection.isPresent() ? FilesModelIO.convert(nodeSelection.get()) : null;
            Optional<Leaf.Error> optionalError = leafSpecialVolume.getError();
            com.jalvelio.dto.files.Leaf.Error error =
                    optionalError.isPresent() ? FilesModelIO.convert(optionalError.get()) : null;
            // Special volumes carry only their name and mapped error.
            this.leaf = new com.jalvelio.dto.files.LeafSpecialVolume(leafSpecialVolume.getName(), error);
        }

        @Override
        public void visit(LeafNetworkVolume leafNetworkVolume) {
            Optional<NodeSelection> nodeSelection = leafNetworkVolume.getNodeSelection();
            com.jalvelio.dto.selection.NodeSelection selection =
                    nodeSelection.isPresent() ? FilesModelIO.convert(nodeSelection.get()) : null;
            Optional<Leaf.Error> optionalError = leafNetworkVolume.getError();
            com.jalvelio.dto.files.Leaf.Error error =
                    optionalError.isPresent() ? FilesModelIO.convert(optionalError.get()) : null;
            // Network volumes likewise carry only their name and mapped error, the same shape as
            // special volumes.
            this.leaf = new com.jalvelio.dto.files.LeafNetworkVolume(leafNetworkVolume.getName(), error);
        }
    }
}
