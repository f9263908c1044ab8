package com.jalvelio.agentframework.selection;

import com.jalvelio.util.text.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flag types that can be assigned to a node for backup selection or for other purposes. This
 * class distinguishes node types, selection flags and internal flags.
 */
public enum NodeFlag {
    /**
     * The node was matched by a filter that was marked as globally available to all clients of the
     * selection service instance.
     */
    PROFILED('P', Weight.AUTHOR_WEIGHT, Priority.PROFILED_PRIORITY, true, true, true),
    /**
     * The node was matched by a filter that was marked as available to the server administrator to
     * all clients of one host
     */
    ADMINISTRATOR('A', Weight.AUTHOR_WEIGHT, Priority.GLOBAL_PRIORITY, true, true, true),
    /**
     * The node was matched by a filter applied by the user to all clients of one host
     */
    USER('U', Weight.AUTHOR_WEIGHT, 0, true, true, true),
    /**
     * The node is explicitly included.
     */
    INCLUDED('I', Weight.INCLUSION_WEIGHT, Priority.INCLUDE_PRIORITY, true, true, false),
    /**
     * The node is explicitly excluded.
     */
    EXCLUDED('X', Weight.INCLUSION_WEIGHT, Priority.EXCLUDE_PRIORITY, true, true, false),
    /**
     * This flag propagates neither up nor down. prepareDownstreamFlags re-adds it only when
     * FILTERED and INCLUDED are set as well.
     */
    PARTIAL('T', Weight.PARTIAL_WEIGHT, Priority.UNIMPORTANT, false, false, false),
    /**
     * The node was matched by a filter; propagates to the node's children.
     */
    FILTERED('F', Weight.PARTIAL_WEIGHT, Priority.UNIMPORTANT, false, true, false),
    /**
     * A filter has been applied to the node. Only used during calculation
     */
    FILTER_APPLIED('M', Weight.MINIMAL_WEIGHT, Priority.UNIMPORTANT, false, true, false),
    /**
     * The node is a selection node, i.e. it was manually excluded or included by the user or
     * administrator
     */
    PERSISTENT('S', Weight.MINIMAL_WEIGHT, Priority.PERSISTENT_PRIORITY, false, false, false),
    /**
     * The flags have been propagated upstream. Only used during calculation
     */
    CALC_UPSTREAM('B', Weight.MINIMAL_WEIGHT, Priority.UPSTREAM_PRIORITY, false, false, false),
    /**
     * The flags have been propagated downstream. Only used during calculation
     */
    CALC_DOWNSTREAM('C', Weight.MINIMAL_WEIGHT, Priority.DOWNSTREAM_PRIORITY, false, false, false),

