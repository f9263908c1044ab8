/*
 * Describes one delete-list entry: which directory to work in, which platform it applies to and
 * which glob patterns select entries for deletion. Builder converts the raw JSON strings into
 * enums and checks them as each setter is called. build then enforces the rules that tie fields
 * together, so every Location it returns has a name and has a base exactly when the name is
 * ABSOLUTE. The checks shown here throw IllegalArgumentException.
 */
package com.jalvelio.backup5.updater.deleter.model;

import com.talrotro.shared.util.GlobUtil;
import com.talrotro.shared.util.JsonParseUtil;
import com.talrotro.shared.util.StringUtil;

import java.util.List;
import java.util.Optional;

/**
 * Model for a location.
 */
public class Location
{
    private final LocationName name;
    private final String base;
    private final LocationPlatform platform;
    private final List<String> patterns;

    private Location(LocationName name, String base, LocationPlatform platform, List<String> patterns)
    {
        this.name = name;
        this.base = base;
        this.platform = platform;
        this.patterns = patterns;
    }

    public LocationName getName()
    {
        return name;
    }

    public String getBase()
    {
        return base;
    }

    public LocationPlatform getPlatform()
    {
        return platform;
    }

    public List<String> getPatterns()
    {
        return patterns;
    }

    @Override
    public String toString()
    {
        return "Location{" +
               "name=" + name +
               ((base != null) ? "base=" + base : "") +
               ", platform=" + platform +
               ", patterns=" + patterns +
               '}';
    }

    public static class Builder
    {
        private LocationName name;
        private String base;
        /**
         * A builder whose platform setter is never called yields a location for all platforms.
         */
        private LocationPlatform platform = LocationPlatform.ALL;
        private List<String> patterns;

        private Builder()
        {
        }

        public static Builder create()
        {
            return new Builder();
        }

        public Builder name(String name)
        {
            if (StringUtil.isNullOrEmpty(name))
            {
                throw new IllegalArgumentException("Location requires 'name'");
            }

            try
            {
                // Names are matched case-insensitively, so "install" and "Install" both become
                // INSTALL; an unknown name is reported with the original text.
                this.name = LocationName.valueOf(name.toUpperCase());
            }
            catch (IllegalArgumentException ex)
            {
                throw new IllegalArgumentException("Invalid location name '" + name + "'");
            }

            return this;
        }

        public Builder base(Optional<String> base)
        {
            this.base = base.orElse(null);
            return this;
        }

        public Builder platform(Optional<String> platform)
        {
            // A missing key, an empty string and "*" all mean every platform; other values such as
            // "linux" map to the enum after upper-casing.
            if (!platform.isPresent() || platform.get().isEmpty() || "*".equals(platform.get()))
            {
                this.platform = LocationPlatform.ALL;
            }
            else
            {
                try
                {
                    this.platform = LocationPlatform.valueOf(platform.get().toUpperCase());
                }
                catch (IllegalArgumentException ex)
                {
                    throw new IllegalArgumentException("Invalid location platform '" + platform.get() + "'");
                }
            }

            return this;
        }

        public Builder patterns(List<String> patterns)
        {
            if (patterns != null)
            {
                for (String p : patterns)
                {
                    // Each pattern goes through GlobUtil.validateGlob when it is set, before
                    // Deleter turns it into a matcher; a null list is stored as is.
                    GlobUtil.validateGlob(p);
                }
            }

            this.patterns = patterns;
            return this;
        }

        public Location build()
        {
            // name is checked again here because a builder can reach build without name ever being
            // called.
            if (name == null)
            {
                throw new IllegalArgumentException("Location requires 'name'");
            }
            // Together these two checks make base present exactly for ABSOLUTE, which
            // Deleter.getBaseDir relies on when it resolves the directory.
            if (name == LocationName.ABSOLUTE && base == null)
            {
                throw new IllegalArgumentException("Absolute location requires 'base'");
            }
            if (name != LocationName.ABSOLUTE && base != null)
            {
                throw new IllegalArgumentException("Location 'base' allowed only when absolute");
            }

            return new Location(name, base, platform, JsonParseUtil.protectList(patterns));
        }
    }
}
