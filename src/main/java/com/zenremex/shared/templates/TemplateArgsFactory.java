/*
 * Builds the standard TemplateArgs for a component from its install locations, service and GUI
 * names, optional POSIX settings and a set of enabled tags. The tags produce two kinds of
 * argument. One is a comma-separated lowercase list. The other is a boolean per constant of the
 * tag enum, which is true when the tag is in the set and false otherwise. Templates can therefore
 * test any tag without it being missing.
 */
package com.zenremex.shared.templates;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Helper class for creating standard {@link TemplateArgs} from common base types.
 *
 */
public class TemplateArgsFactory<T extends Enum<T>> {
    /**
     * Holds the enum's class so every constant can be listed, including those not in the caller's
     * set.
     */
    private final Class<T> tagClass;



    public TemplateArgsFactory(final Class<T> tagClass) {
        this.tagClass = tagClass;
    }

    /**
     * Creates a new {@link TemplateArgs} instance from a set of common component args.
     */
    public TemplateArgs createTemplateArgs(final InstallLocationArgs installLocationArgs,
                                           final Optional<PosixInstallationArgs> posixInstallationArgs,
                                           final ServiceArgs serviceArgs,
                                           final GuiArgs guiArgs,
                                           final Set<T> tags) {
        // For example, {FOO, BAR_BAZ} becomes "foo,bar_baz", in the set's iteration order.
        final String tagString = tags.stream()
                .map(Enum::name).map(String::toLowerCase)
                .collect(Collectors.joining(","));
        final TemplateArgs.Builder argsBuilder = TemplateArgs.newBuilder()
                .add("installDir", installLocationArgs.getInstallDir())
                .add("configDir", installLocationArgs.getConfigDir())
                .add("dataDir", installLocationArgs.getDataDir())
                .add("logDir", installLocationArgs.getLogDir())
                .add("serviceName", serviceArgs.getServiceName())
                .add("serviceDisplayName", serviceArgs.getServiceDisplayName())
                .add("guiName", guiArgs.getGuiName())
                .add("tags", tagString);
        // osGroup and runDir are added only when POSIX args are given; otherwise they are left out
        // of the template args.
        posixInstallationArgs.ifPresent(posixArgs -> {
            argsBuilder.add("osGroup", posixArgs.getGroupName());
            argsBuilder.add("runDir", posixArgs.getRunDir());
        });

        addTagArgs(argsBuilder, tags);

        return argsBuilder.build();
    }

    /**
     * EnumSet.allOf minus the on-set gives the complement, so each enum constant gets exactly one
     * boolean.
     */
    private void addTagArgs(final TemplateArgs.Builder argsBuilder, Set<T> onTags) {
        addBooleanTags(argsBuilder, onTags, true);
        EnumSet<T> offTags = EnumSet.allOf(tagClass);
        offTags.removeAll(onTags);
        addBooleanTags(argsBuilder, offTags, false);
    }

    private void addBooleanTags(final TemplateArgs.Builder argsBuilder, final Set<T> tags, final boolean value) {
        for (final T t : tags) {
            argsBuilder.add(getTagArgName(t), value);
        }
    }

    /**
     * Prefixes "is" and camel-cases the constant name, so SYSTEM_SERVICE becomes
     * "isSystemService".
     */
    private String getTagArgName(final T t) {
        final char[] name = t.name().toCharArray();
        // Two extra chars hold "is", and underscores are dropped, so oi never exceeds this length
        // and the string is cut to oi.
        final char[] out = new char[name.length + 2];
        out[0] = 'i';
        out[1] = 's';

        int oi = 2;
        boolean capitaliseNext = true;
        for (char c : name) {
            if (c == '_') {
                capitaliseNext = true;
            } else if (capitaliseNext) {
                out[oi++] = Character.toUpperCase(c);
                capitaliseNext = false;
            } else {
                out[oi++] = Character.toLowerCase(c);
            }
        }
        return new String(out, 0, oi);
    }


    public interface InstallLocationArgs {
        String getInstallDir();
        String getConfigDir();
        String getDataDir();
        String getLogDir();
    }

    public interface GuiArgs {
        String getGuiName();
    }

    public interface ServiceArgs {
        String getServiceName();
        String getServiceDisplayName();
    }

    public interface PosixInstallationArgs {
        String getGroupName();
        String getRunDir();
    }
}