    /**
     * Is assigned to NodeFlag used for selection to determine node type
     */
    COMPUTER('Z', Weight.NODE_TYPE_WEIGHT, Priority.UNIMPORTANT, false, false, false, BackupTreeNodeType.COMPUTER),
    /**
     * Is assigned to NodeFlag used for selection to determine node type
     */
    VOLUME('V', Weight.NODE_TYPE_WEIGHT, Priority.UNIMPORTANT, false, false, false, BackupTreeNodeType.VOLUME),
    /**
     * Is assigned to NodeFlag used for selection to determine node type
     */
    NETWORK('W', Weight.NODE_TYPE_WEIGHT, Priority.UNIMPORTANT, false, false, false, BackupTreeNodeType.NETWORK),
    /**
     * Is assigned to NodeFlag used for selection to determine node type
     */
    FOLDER('D', Weight.NODE_TYPE_WEIGHT, Priority.UNIMPORTANT, false, false, false, BackupTreeNodeType.FOLDER),
    /**
     * Is assigned to NodeFlag used for selection to determine node type
     */
    FILE('N', Weight.NODE_TYPE_WEIGHT, Priority.UNIMPORTANT, false, false, false, BackupTreeNodeType.FILE),
    /**
     * Is returned by selection service, node flags must be filtered or cleaned
     */
    SOME_INCLUDED('i', Weight.MINIMAL_WEIGHT, Priority.UNIMPORTANT, false, false, false),
    /**
     * Is returned by selection service, node flags must be filtered or cleaned
     */
    SOME_EXCLUDED('x', Weight.MINIMAL_WEIGHT, Priority.UNIMPORTANT, false, false, false),
    /**
     * Is returned by selection service, node flags must be filtered or cleaned
     */
    SOME_EXCLUDE_FILTER('f', Weight.MINIMAL_WEIGHT, Priority.UNIMPORTANT, false, false, false),
    /**
     * Is returned by selection service, node flags must be filtered or cleaned
     */
    SOME_INCLUDE_FILTER('e', Weight.MINIMAL_WEIGHT, Priority.UNIMPORTANT, false, false, false),
    /**
     * Is returned by selection service, node flags must be filtered or cleaned
     */
    SOME_PROFILED_FILTER('p', Weight.PROFILED_FILTER_WEIGHT, Priority.UNIMPORTANT, false, true, false),
    /**
     * Is set on the root node of the tree
     */
    ROOT_NODE('r', Weight.UNIMPORTANT, Priority.UNIMPORTANT, false, false, false, BackupTreeNodeType.SET),
    /**
     * Is set on a node that shall have no children
     */
    NOT_EXPANDABLE('E', Weight.UNIMPORTANT, Priority.UNIMPORTANT, false, false, false),
    /**
     * Is set on a tree the children of which shall be sorted
     */
    SORTED('H', Weight.UNIMPORTANT, Priority.UNIMPORTANT, false, false, false),
    /**
     * Is set on a node that is virtual in any sense
     */
    VIRTUAL('R', Weight.UNIMPORTANT, Priority.UNIMPORTANT, false, false, false),
    /**
     * Is set on a tree element that must not be cleaned or reworked by any postprocessing like
     * autoexpand or flipping
     */
    NO_CLEAN('K', Weight.UNIMPORTANT, Priority.UNIMPORTANT, false, false, false),
    AUTO_EXPAND('G', Weight.UNIMPORTANT, Priority.UNIMPORTANT, false, false, false),

    /**
     * Is set on type flags of schedule nodes
     */
    SCHEDULE('J', Weight.UNIMPORTANT, Priority.UNIMPORTANT, false, false, false, BackupTreeNodeType.SCHEDULE),

    ;

    /**
     * The ranking is INCLUSION 10000, then NODE_TYPE 1000, then PARTIAL 100, then AUTHOR 10.
     * PARTIAL_WEIGHT is also the step of 100 between the public priority constants.
     */
    private static class Weight {
        protected static final int INCLUSION_WEIGHT = 10000; // included and excluded
        protected static final int NODE_TYPE_WEIGHT = 1000; // node type flags
        protected static final int AUTHOR_WEIGHT = 10; // source flags
        protected static final int PARTIAL_WEIGHT = 100;
        protected static final int DEFAULT_WEIGHT = 10;
        protected static final int PROFILED_FILTER_WEIGHT = 5;
        protected static final int MINIMAL_WEIGHT = 2;
        protected static final int UNIMPORTANT = 0;
    }

    /**
     * Each priority is a distinct bit, so the sum in getSelectionPriority acts like a bitmask and
     * the highest flag decides. PERSISTENT alone (128) outweighs all lower ones together (64 + 32
     * + 8 + 4 + 2 + 1 = 111), and {PERSISTENT, INCLUDED} gives 130. A new priority needs an unused
     * bit to keep this.
     */
    private static class Priority {
        protected static final int PERSISTENT_PRIORITY = 1 << 7;
        protected static final int PROFILED_PRIORITY = 1 << 6;
        protected static final int GLOBAL_PRIORITY = 1 << 5;
        protected static final int UPSTREAM_PRIORITY = 1 << 3;
        protected static final int DOWNSTREAM_PRIORITY = 1 << 2;
        protected static final int INCLUDE_PRIORITY = 1 << 1;
        protected static final int EXCLUDE_PRIORITY = 1;
        protected static final int UNIMPORTANT = 0;
    }
    private static final Logger LOGGER = LoggerFactory.getLogger(NodeFlag.class);

