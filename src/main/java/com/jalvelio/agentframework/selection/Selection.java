package com.jalvelio.agentframework.selection;

import com.jalvelio.agentframework.rez.AppImage;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum Selection
{
    // keep selections of the same type together
    // this is the only place new enums can be defined

    // files (E or S, then BFUD) or (B, ignored)
    // note that the flags are used as ENUM keys, so ONLY ONE selection can ever be shown to reflect the combination of flags
    INCLUDED_BY_USER(true, 3, AppImage.ITEM_USER_INCLUDED, NodeFlag.FILE, NodeFlag.INCLUDED, NodeFlag.USER, NodeFlag.PERSISTENT),
    INCLUDED_BY_USER_FILTER(false, 4, AppImage.ITEM_USER_FILTER_INCLUDED, NodeFlag.FILE, NodeFlag.INCLUDED, NodeFlag.FILTERED, NodeFlag.USER),
    EXCLUDED_BY_USER_FILTER(false, 4, AppImage.ITEM_USER_FILTER_EXCLUDED, NodeFlag.FILE, NodeFlag.EXCLUDED, NodeFlag.FILTERED, NodeFlag.USER),
    EXCLUDED_BY_USER(true, 2, AppImage.ITEM_USER_EXCLUDED, NodeFlag.FILE, NodeFlag.EXCLUDED, NodeFlag.USER, NodeFlag.PERSISTENT),
    EXCLUDED_BY_ADMINISTRATOR(false, 1, AppImage.ITEM_USER_GLOBAL_EXCLUDED, NodeFlag.FILE, NodeFlag.EXCLUDED, NodeFlag.ADMINISTRATOR, NodeFlag.CALC_DOWNSTREAM),
    EXCLUDED_BY_ADMINISTRATOR_FILTER(false, 1, AppImage.ITEM_USER_GLOBAL_EXCLUDED, NodeFlag.FILE, NodeFlag.EXCLUDED, NodeFlag.FILTERED, NodeFlag.ADMINISTRATOR, NodeFlag.CALC_DOWNSTREAM),
    INCLUDED_BY_ADMINISTRATOR(true, 1, AppImage.ITEM_SYSTEM_GLOBAL_EXCLUDED, NodeFlag.FILE, NodeFlag.INCLUDED, NodeFlag.ADMINISTRATOR, NodeFlag.CALC_DOWNSTREAM),
    INCLUDED_BY_PROFILING(true, 7, AppImage.ITEM_PROFILE_INCLUDED, NodeFlag.FILE, NodeFlag.INCLUDED, NodeFlag.PROFILED, NodeFlag.CALC_DOWNSTREAM),
    INCLUDED_BY_PROFILING_FILTER(false, 7, AppImage.ITEM_PROFILE_INCLUDED, NodeFlag.FILE, NodeFlag.INCLUDED, NodeFlag.PROFILED, NodeFlag.CALC_DOWNSTREAM, NodeFlag.FILTERED),
    EXCLUDED_BY_PROFILING(true, 6, AppImage.ITEM_PROFILE_EXCLUDED, NodeFlag.FILE, NodeFlag.EXCLUDED, NodeFlag.PROFILED, NodeFlag.CALC_DOWNSTREAM),
    EXCLUDED_BY_PROFILING_FILTER(true, 6, AppImage.ITEM_PROFILE_EXCLUDED, NodeFlag.FILE, NodeFlag.EXCLUDED, NodeFlag.PROFILED, NodeFlag.CALC_DOWNSTREAM, NodeFlag.FILTERED),

    // folders
    // folders are single if sub folder icon overlay not available
    FOLDER_PARTIAL_INCLUDED_BY_USER(false, "SH", AppImage.NODE_CHILD_INCLUDED, NodeFlag.FOLDER, NodeFlag.INCLUDED, NodeFlag.PARTIAL, NodeFlag.USER),
    FOLDER_ALL_INCLUDED_BY_USER(true, "S", AppImage.NODE_USER_INCLUDED, NodeFlag.FOLDER, NodeFlag.INCLUDED, NodeFlag.USER, NodeFlag.PERSISTENT),
    FOLDER_INCLUDE_PARTIAL_EXCLUDED_BY_USER(false, "SB", AppImage.NODE_USER_INCLUDED_CHILD_EXCLUDED, NodeFlag.FOLDER, NodeFlag.INCLUDED, NodeFlag.EXCLUDED, NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.PARTIAL),
    FOLDER_INCLUDE_PARTIAL_EXCLUDED_BY_USER2(false, "SB", AppImage.NODE_USER_INCLUDED_CHILD_EXCLUDED, NodeFlag.FOLDER, NodeFlag.INCLUDED, NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.SOME_EXCLUDED),
    FOLDER_ALL_EXCLUDED_BY_USER(true, "E", AppImage.NODE_USER_EXCLUDED, NodeFlag.FOLDER, NodeFlag.EXCLUDED, NodeFlag.USER, NodeFlag.PERSISTENT),
    FOLDER_BY_USER_FILTER(false, "S", AppImage.NODE_USER_FILTER_INCLUDED, NodeFlag.FOLDER, NodeFlag.INCLUDED, NodeFlag.USER, NodeFlag.FILTERED),
    FOLDER_BY_USER_EXCLUDE_FILTER(false, "E", AppImage.NODE_USER_FILTER_EXCLUDED, NodeFlag.FOLDER, NodeFlag.EXCLUDED, NodeFlag.USER, NodeFlag.FILTERED),
    FOLDER_BY_USER_FILTER_PARTIAL(false, "", AppImage.NODE_USER_FILTER_INCLUDED, NodeFlag.FOLDER, NodeFlag.INCLUDED, NodeFlag.PARTIAL, NodeFlag.USER, NodeFlag.FILTERED),
    FOLDER_BY_USER_FILTER_WITH_EXCLUSIONS(false, "SB", AppImage.NODE_USER_FILTER_INCLUDED_CHILD_EXCLUDED, NodeFlag.FOLDER, NodeFlag.INCLUDED, NodeFlag.EXCLUDED, NodeFlag.PARTIAL, NodeFlag.USER, NodeFlag.FILTERED),
    FOLDER_BY_USER_EXCLUDE_FILTER_WITH_INCLUSIONS(false, "", AppImage.NODE_USER_FILTER_INCLUDED, NodeFlag.FOLDER, NodeFlag.EXCLUDED, NodeFlag.USER, NodeFlag.FILTERED, NodeFlag.SOME_INCLUDED),
    FOLDER_BY_USER_INCLUDE_FILTER_WITH_EXCLUSIONS(false, "", AppImage.NODE_USER_FILTER_INCLUDED_CHILD_EXCLUDED, NodeFlag.FOLDER, NodeFlag.INCLUDED, NodeFlag.USER, NodeFlag.FILTERED, NodeFlag.SOME_EXCLUDED),

    // folders affected by profiling
    FOLDER_PARTIAL_INCLUDED_BY_USER_PIF(false, "PFH", AppImage.NODE_USER_INCLUDED, NodeFlag.FOLDER, NodeFlag.INCLUDED, NodeFlag.PARTIAL, NodeFlag.USER, NodeFlag.SOME_PROFILED_FILTER),
    FOLDER_ALL_INCLUDED_BY_USER_PIF(true, "PFH", AppImage.NODE_USER_INCLUDED, NodeFlag.FOLDER, NodeFlag.INCLUDED, NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.SOME_PROFILED_FILTER),
    FOLDER_INCLUDE_PARTIAL_EXLUDED_BY_USER_PIF(false, "PFH", AppImage.NODE_USER_INCLUDED_CHILD_EXCLUDED, NodeFlag.FOLDER, NodeFlag.INCLUDED, NodeFlag.EXCLUDED, NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.PARTIAL, NodeFlag.SOME_PROFILED_FILTER),
    FOLDER_ALL_EXLUDED_BY_USER_PIF(true, "PF", AppImage.NODE_PROFILE_FILTER_EXCLUDED, NodeFlag.FOLDER, NodeFlag.EXCLUDED, NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.SOME_PROFILED_FILTER),
    FOLDER_BY_USER_FILTER_PIF(false, "PFH", AppImage.NODE_PROFILE_FILTER_INCLUDED, NodeFlag.FOLDER, NodeFlag.INCLUDED, NodeFlag.USER, NodeFlag.FILTERED, NodeFlag.SOME_PROFILED_FILTER),
    FOLDER_BY_USER_EXCLUDE_FILTER_PIF(false, "PF", AppImage.NODE_USER_EXCLUDED, NodeFlag.FOLDER, NodeFlag.EXCLUDED, NodeFlag.USER, NodeFlag.FILTERED, NodeFlag.SOME_PROFILED_FILTER),
    FOLDER_BY_USER_EXCLUDE_FILTER_WITH_INCLUSIONS_PIF(false, "PF", AppImage.NODE_USER_EXCLUDED, NodeFlag.FOLDER, NodeFlag.EXCLUDED, NodeFlag.USER, NodeFlag.FILTERED, NodeFlag.SOME_PROFILED_FILTER, NodeFlag.SOME_INCLUDED),
    FOLDER_BY_USER_FILTER_PARTIAL_PIF(false, "PFH", AppImage.NODE_PROFILE_FILTER_INCLUDED, NodeFlag.FOLDER, NodeFlag.INCLUDED, NodeFlag.PARTIAL, NodeFlag.USER, NodeFlag.FILTERED, NodeFlag.SOME_PROFILED_FILTER),
    FOLDER_BY_USER_FILTER_WITH_EXCLUSIONS_PIF(false, "PFH", AppImage.NODE_USER_FILTER_INCLUDED_CHILD_EXCLUDED, NodeFlag.FOLDER, NodeFlag.INCLUDED, NodeFlag.EXCLUDED, NodeFlag.PARTIAL, NodeFlag.USER, NodeFlag.FILTERED, NodeFlag.SOME_PROFILED_FILTER),

    // folders auto profiled (cleared Profiled Filter by user selection overrides the icon and shows red)
    FOLDER_BY_PROFILING(true, "PS", AppImage.NODE_PROFILE_INCLUDED, NodeFlag.FOLDER, NodeFlag.INCLUDED, NodeFlag.PROFILED),
    FOLDER_BY_PROFILING_FILTER(false, "PF", AppImage.NODE_PROFILE_FILTER_INCLUDED, NodeFlag.FOLDER, NodeFlag.INCLUDED, NodeFlag.PROFILED, NodeFlag.FILTERED),
    FOLDER_BY_PROFILING_FILTER_PARTIAL(false, "PF", AppImage.NODE_PROFILE_FILTER_INCLUDED_CHILD_EXCLUDED, NodeFlag.FOLDER, NodeFlag.INCLUDED, NodeFlag.PARTIAL, NodeFlag.PROFILED, NodeFlag.FILTERED),
    FOLDER_EXCLUDED_BY_ADMINISTRATOR(true, "E", AppImage.NODE_SYSTEM_GLOBAL_EXCLUDED, NodeFlag.FOLDER, NodeFlag.EXCLUDED, NodeFlag.ADMINISTRATOR),
    FOLDER_EXCLUDED_BY_PROFILING(true, "PE", AppImage.NODE_PROFILE_EXCLUDED, NodeFlag.FOLDER, NodeFlag.EXCLUDED, NodeFlag.PROFILED),
    FOLDER_EXCLUDED_BY_PROFILING_FILTER(true, "PF", AppImage.NODE_PROFILE_FILTER_EXCLUDED, NodeFlag.FOLDER, NodeFlag.EXCLUDED, NodeFlag.PROFILED, NodeFlag.FILTERED),

    // disks
    VOLUME_INCLUDED(true, "SD", AppImage.DISK_USER_INCLUDED, NodeFlag.VOLUME, NodeFlag.USER, NodeFlag.INCLUDED, NodeFlag.PERSISTENT),
    VOLUME_EXCLUDED(true, "ED", AppImage.DISK_USER_EXCLUDED, NodeFlag.VOLUME, NodeFlag.USER, NodeFlag.EXCLUDED, NodeFlag.PERSISTENT),
    VOLUME_INCLUDED_WITH_EXCLUSIONS(true, "SBDH", AppImage.DISK_USER_INCLUDED_CHILD_EXCLUDED, NodeFlag.VOLUME, NodeFlag.USER, NodeFlag.INCLUDED, NodeFlag.EXCLUDED, NodeFlag.PERSISTENT),
    VOLUME_WITH_INCLUSIONS(true, "DH", AppImage.DISK_CHILD_INCLUDED, NodeFlag.VOLUME, NodeFlag.INCLUDED, NodeFlag.PARTIAL),
    VOLUME_PROFILED_EXCLUDED(true, "PED", AppImage.DISK_USER_EXCLUDED, NodeFlag.VOLUME, NodeFlag.EXCLUDED, NodeFlag.PROFILED),

    // shares
    NETWORK_INCLUDED(true, "SN", AppImage.NETWORK_SHARE_USER_INCLUDED, NodeFlag.NETWORK, NodeFlag.INCLUDED, NodeFlag.USER, NodeFlag.PERSISTENT),
    NETWORK_EXCLUDED(true, "EN", AppImage.NETWORK_SHARE_USER_EXCLUDED, NodeFlag.NETWORK, NodeFlag.EXCLUDED, NodeFlag.USER, NodeFlag.PERSISTENT),
    // note that a selected network share needs to be treated as a root of only possibly included, excluded, or partial of not included
    NETWORK_PARTIAL_INCLUDED(true, "ENH", AppImage.NETWORK_SHARE_CHILD_INCLUDED, NodeFlag.NETWORK, NodeFlag.INCLUDED, NodeFlag.USER, NodeFlag.PARTIAL),
    NETWORK_INCLUDED_BY_PROFILING(true, "PSN", AppImage.NETWORK_SHARE_PROFILE_INCLUDED, NodeFlag.NETWORK, NodeFlag.INCLUDED, NodeFlag.PROFILED, NodeFlag.PARTIAL),
    NETWORK_EXCLUDED_BY_PROFILING(true, "PEN", AppImage.NETWORK_SHARE_PROFILE_EXCLUDED, NodeFlag.NETWORK, NodeFlag.EXCLUDED, NodeFlag.PROFILED, NodeFlag.PARTIAL);

    // note that selections with "persistent = false" are not sent to the agent
    // but they MAY show up in the console during a recovery restore selection (in the critical selection or previous folder size for example)
    // therefore their images and console flags must be correctly defined.

    private static final Logger LOGGER = LoggerFactory.getLogger(Selection.class);
    public static final Object LOCK = Selection.class;
    // should set values: boolean persistent, AppImage icon, Enum flags
    private final boolean persistent;
    private final AppImage icon;
    // for faster table access
    private final EnumSet<NodeFlag> flags;
    private final int consoleIconIndex;
    private final String consoleIconFlags;

    // used for faster access into the enum
    private static final Map<Integer, Selection> selections = new HashMap<Integer, Selection>(values().length);

    // file constructor
    Selection(boolean persistent, int consoleIconIndex, AppImage icon, NodeFlag... flags)
    {
        this.persistent = persistent;
        this.consoleIconIndex = consoleIconIndex;
        this.consoleIconFlags = "";
        this.icon = icon;
        if (flags != null && flags.length > 0)
        {
            // EnumSet.of(first, rest) receives the first flag twice, and the set keeps it once.
            this.flags = EnumSet.of(flags[0], flags);
        }
        else
        {
            this.flags = EnumSet.noneOf(NodeFlag.class);
        }
        // A constant listed with neither INCLUDED nor EXCLUDED defaults to INCLUDED. This keeps
        // every constant acceptable to getInstance, which rejects sets lacking both.
        if (!this.flags.contains(NodeFlag.INCLUDED) && !this.flags.contains(NodeFlag.EXCLUDED))
        {
            this.flags.add(NodeFlag.INCLUDED);
        }
    }

    // the given console flags are ignored; index and flags are calculated from the node flags
    Selection(boolean persistent, String consoleFlags, AppImage icon, NodeFlag... flags)
    {
        // Both console values come from the raw flag list, so every constant using this
        // constructor must list at least one flag. An empty list throws IllegalArgumentException
        // while the enum class is being initialised.
        this(persistent, calcConsoleIconIndex(flags), calcConsoleNodeFlags(flags), icon, flags);
    }

    // folder/volume/network share constructor
    Selection(boolean persistent, int consoleIconIndex, String consoleFlags, AppImage icon, NodeFlag... flags)
    {
        this.persistent = persistent;
        this.consoleIconIndex = consoleIconIndex;
        this.consoleIconFlags = consoleFlags;
        this.icon = icon;
        if (flags != null && flags.length > 0)
        {
            this.flags = EnumSet.of(flags[0], flags);
        }
        else
        {
            this.flags = EnumSet.noneOf(NodeFlag.class);
        }
        // Same default as the file constructor: neither INCLUDED nor EXCLUDED means INCLUDED.
        if (!this.flags.contains(NodeFlag.INCLUDED) && !this.flags.contains(NodeFlag.EXCLUDED))
        {
            this.flags.add(NodeFlag.INCLUDED);
        }
    }

    public static int calcConsoleIconIndex(NodeFlag... flags)
    {
        if (flags == null || flags.length == 0) throw new IllegalArgumentException("At least one flag must be specified");
        EnumSet<NodeFlag> set = EnumSet.of(flags[0], flags);
        return calcConsoleIconIndex(set);
    }

    // files ignore persistent flag since the console shows auto-included/excluded files in a different way than other nodes (colored)

    private static int calcConsoleIconIndex(Set<NodeFlag> flags)
    {
        if (flags.contains(NodeFlag.PROFILED))
        {
            if (flags.contains(NodeFlag.FILTERED)) return 7;
            if (flags.contains(NodeFlag.EXCLUDED)) return 5;
            return 6;
        }
        // A set holding both INCLUDED and EXCLUDED, such as an included folder with excluded
        // children, is not treated as excluded here and falls through to 3.
        if (flags.contains(NodeFlag.EXCLUDED) && !flags.contains(NodeFlag.INCLUDED)) return 1;
        if (flags.contains(NodeFlag.INCLUDED))
        {
            if (flags.contains(NodeFlag.FILTERED)) return 4;
            return 3;
        }
        return 0;
    }

    public static String calcConsoleNodeFlags(NodeFlag... flags)
    {
        if (flags == null || flags.length == 0) throw new IllegalArgumentException("At least one flag must be specified");
        EnumSet<NodeFlag> set = EnumSet.of(flags[0], flags);
        return calcConsoleNodeFlags(set);
    }

    // has to reproduce the strings that are stored within the database icon columns

    private static String calcConsoleNodeFlags(Set<NodeFlag> flags)
    {
        // The result depends only on flag membership, never on argument order. For example,
        // VOLUME, USER, INCLUDED, EXCLUDED, PERSISTENT gives "SB" then "D", so "SBD". NETWORK,
        // INCLUDED, PROFILED, PARTIAL gives "PS", "N", "H", so "PSNH".
        StringBuilder buf = new StringBuilder(10);
        if (flags.contains(NodeFlag.PROFILED))
        {
            if (!flags.contains(NodeFlag.FILTERED))
            {
                if (flags.contains(NodeFlag.EXCLUDED))
                {
                    buf.append("PE");
                }
                else
                {
                    buf.append("PS");
                }
            }
            else
            {
                buf.append("PF");
            }
        }
        else
        {
            if (flags.contains(NodeFlag.USER) && !flags.contains(NodeFlag.FILTERED))
            {
                if (flags.contains(NodeFlag.EXCLUDED) && !flags.contains(NodeFlag.INCLUDED))
                {
                    buf.append("E");
                }
                else if (flags.contains(NodeFlag.INCLUDED) && flags.contains(NodeFlag.EXCLUDED))
                {
                    buf.append("SB");
                }
                else
                {
                    buf.append("S");
                }
            }
            else
            {
                if (flags.contains(NodeFlag.EXCLUDED) && !flags.contains(NodeFlag.INCLUDED))
                {
                    buf.append("E");
                }
                else if (flags.contains(NodeFlag.INCLUDED) && flags.contains(NodeFlag.EXCLUDED))
                {
                    buf.append("SB");
                }
                else
                {
                    buf.append("S");
                }
            }
        }
        if (flags.contains(NodeFlag.VOLUME))
        {
            buf.append("D");
        }
        if (flags.contains(NodeFlag.NETWORK))
        {
            buf.append("N");
        }
        // H is only added for partial sets that are also included, so an excluded partial set gets
        // no H.
        if (flags.contains(NodeFlag.INCLUDED) && flags.contains(NodeFlag.PARTIAL)) buf.append("H");
        return buf.toString();
    }

    public AppImage getImage()
    {
        return icon;
    }

    public int getConsoleIconIndex()
    {
        return consoleIconIndex;
    }

    public String getConsoleIconFlags()
    {
        return consoleIconFlags;
    }

    // used to build the database string
    public Set<NodeFlag> getFlags()
    {
        // The constructors always assign flags, so the empty fallback is only reached if that
        // changes.
        return flags != null ? flags : EnumSet.noneOf(NodeFlag.class);
    }

    public boolean persistent()
    {
        return persistent;
    }

    // quick read only flag queries
    public boolean included()
    {
        return flags.contains(NodeFlag.INCLUDED);
    }

    /**
     * Having both INCLUDED and EXCLUDED does not count as excluded; included() is true for such a
     * set.
     */
    public boolean excluded()
    {
        return flags.contains(NodeFlag.EXCLUDED) && !flags.contains(NodeFlag.INCLUDED);
    }

    public boolean partial()
    {
        return flags.contains(NodeFlag.PARTIAL);
    }

    public boolean profiled()
    {
        return flags.contains(NodeFlag.PROFILED);
    }

    public boolean admin()
    {
        return flags.contains(NodeFlag.ADMINISTRATOR);
    }

    public boolean filtered()
    {
        return flags.contains(NodeFlag.FILTERED);
    }

    // uses relative weights to let the caller compare one selection setting to another
    private int weight(Set<NodeFlag> attributes)
    {
        // reduce the set administrator on another selection and everything else is equal, this means the other selection implies this one
        // but the opposite is also true. this mean one selection can imply another and that implied version can imply back that the first
        // selection is a subset of itself. so there's potential ambiguity when implying and reducing this way
        Set<NodeFlag> local = getFlags();
        int result = 0;
        for (NodeFlag flag : NodeFlag.values())
        {
            boolean inLocal = local.contains(flag);
            boolean inAttrib = attributes.contains(flag);
            if (inLocal && inAttrib)
            {
                result += flag.weight();
            }
            else if (inLocal || inAttrib)
            {
                result -= (flag.weight() / 2);
            }
        }
        return result;
    }

    // determines how many flags are different between the two sets
    private int mismatches(Set<NodeFlag> attributes)
    {
        Set<NodeFlag> local = getFlags();
        int result = 0;
        for (NodeFlag flag : NodeFlag.values())
        {
            boolean inLocal = local.contains(flag);
            boolean inAttrib = attributes.contains(flag);
            // This is true when exactly one of the two sets holds the flag.
            if (!inLocal ^ !inAttrib)
            {
                ++result;
            }
        }
        return result;
    }

    /**
     * This merges into the caller's set and leaves this constant's flags untouched.
     */
    public void addTo(EnumSet<NodeFlag> flags)
    {
        flags.addAll(this.flags);
    }

    // most general entry
    public static Selection getInstance(NodeFlag nodeType, Set<NodeFlag> attribs)
    {
        if (nodeType == null) throw new IllegalArgumentException("nodeType must be specified");
        // The empty check also guards EnumSet.copyOf, which throws on an empty collection that is
        // not an EnumSet.
        if (attribs == null || attribs.size() == 0) return null;
        // The copy keeps the caller's set unchanged while the node type flags are swapped.
        Set<NodeFlag> tmp = NodeFlag.removeNodeTypeFlags(EnumSet.copyOf(attribs)); // replace any node type flags with the given one
        tmp.add(nodeType);
        return getInstance(tmp);
    }

    // most general entry
    public static Selection getInstance(BackupTreeNodeType nodeType, Set<NodeFlag> attribs)
    {
        return getInstance(NodeFlag.getInstance(nodeType), attribs);
    }

    /**
     * This is true only when SOME_PROFILED_FILTER is present and FILTER_APPLIED is absent. It
     * picks the _PIF variant of the same folder selection.
     */
    private static boolean hasProfiledIncludeFilter(Set<NodeFlag> attribs)
    {
        if (!attribs.contains(NodeFlag.SOME_PROFILED_FILTER)) return false;
        return !attribs.contains(NodeFlag.FILTER_APPLIED);
    }

    // special case helper
    private static Selection getSpecialCaseInstance(Set<NodeFlag> attribs)
    {
        // profile flags are handled in the main code
        if (attribs.contains(NodeFlag.PROFILED) && !attribs.contains(NodeFlag.SOME_PROFILED_FILTER)) return null;
        // don't use any filter settings on admin nodes
        if (attribs.contains(NodeFlag.ADMINISTRATOR)) return null;
        if (!attribs.contains(NodeFlag.FOLDER)) return null;
        // get rid of these special cases involving filters and some excluded children or some included children

        if (attribs.contains(NodeFlag.SOME_EXCLUDE_FILTER))
        {
            if (attribs.contains(NodeFlag.SOME_INCLUDED) || attribs.contains(NodeFlag.INCLUDED))
            {
                return hasProfiledIncludeFilter(attribs) ? FOLDER_BY_USER_EXCLUDE_FILTER_WITH_INCLUSIONS_PIF
                        : FOLDER_BY_USER_EXCLUDE_FILTER_WITH_INCLUSIONS;
            }
            else
            {
                return hasProfiledIncludeFilter(attribs) ? FOLDER_BY_USER_EXCLUDE_FILTER_PIF : FOLDER_BY_USER_EXCLUDE_FILTER;
            }
        }
        return null;
    }

    /**
     * Resolution runs in order: cache, special cases, highest weight, then fewest mismatches.
     * Every answer is cached under the flag key, including ambiguous ones, so a later call with
     * the same key returns the same constant without re-scoring.
     */
    public static Selection getInstance(Set<NodeFlag> attribs)
    {
        // Null, empty, or sets with neither INCLUDED nor EXCLUDED return null and are not cached.
        if (attribs == null || attribs.size() == 0) return null;
        // a selection needs at least an included or excluded flag

        if (!attribs.contains(NodeFlag.INCLUDED) && !attribs.contains(NodeFlag.EXCLUDED)) return null;

        Integer key = NodeFlag.getKey(attribs);
        Selection result = selections.get(key);
        if (result != null) return result;

        result = getSpecialCaseInstance(attribs);
        if (result != null)
        {
            selections.put(key, result);
            return result;
        }

        // pick the selection with the highest weight for this set of flags
        // if that is not unique, pick the one with the fewest mismatching flags among the best weighted ones
        // if still not unique, log an error and return the closest one

        // find max weight possible
        int weight = 0;
        for (NodeFlag flag : attribs)
        {
            weight += flag.weight();
        }
        int bestWeight = 0;
        int bestCount = 0;
        for (Selection candidate : values())
        {
            int w = candidate.weight(attribs);
            // The result == null test makes the first constant the starting best even when its
            // weight is negative. Without it, bestWeight would have to start below any reachable
            // score.
            if (w > bestWeight || result == null)
            {
                bestWeight = w;
                result = candidate;
                bestCount = 1;
            }
            else if (w == bestWeight) ++bestCount;
        }
        // A unique top weight is accepted. A tie at the top falls through to the mismatch count.
        if (result != null && bestCount == 1)
        {
            selections.put(key, result);
            return result;
        }

        // No candidate can differ in more flags than exist. A candidate that reaches this count
        // does not replace the weight winner.
        int bestMismatch = NodeFlag.values().length;
        bestCount = 0;
        for (Selection candidate : values())
        {
            int w = candidate.weight(attribs);
            // Only candidates tied at the best weight take part in the mismatch round.
            if (w < bestWeight) continue;
            int mis = candidate.mismatches(attribs);
            if (mis < bestMismatch)
            {
                bestMismatch = mis;
                result = candidate;
                bestCount = 1;
            }
            else if (mis == bestMismatch) ++bestCount;
        }
        if (result != null) selections.put(key, result);
        // An unresolved tie is still cached and returned, using the first constant with the fewest
        // mismatches.
        if (bestCount != 1) LOGGER.error("Could not find unique selection enum for " + attribs);
        return result;
    }

    /**
     * EnumSet iterates in NodeFlag declaration order, so the same selection always streams to the
     * same string.
     */
    public String stream()
    {
        StringBuilder result = new StringBuilder();
        for (NodeFlag nf : flags)
        {
            result.append(nf.toChar());
        }
        return result.toString();
    }

    public static String stream(Selection selection)
    {
        // A null selection streams as the empty string, and parse maps the empty string back to
        // null.
        return selection != null ? selection.stream() : "";
    }

    public static Selection parse(String text)
    {
        if (text == null) return null;
        if (text.length() == 0) return null;
        EnumSet<NodeFlag> flags = EnumSet.noneOf(NodeFlag.class);
        for (char flag : text.toCharArray())
        {
            // Characters NodeFlag does not recognise are skipped. Text with no recognised
            // characters yields an empty set and therefore null.
            NodeFlag nf = NodeFlag.parse(flag);
            if (nf != null)
            {
                flags.add(nf);
            }
        }
        return getInstance(flags);
    }

    // this comparator treats a NULL selection as greater than any other
    public static final Comparator<Selection> PRIORITY_COMPARATOR = new Comparator<Selection>()
    {
        @Override
        public int compare(Selection s1, Selection s2)
        {
            // Identical references, including two nulls, compare equal. A null sorts after every
            // selection, and two non-null selections are ordered by their flags.
            return s1 == s2 ? 0 : s1 == null ? 1 : s2 == null ? -1 : NodeFlag.PRIORITY_COMPARATOR.compare(s1.flags, s2.flags);
        }

    };

    // used when composite settings exists from various rules or info/sys/user settings
    // uses the rule priority flags to determine what is top priority
    // note that if a higher priority setting is found any previously discovered lower priority selections are discarded
    // among equal priorities the last one wins
    // note that we return null if no instances are found as well
    public static final Selection getPrioritySelection(Selection... selections)
    {
        // A lower rule priority number wins. With <=, the last selection at the best priority
        // replaces earlier ones. With no non-null arguments the result stays null.
        int priority = NodeFlag.LOWEST_PRIORITY;
        Selection result = null;
        for (Selection sel : selections)
        {
            // Null entries are skipped, so callers may pass absent settings directly.
            if (sel == null) continue;
            int p = NodeFlag.getRulePriority(sel.flags);
            if (p <= priority)
            {
                priority = p;
                result = sel;
            }
        }
        return result;
    }
}
