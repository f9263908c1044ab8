package com.jalvelio.disk;

/**
 * A file id given by a 64-bit number; ids are equal when the numbers are.
 */
public class LongFileId {
    private final long id;

    public LongFileId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((LongFileId) o).id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "LongFileId{id=" + id + '}';
    }
}