    /**
     * Priority order for PROFILED filter nodes.
     *
     * @see #getRulePriority(Set)
     */
    public static final int PROFILED_EXCLUDE_PRIORITY = 0;
    /**
     * Priority order for PROFILED filter nodes.
     *
     * @see #getRulePriority(Set)
     */
    public static final int PROFILED_INCLUDE_PRIORITY = PROFILED_EXCLUDE_PRIORITY + Weight.PARTIAL_WEIGHT;
    /**
     * Priority order for ADMINISTRATOR plus nodes.
     *
     * @see #getRulePriority(Set)
     */
    public static final int GLOBAL_EXCLUDE_PRIORITY = PROFILED_INCLUDE_PRIORITY + Weight.PARTIAL_WEIGHT;
    /**
     * The chain runs PROFILED_EXCLUDE 0, PROFILED_INCLUDE 100, GLOBAL_EXCLUDE 200, this one 300,
     * GLOBAL_INCLUDE 400 and USER_EXCLUDE 500. USER_INCLUDE is fixed at 700, so changing the step
     * shifts every value but that one.
     */
    public static final int EXCLUDE_BY_DATE_PRIORITY = GLOBAL_EXCLUDE_PRIORITY + Weight.PARTIAL_WEIGHT;
    /**
     * Priority order for ADMINISTRATOR include nodes.
     *
     * @see #getRulePriority(Set)
     */
    public static final int GLOBAL_INCLUDE_PRIORITY = EXCLUDE_BY_DATE_PRIORITY + Weight.PARTIAL_WEIGHT;
    /**
     * Priority order for USER plus nodes.
     * 
     * @see #getRulePriority(Set)
     *
     */
    public static final int USER_EXCLUDE_PRIORITY = GLOBAL_INCLUDE_PRIORITY + Weight.PARTIAL_WEIGHT;
    /**
     * Priority order for USER plus nodes.
     * 
     * @see #getRulePriority(Set)
     *
     */
    public static final int USER_INCLUDE_PRIORITY = 700;
    /**
     * Added to the priority if a filter has been applied to the node.
     *
     * @see #getRulePriority(Set)
     */
    public static final int FILTER_APPLIED_PRIORITY_ADD = 1;
    /**
     * Added to the priority of filtered nodes.
     *
     * @see #getRulePriority(Set)
     */
    public static final int FILTER_PRIORITY_ADD = 1000;

    /**
     * Added to the priority of flags carrying CALC_DOWNSTREAM.
     *
     * @see #getRulePriority(Set)
     */
    public static final int CALC_PRIORITY_ADD = 4;
    
    /** Practically unimaginable priority - this is lower than the lowest rule priority
     * 
     * @see #getRulePriority(Set)
     */
    public static final int LOWEST_PRIORITY = 999999;
    
    /**
     * This must stay above the static block. Static fields initialize in textual order after the
     * constants, and the block reads VALUES.
     */
    private static final NodeFlag[] VALUES = values();

    private static final String flags;
    private static final NodeFlag[] treeNodeTypes = new NodeFlag[BackupTreeNodeType.values().length];

    static {
        // The chars are appended in ordinal order, so an index into flags equals the ordinal.
        // parse(char) relies on this and on every flag char being unique.
        StringBuilder tmp = new StringBuilder();
        for (NodeFlag nf : VALUES) {
            tmp.append(nf.toChar());
        }
        flags = tmp.toString();
        // Each tree node type maps to the first constant declared with it. Types without a flag
        // stay null, and getInstance falls back to FILE for them.
        for (BackupTreeNodeType type : BackupTreeNodeType.values()) {
            for (NodeFlag f : VALUES) {
                if (f.nodeType == type) {
                    treeNodeTypes[type.ordinal()] = f;
                    break;
                }
            }
        }
    }
    private final int weight;
    /** Priority value of the flag, summed up by getSelectionPriority */
    private final int priority;
    /** Node type linked with this flag, or null */
    private final BackupTreeNodeType nodeType;
    /** Char displayed for the key flag */
    private final char flag;
    /**
     * Only PROFILED, ADMINISTRATOR, USER, INCLUDED and EXCLUDED propagate up, and getUpstreamFlags
     * depends on exactly this set.
     */
    private final boolean propagateUp;
    private final boolean propagateDown;
    private final boolean isTypeFlag;
    /**
     * This is true only for PROFILED, ADMINISTRATOR and USER.
     */
    private final boolean isSource;

