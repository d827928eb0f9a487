/*
 * Static helpers for lists of secured entities, enum parsing, int-array and string conversion, and
 * display labels for modeling systems. The int-array conversions share one commons-beanutils
 * ArrayConverter configured in a static block, and HashMapWithDefaultSet groups string sets under
 * case-insensitive keys while remembering the first spelling of each key.
 */
package com.ralnoro.risk.modimp.common;

import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemServiceImpl;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.beanutils.converters.ArrayConverter;
import org.apache.commons.beanutils.converters.IntegerConverter;

public class CollectionUtils {

    /**
     * Linear scan returning the first item whose id matches, or null when none does or the
     * collection is empty.
     */
    @Nullable
    public static <T extends SecuredMipEntityBase> T findItem(Collection<T> items, int id) {
        for (T item : items) {
            if (item.getId() == id) {
                return item;
            }
        }

        return null;
    }

    public static List<Integer> getIds(Collection<? extends SecuredMipEntityBase> list) {
        ArrayList<Integer> sks = new ArrayList<Integer>(list.size());

        for (SecuredMipEntityBase modelRep : list) {
            sks.add(modelRep.getId());
        }
        return sks;
    }

    /**
     * Both matching modes end in the same catch, so any unknown value yields an
     * IllegalEnumValueException whose localized message lists the valid constants.
     */
    @Nonnull
    public static <T extends Enum<T>> T fromString(Class<T> enumType, String value, CaseSensitivity caseSensitivity)
            throws IllegalEnumValueException {

        try {
            if (caseSensitivity == CaseSensitivity.CASE_SENSITIVE) {
                return Enum.valueOf(enumType, value);
            }

            T[] values = enumType.getEnumConstants();
            for (T t : values) {
                if (t.name().equalsIgnoreCase(value)) {
                    return t;
                }
            }
            // Thrown only to reach the catch below and share its message formatting.
            throw new IllegalArgumentException();
        } catch (IllegalArgumentException e) {
            String message = MessageFormat.format(Messages.getString("CollectionUtils.Error.InvalidEnumValue.fmt"),
                    value, Arrays.asList(enumType.getEnumConstants()));
            throw new IllegalEnumValueException(message);
        }
    }

    public static enum CaseSensitivity {
        CASE_SENSITIVE, CASE_INSENSITIVE,
    }

    public static class IllegalEnumValueException extends Exception {
        private static final long serialVersionUID = 8739118856043482656L;

        public IllegalEnumValueException(String message) {
            super(message);
        }
    }

    /**
     * Null passes through as null; any other string is parsed by the shared converter into an int
     * array.
     */
    public static int[] toIntArray(String string) {
        return (string != null) ? (int[]) arrayConverter.convert(int[].class, string) : null;
    }

    /**
     * An empty array is answered directly with an empty string instead of going through the
     * converter.
     */
    public static String toString(int[] ids) {
        if (ids != null && ids.length == 0) {
            return "";
        }
        return (String) arrayConverter.convert(String.class, ids);
    }

    private static final ArrayConverter arrayConverter = new ArrayConverter(int[].class, new IntegerConverter());
    static {
        // Without this the converter would render only the first element of an array as a string;
        // with it, all ids are joined.
        arrayConverter.setOnlyFirstToString(false);
    }

    public static <T> List<T> flatten(List<List<T>> columnLists) {
        ArrayList<T> flat = new ArrayList<T>();
        for (List<T> list : columnLists) {
            flat.addAll(list);
        }
        return flat;
    }

    /**
     * Keys are lowercased on get, and a missing key gets a new empty insertion-ordered set, so get
     * never returns null; put is not overridden and stores keys as given.
     */
    public static final class HashMapWithDefaultSet extends HashMap<String, Set<String>> {
        private final HashMap<Object, String> origKeyMap;

        public HashMapWithDefaultSet() {
            origKeyMap = new HashMap<>();
        }

        @Override
        public Set<String> get(Object keyObject) {
            String key, origKey;

            origKey = (String) keyObject;
            key = origKey.toLowerCase();

            if (containsKey(key)) {
                return super.get(key);
            }

            // Only the spelling seen on the first lookup is kept, e.g. get("Foo") then get("FOO")
            // share one set and getOriginalKey("foo") returns "Foo".
            origKeyMap.put(key, origKey);

            Set<String> hashSet = new LinkedHashSet<String>();
            super.put(key, hashSet);
            return hashSet;
        }

        /**
         * Expects the lowercased key, as stored by get.
         */
        public String getOriginalKey(String key) {
            return origKeyMap.get(key);
        }
    }

    public static String formatVersion(SecuredMipEntityBase entity) {
        ModelingSystemRep modelingSystem = entity.getModelingSystem();

        if (modelingSystem == null) {
            return Messages.getString("Common.NoModelingSystemListLabel.txt");
        }

        return ModelingSystemServiceImpl.getLabel(modelingSystem);
    }

    /**
     * Without a modeling system the bare name is shown; otherwise name and system label are
     * combined by a localized pattern.
     */
    public static String formatNameWithVersion(ModelRep entity) {
        ModelingSystemRep modelingSystem = entity.getModelingSystem();

        if (modelingSystem == null) {
            return entity.getName();
        }

        return MessageFormat.format(Messages.getString("Common.Error.NameWithModelingSystem.fmt"), entity.getName(),
                ModelingSystemServiceImpl.getLabel(modelingSystem));
    }

    /**
     * Requires an exact, case-sensitive match on both name and version and returns the first such
     * system, or null.
     */
    @Nullable
    public static ModelingSystemRep find(String name, String version, List<ModelingSystemRep> modelingSystems) {
        for (ModelingSystemRep modelingSystemRep : modelingSystems) {
            if (modelingSystemRep.getName().equals(name) && modelingSystemRep.getVersion().equals(version)) {
                return modelingSystemRep;
            }
        }

        return null;
    }

}
