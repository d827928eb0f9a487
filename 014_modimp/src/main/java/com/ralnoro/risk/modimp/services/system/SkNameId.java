/*
 * Pairs an Integer key with a name. Its static helpers collect the keys or names of many entries
 * into sets. Two instances are equal only when both the key and the name match, and hashCode uses
 * the same two fields.
 */
package com.ralnoro.risk.modimp.services.system;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The key and the name of one stored entity.
 */
public class SkNameId {

    private Integer sk;
    private String name;

    public SkNameId() {
    }

    public SkNameId(Integer sk, String name) {
        this.sk = sk;
        this.name = name;
    }

    public Integer getSk() {
        return sk;
    }

    public void setSk(Integer sk) {
        this.sk = sk;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Both setSk overloads store the same field; the int version boxes its argument.
     */
    public void setSk(int sk) {
        this.sk = sk;
    }

    /** The keys of the given entries. */
    public static Set<Integer> getKeySet(Collection<SkNameId> entries) {
        // A HashSet collapses repeated keys. For example, entries (1,"a") and (1,"b") give {1}. A
        // null collection or a null entry makes the loop throw a NullPointerException.
        Set<Integer> keys = new HashSet<Integer>();
        for (SkNameId entry : entries) {
            keys.add(entry.getSk());
        }
        return keys;
    }

    /** The names of the given entries (null for an entry without one). */
    public static Set<String> getNameSet(Collection<SkNameId> entries) {
        // Repeated names collapse into one, and entries with no name add a single null.
        Set<String> names = new HashSet<String>();
        for (SkNameId entry : entries) {
            names.add(entry.getName());
        }
        return names;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SkNameId)) {
            return false;
        }
        SkNameId other = (SkNameId) obj;
        // (1,"a") equals (1,"a") but not (1,"b"), and a null key or name matches only another
        // null.
        return Objects.equals(sk, other.sk) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sk, name);
    }
}