    /**
     * Flags built here have isTypeFlag false and no node type.
     */
    NodeFlag(char flag, int weight, int priority, boolean propagateUp, boolean propagateDown, boolean isSource) {
        this(flag, weight, priority, propagateUp, propagateDown, false, isSource, null);
    }

    /**
     * This passes isTypeFlag as true, so every constant given a node type counts as a type flag,
     * ROOT_NODE and SCHEDULE included.
     */
    NodeFlag(char flag, int weight, int priority, boolean propagateUp, boolean propagateDown, boolean isSource, BackupTreeNodeType nodeType) {
        this(flag, weight, priority, propagateUp, propagateDown, true, isSource, nodeType);
    }

    NodeFlag(char flag, int weight, int priority, boolean propagateUp, boolean propagateDown, boolean isTypeFlag, boolean isSource, BackupTreeNodeType nodeType) {
        this.flag = flag;
        this.weight = weight;
        this.priority = priority;
        this.propagateUp = propagateUp;
        this.propagateDown = propagateDown;
        this.isTypeFlag = isTypeFlag;
        this.isSource = isSource;
        this.nodeType = nodeType;
    }

    /**
     * @return the flag's weight.
     */
    public int weight() {
        return this.weight;
    }

    /**
     * @return true if this flag is set as a type flag on a node
     */
    public boolean isNodeType() {
        return this.isTypeFlag;
    }

    /**
     * @return true if this flag denotes the source of a selection
     */
    public boolean isSource() {
        return this.isSource;
    }

    /**
     * Null if the NodeFlag does not propagate downstream on derived nodes, a NodeFlag otherwise
     */
    public NodeFlag downstream() {
        // Returning the constant rather than a boolean lets callers map a set through downstream()
        // and drop the nulls, as prepareDownstreamFlags does.
        if(this.propagateDown) {
            return this;
        }
        return null;
    }

    /** Null if the NodeFlag does not propagate upstream on derived nodes, a NodeFlag otherwise */
    public NodeFlag upstream() {
        if(this.propagateUp) {
            return this;
        }
        return null;
    }

    /** Returns the character to be displayed for the flag */
    public char toChar() {
        return this.flag;
    }

    /**
     * @return a node type that can be linked with this flag or null if no node type is linked
     */
    public BackupTreeNodeType treeNodeType() {
        return this.nodeType;
    }

    /**
     * @return the NodeFlag mapped to the passed char value or null if no NodeFlag with that char
     *         value exists
     */
    public static NodeFlag parse(char flag) {
        // flags holds one char per constant, so the range check fails only for -1. The lookup is
        // case-sensitive, and 'i' and 'I' are different flags.
        int ndx = flags.indexOf(flag);
        return (ndx >= 0) && (ndx < VALUES.length) ? VALUES[ndx] : null;
    }

    /** Returns a list of all node type flags in the passed set */
    public static EnumSet<NodeFlag> getNodeTypeFlags(Set<NodeFlag> flags) {
        EnumSet<NodeFlag> result = EnumSet.noneOf(NodeFlag.class);
        if(flags == null) {
            return result;
        }
        for(NodeFlag f: flags) {
            if(f.isTypeFlag) {
                result.add(f);
            }
        }
        return result;
    }

    /** Returns the node type flag in the passed set or FILE if none could be found */
    public static NodeFlag getTypeFlag(Set<NodeFlag> flags) {
        if(flags == null) {
            return FILE;
        }

        // This returns the first type flag in the set's iteration order. For an EnumSet that is
        // the lowest ordinal, so COMPUTER wins over FILE and both win over ROOT_NODE.
        for(NodeFlag f: flags) {
            if(f.isTypeFlag) {
                return f;
            }
        }
        return FILE;
    }

    /** Returns the node type flag in the passed set or FILE if none could be found */
    public static BackupTreeNodeType getNodeTypeFlag(Set<NodeFlag> flags) {
        if(flags == null) {
            return BackupTreeNodeType.FILE;
        }

        for(NodeFlag f: flags) {
            if(f.isTypeFlag) {
                return f.treeNodeType();
            }
        }
        return BackupTreeNodeType.FILE;
    }

