/*
 * Immutable holder for the locations of a delete list, built only through its Builder, whose build
 * passes the collected locations through JsonParseUtil.protectList before storing them;
 * DeleteListParser fills it and Deleter iterates over getLocations.
 */
package com.jalvelio.backup5.updater.deleter.model;

import com.talrotro.shared.util.JsonParseUtil;

import java.util.List;

/**
 * Model for a deletion list.
 */
public class DeleteList
{
    private final List<Location> locations;

    private DeleteList(List<Location> locations)
    {
        this.locations = locations;
    }

    public List<Location> getLocations()
    {
        return locations;
    }

    @Override
    public String toString()
    {
        return "DeleteList{" +
               "locations=" + locations +
               '}';
    }

    public static class Builder
    {
        private List<Location> locations;

        private Builder()
        {
        }

        public static Builder create()
        {
            return new Builder();
        }

        public Builder locations(List<Location> locations)
        {
            this.locations = locations;
            return this;
        }

        public DeleteList build()
        {
            return new DeleteList(JsonParseUtil.protectList(locations));
        }
    }
}