    /** Returns the node type flag in the passed set or FILE if none could be found */
    public static BackupTreeNodeType getNodeTypeFlag(NodeFlag... flags) {
        if(flags == null) {
            return BackupTreeNodeType.FILE;
        }

        for(NodeFlag f: flags) {
            if(f.isTypeFlag) {
                return f.treeNodeType();
            }
        }
        return BackupTreeNodeType.FILE;
    }

    /** Returns a list of the source flags in the passed set */
    public static EnumSet<NodeFlag> getSourceFlags(Set<NodeFlag> flags) {
        EnumSet<NodeFlag> result = EnumSet.noneOf(NodeFlag.class);
        if(flags == null) {
            return result;
        }
        for(NodeFlag f: flags) {
            if(f.isSource) {
                result.add(f);
            }
        }
        return result;
    }

    public static EnumSet<NodeFlag> removeLowPrioritySources(Set<NodeFlag> flags) {
        if(flags == null) {
            return null;
        }
        boolean hasSource = false;
        EnumSet<NodeFlag> result = EnumSet.copyOf(flags);
        for(NodeFlag f: VALUES) {
            if(f.isSource && flags.contains(f)) {
                if(hasSource) {
                    result.remove(f);
                }
                hasSource = true;
            }
        }
        return result;
    }

    /**
     * Returns a copy of the passed set without the node type flags.
     */
    public static EnumSet<NodeFlag> removeNodeTypeFlags(Set<NodeFlag> flags) {
        EnumSet<NodeFlag> result = EnumSet.noneOf(NodeFlag.class);
        if(flags == null) {
            return result;
        }
        for(NodeFlag f: flags) {
            if(!f.isTypeFlag) {
                result.add(f);
            }
        }
        return result;
    }

    private static void removeNodeTypeFlags0(EnumSet<NodeFlag> flags) {
        Iterator<NodeFlag> it = flags.iterator();
        while(it.hasNext()) {
            if(it.next().isTypeFlag) {
                it.remove();
            }
        }
    }

    /**
     * A key identifying a unique set of node flags - the sum comprised of the respective flags'
     * binary values.
     */
    public static Integer getKey(Set<NodeFlag> flags) {
        if(flags == null || flags.size() == 0) {
            return 0;
        }
        int result = 0;
        int add = 1;

        // Each flag adds 2 to the power of its ordinal, so the key is a bitmask over declaration
        // order. For example, {PROFILED, INCLUDED} gives 1 + 8 = 9. Reordering or inserting
        // constants changes every key, and more than 31 constants would overflow the int.
        for(NodeFlag flag: NodeFlag.values()) {
            if(flags.contains(flag)) {
                result += add;
            }
            add *= 2;
        }
        return result;
    }

    /**
     * This returns the flags to carry to ancestors: only upward-propagating ones, and only when
     * INCLUDED or EXCLUDED is among them, otherwise an empty set. For example, {USER, INCLUDED,
     * FOLDER, PERSISTENT} gives {USER, INCLUDED, CALC_UPSTREAM}.
     */
    public static EnumSet<NodeFlag> getUpstreamFlags(Set<NodeFlag> flags) {
        EnumSet<NodeFlag> result = EnumSet.noneOf(NodeFlag.class);
        if(flags == null) {
            return result;
        }
        for(NodeFlag flag: flags) {
            flag = flag.upstream();
            if(flag != null) {
                result.add(flag);
            }
        }
        if(result.size() == 0) {
            return result;
        }
        if(result.size() == 1 && result.contains(NodeFlag.CALC_UPSTREAM)) {
            return EnumSet.noneOf(NodeFlag.class);
        }
        if(result.contains(INCLUDED) || result.contains(EXCLUDED)) {
            // CALC_UPSTREAM marks the set so that prepareDownstreamFlags rejects it, and the flags
            // do not travel back down.
            result.add(NodeFlag.CALC_UPSTREAM);
            result.remove(PERSISTENT);
            removeNodeTypeFlags0(result);
            return result;
        }

        return EnumSet.noneOf(NodeFlag.class);
    }

    /**
     * This returns null for null input, for sets already marked CALC_UPSTREAM, and for sets
     * without INCLUDED or EXCLUDED. For example, {ADMINISTRATOR, EXCLUDED, FILTERED, PERSISTENT,
     * FOLDER} gives {ADMINISTRATOR, EXCLUDED, FILTERED, CALC_DOWNSTREAM}.
     */
    private static EnumSet<NodeFlag> prepareDownstreamFlags(Set<NodeFlag> flags) {
        EnumSet<NodeFlag> result = EnumSet.noneOf(NodeFlag.class);
        if(flags == null || flags.contains(NodeFlag.CALC_UPSTREAM)) {
            return null;
        }
        // This is decided from the input before the loop, because PARTIAL does not propagate down
        // and would otherwise be missing from result.
        boolean addPartial = flags.contains(NodeFlag.FILTERED) &&
                flags.contains(INCLUDED) &&
                flags.contains(PARTIAL);

        for(NodeFlag flag: flags) {
            flag = flag.downstream();
            if(flag != null) {
                result.add(flag);
            }
        }
        if(addPartial) {
            result.add(NodeFlag.PARTIAL);
        }
        removeNodeTypeFlags0(result);
        if(flags.contains(INCLUDED) && flags.contains(EXCLUDED)) {
            result.remove(EXCLUDED);
        }
        if(!flags.contains(INCLUDED) && !flags.contains(EXCLUDED)) {
            return null;
        }

        result.add(NodeFlag.CALC_DOWNSTREAM);
        result.remove(PERSISTENT);
        return result;
    }

    /**
     * A null array yields a new empty array, and an empty array is returned as is. Sets that map
     * to null or empty are dropped, so the result may be shorter and its indexes need not match
     * the input.
     */
    public static Set<NodeFlag>[] prepareDownstreamFlags(Set<NodeFlag>[] selections) {
        if(selections == null) {
            return new Set[0];
        }
        if(selections.length == 0) {
            return selections;
        }

        List<Set<NodeFlag>> result = new ArrayList<Set<NodeFlag>>(selections.length);
        for(Set<NodeFlag> flags: selections) {
            flags = prepareDownstreamFlags(flags);
            if(flags != null && flags.size() > 0) {
                result.add(flags);
            }
        }
        return result.toArray(new Set[result.size()]);
    }

    /** Removes the node type flags */
    public static EnumSet<NodeFlag> getSelectionFlags(Set<NodeFlag> flags) {
        EnumSet<NodeFlag> result = EnumSet.noneOf(NodeFlag.class);

        if(flags == null) {
            return result;
        }

        for(NodeFlag flag: flags) {
            if(!flag.isNodeType()) {
                result.add(flag);
            }
        }

        return removeLowPrioritySources(result);
    }

    /**
     * Null or empty text gives null rather than an empty set. Unknown chars are skipped, so "??"
     * gives an empty set.
     */
    public static EnumSet<NodeFlag> parse(String flags) {
        if(flags == null || flags.length() == 0) {
            return null;
        }
        EnumSet<NodeFlag> result = EnumSet.noneOf(NodeFlag.class);
        for(char c: flags.toCharArray()) {
            NodeFlag nf = NodeFlag.parse(c);
            if(nf != null) {
                result.add(nf);
            }
        }
        return result;
    }

    public static void stream(Set<NodeFlag> flags, StringBuilder toAppendTo) {
        if(flags == null) {
            return;
        }
        for(NodeFlag flag: flags) {
            toAppendTo.append(flag.flag);
        }
    }

    /**
     * The chars follow the set's iteration order, which is declaration order for an EnumSet. A
     * null set gives "".
     */
    public static String format(Set<NodeFlag> flags) {
        if(flags == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(flags.size());
        for(NodeFlag flag: flags) {
            builder.append(flag.flag);
        }
        return builder.toString();
    }

    /**
     * The type flag is written first and skipped in the loop, so it appears only once. A null type
     * writes FILE's char.
     */
    public static void stream(BackupTreeNodeType type, Set<NodeFlag> flags, StringBuilder toAppendTo) {
        final NodeFlag typeFlag = getInstance(type);
        if(typeFlag != null) {
            toAppendTo.append(typeFlag.flag);
        }

        if(flags == null) {
            return;
        }

        for(NodeFlag flag: flags) {
            if(flag != typeFlag) {
                toAppendTo.append(flag.flag);
            }
        }
    }

    /**
     * Both null and types without a flag map to FILE.
     */
    public static NodeFlag getInstance(BackupTreeNodeType treeNodeType) {
        if(treeNodeType == null) {
            return FILE;
        }
        final NodeFlag result = treeNodeTypes[treeNodeType.ordinal()];
        return result != null ? result : FILE;
    }

    /**
     * Returns a priority value for the passed flags; the lower the value, the more important the
     * selection. A set containing EXCLUDED is ranked as an exclusion.
     *
     * @return USER_INCLUDE_PRIORITY for null or empty flags
     */
    public static int getPreferredPriority(Set<NodeFlag> flags) {
        // Unlike getRulePriority, this ranks a set holding both INCLUDED and EXCLUDED as an
        // exclusion. It also ranks an empty set as a USER include (700), not a USER exclude.
        if(flags == null || flags.size() == 0) {
            return USER_INCLUDE_PRIORITY;
        }

        boolean excluded = flags.contains(EXCLUDED);
        int filterAdd = flags.contains(FILTERED) ? FILTER_PRIORITY_ADD : 0;
        int filterAppliedAdd = 0;

        if(flags.contains(FILTER_APPLIED)) {
            filterAppliedAdd = FILTER_APPLIED_PRIORITY_ADD;
            if(!flags.contains(PARTIAL)) {
                // without PARTIAL an applied filter cancels the filter add
                filterAppliedAdd -= filterAdd;
            }
        }

        int calcAdd = flags.contains(CALC_DOWNSTREAM) ? CALC_PRIORITY_ADD : 0;
        // A nonzero applied-filter value replaces the filter add. {ADMINISTRATOR, EXCLUDED,
        // FILTERED} gives 1000 + 200 = 1200, and adding FILTER_APPLIED and PARTIAL gives 1 + 200 =
        // 201. CALC_DOWNSTREAM adds 4 more.
        int add = (filterAppliedAdd != 0 ? filterAppliedAdd : filterAdd) + calcAdd;

        return flags.contains(PROFILED)
               ? (add + (excluded ? PROFILED_EXCLUDE_PRIORITY : PROFILED_INCLUDE_PRIORITY))
               : flags.contains(NodeFlag.ADMINISTRATOR)
                 ? (add + (excluded ? GLOBAL_EXCLUDE_PRIORITY : GLOBAL_INCLUDE_PRIORITY))
                 : (add + (excluded ? USER_EXCLUDE_PRIORITY : USER_INCLUDE_PRIORITY));
    }

    /**
     * Return a priority value for a rule selection, similiar to getPreferredPriority, but a set
     * without INCLUDED is ranked as an exclusion. The lower the priority value, the more important
     * is the selection property. For null, LOWEST_PRIORITY is returned.
     */
    public static int getRulePriority(Set<NodeFlag> flags) {
        if(flags == null) {
            return LOWEST_PRIORITY;
        }

        int filterAdd = flags.contains(FILTERED) ? FILTER_PRIORITY_ADD : 0;
        int filterAppliedAdd = 0;

        if(flags.contains(FILTER_APPLIED)) {
            filterAppliedAdd = FILTER_APPLIED_PRIORITY_ADD;
            if(!flags.contains(PARTIAL)) {
                // without PARTIAL an applied filter cancels the filter add
                filterAppliedAdd -= filterAdd;
            }
        }

        int calcAdd = flags.contains(CALC_DOWNSTREAM) ? CALC_PRIORITY_ADD : 0;
        int add = (filterAppliedAdd != 0 ? filterAppliedAdd : filterAdd) + calcAdd;

        // Anything without INCLUDED, an empty set included, ranks as an exclusion: {} gives 500,
        // while {PROFILED, INCLUDED} gives 100.
        boolean included = flags.contains(INCLUDED);

        return flags.contains(PROFILED)
               ? (add + (included ? PROFILED_INCLUDE_PRIORITY : PROFILED_EXCLUDE_PRIORITY))
               : flags.contains(NodeFlag.ADMINISTRATOR)
                 ? (add + (included ? GLOBAL_INCLUDE_PRIORITY : GLOBAL_EXCLUDE_PRIORITY))
                 : (add + (included ? USER_INCLUDE_PRIORITY : USER_EXCLUDE_PRIORITY));
    }

    /** Returns the sum of the priorities of the passed flags, 0 for null */
    public static int getSelectionPriority(Set<NodeFlag> flags) {
        if(flags == null) {
            return 0;
        }
        int result = 0;
        for(NodeFlag flag: flags) {
            result += flag.priority;
        }
        return result;
    }

    /**
     * Among the passed flag sets containing INCLUDED or EXCLUDED, determine the one with the
     * highest rule priority. If 2 selection sets are equal, the later one is returned.
     */
    public static final Set<NodeFlag> getPrioritySelection(Set<NodeFlag>... selections) {
        // Sets with neither INCLUDED nor EXCLUDED are ignored, and the result is null if none
        // qualify. The selections array itself must not be null.
        int priority = LOWEST_PRIORITY;
        Set<NodeFlag> result = null;
        for(Set<NodeFlag> sel: selections) {
            if(sel != null && (sel.contains(NodeFlag.EXCLUDED) || sel.contains(NodeFlag.INCLUDED))) {
                int p = getRulePriority(sel);
                // Using <= makes the later set win a tie.
                if(p <= priority) {
                    priority = p;
                    result = sel;
                }
            }
        }
        return result;
    }

    /**
     * Returns the selection (INCLUDED or EXCLUDED) represented by the passed text.
     *
     * @param		text				a string that might define a selection
     * @param		defaultSelection	the selection to return if no selection could be determined
     *
     * @return a distinct selection flag or <b>defaultSelection</b>
     */
    public static NodeFlag getSelectionFlag(String text, NodeFlag defaultSelection) {
        if(!StringUtils.hasText(text)) {
            return defaultSelection;
        }

        // Upper-casing means the lower-case flag chars can never match in the char fallback below.
        text = text.trim().toUpperCase();
        NodeFlag result;
        try {
            result = valueOf(text);

            if(result == null) {
                return defaultSelection;
            }
            switch(result) {
                case INCLUDED :
                case EXCLUDED :
                    return result;
                default :
                    LOGGER.error("Illegal selection \"" + text + "\" (expected \"included\" or \"excluded\"");
            }
        } catch(IllegalArgumentException e) {
            /* only partial matches are expected in later code ... */
            LOGGER.error("Illegal selection \"" + text + "\" (expected \"included\" or \"excluded\"", e);
        }

        // INCLUDE is checked before EXCLUDE, so text containing both yields INCLUDED. The error
        // above is logged even when this substring match succeeds.
        if(text.contains("INCLUDE")) {
            return INCLUDED;
        }
        if(text.contains("EXCLUDE")) {
            return EXCLUDED;
        }

        // As a last resort, single flag chars are read. "XI" yields INCLUDED, since INCLUDED is
        // checked first.
        EnumSet<NodeFlag> flags = parse(text);
        if(flags == null || flags.size() == 0) {
            return defaultSelection;
        }
        if(flags.contains(INCLUDED)) {
            return INCLUDED;
        }
        if(flags.contains(EXCLUDED)) {
            return EXCLUDED;
        }
        return defaultSelection;
    }

    public static final boolean containsAll(Set<NodeFlag> set, NodeFlag... flags) {
        // A null or empty set gives false, even when no flags are passed.
        if(set == null || set.size() == 0) {
            return false;
        }
        for(NodeFlag f: flags) {
            if(!set.contains(f)) {
                return false;
            }
        }
        return true;
    }

    public static final boolean containsAny(Set<NodeFlag> set, NodeFlag... flags) {
        // A null or empty set gives false.
        if(set == null || set.size() == 0) {
            return false;
        }
        for(NodeFlag f: flags) {
            if(set.contains(f)) {
                return true;
            }
        }
        return false;
    }
    public static final Comparator<Set<NodeFlag>> PRIORITY_COMPARATOR = new Comparator<Set<NodeFlag>>() {
        @Override
        public int compare(Set<NodeFlag> s1, Set<NodeFlag> s2) {
            // Lower values sort first and null sets (999999) sort last. The priorities stay far
            // inside int range, so the subtraction cannot overflow.
            return getRulePriority(s1) - getRulePriority(s2);
        }
    };
}
