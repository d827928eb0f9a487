package com.ralnoro.risk.modimp.common;

import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.nls.collator.SASStringComparator;
import com.ralnoro.risk.common.rest.utils.IdUtils;
import com.ralnoro.risk.modimp.rest.reps.ModelingSystemMipEntityBase;
import com.ralnoro.risk.modimp.rest.reps.PackagableMipEntityBase;
import com.ralnoro.risk.modimp.rest.reps.SecurityObject;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionAnalysisRep;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageServiceImpl;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageRep;
import com.ralnoro.risk.modimp.services.directory.reps.DataRepBase;
import com.ralnoro.risk.modimp.services.model.reps.CashFlowLegRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemServiceImpl;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;

public class CollectionUtils {

    public enum CaseSensitivity {
        CASE_SENSITIVE,
        CASE_INSENSITIVE
    }

    @Nullable
    public static <T extends SecurityObject> T findItem(Collection<T> items, int id) {
        for (T item : items) {
            // Returns the first item whose sk matches; null if none.
            if (item.getSk() == id) {
                return item;
            }
        }
        return null;
    }

    public static List<Integer> getIds(Collection<? extends SecurityObject> list) {
        List<Integer> sks = new ArrayList<Integer>(list.size());
        for (SecurityObject entity : list) {
            sks.add(entity.getSk());
        }

        return sks;
    }

    public static List<String> getNames(Collection<? extends ModelingSystemMipEntityBase> list) {
        List<String> names = new ArrayList<String>();
        for (ModelingSystemMipEntityBase item : list) {
            names.add(item.getName());
        }

        return names;
    }

    @Nullable
    public static <T extends Namable> T findByName(String name, Collection<T> list) {
        for (T item : list) {
            // Case-insensitive; returns the first match in iteration order, and a null name
            // argument throws.
            if (name.equalsIgnoreCase(item.getName())) {
                return item;
            }
        }

        return null;
    }

    @Nonnull
    public static List<String> getNames(List<? extends Namable> list) {
        List<String> names = new ArrayList<String>();
        for (Namable item : list) {
            names.add(item.getName());
        }

        return names;
    }

    @Nonnull
    public static List<String> getRunNames(Collection<? extends RunInstanceRep> list) {
        List<String> names = new ArrayList<String>();
        for (RunInstanceRep item : list) {
            names.add(item.getName());
        }

        return names;
    }

    @Nonnull
    public static List<String> getAnalysisNames(Collection<? extends AttributionAnalysisRep> list) {
        List<String> names = new ArrayList<String>();
        for (AttributionAnalysisRep item : list) {
            names.add(item.getName());
        }

        return names;
    }

    public static List<String> getLegNames(Collection<? extends CashFlowLegRep> list) {
        List<String> names = new ArrayList<String>();
        for (CashFlowLegRep item : list) {
            names.add(item.getName());
        }

        return names;
    }

    /**
     * A null package returns the bare name without formatting.
     */
    public static String formatNameWithVersion(String name, ContentPackageRep contentPackage) {
        if (contentPackage == null) {
            return name;
        }

        return MessageFormat.format(Messages.getString("Common.Error.NameWithModelingSystem.fmt"), name,
                ContentPackageServiceImpl.getLabel(contentPackage));
    }

    public static List<String> getModelGroupContentPackageNames(Collection<? extends ModelGroupRep> list) {
        List<String> names = new ArrayList<String>();
        for (ModelGroupRep item : list) {
            names.add(formatNameWithVersion(item.getName(), item.getContentPackage()));
        }

        return names;
    }

    @SuppressWarnings("javadoc")
    public static class IllegalEnumValueException extends Exception {

        private static final long serialVersionUID = 8739118856043482656L;

        public IllegalEnumValueException(String message) {
            super(message);
        }
    }

    /**
     * Converts string into enum type. Case sensitivity is controlled by the given flag.
     *
     * @param <T>
     *            enum type of result
     * @param enumType
     *            enum class representing desired enum type
     * @param value
     *            value passed to the API as string
     * @param caseSensitivity
     *            case sensitivity flag. Either CASE_SENSITIVE or CASE_INSENSITIVE
     * @return enum of desired type
     * @throws IllegalEnumValueException
     *             if input string is not enum value
     */
    @Nonnull
    public static <T extends Enum<T>> T fromString(Class<T> enumType, String value, CaseSensitivity caseSensitivity)
            throws IllegalEnumValueException {
        try {
            if (caseSensitivity == CaseSensitivity.CASE_SENSITIVE) {
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for null, so only the first is turned into
                // IllegalEnumValueException.
                return Enum.valueOf(enumType, value);
            } else {
                T[] values = enumType.getEnumConstants();
                for (T t : values) {
                    if (t.name().equalsIgnoreCase(value)) {
                        return t;
                    }
                }

                // Thrown only to reach the shared catch below and produce the same message as the
                // case-sensitive path.
                throw new IllegalArgumentException();
            }

        } catch (IllegalArgumentException e) {
            String message = MessageFormat.format(Messages.getString("CollectionUtils.Error.InvalidEnumValue.fmt"),
                value, Arrays.asList(enumType.getEnumConstants()));
            throw new IllegalEnumValueException(message);
        }
    }

    private static final String SK_STRING_SEPARATOR = ",";

    /**
     * Splits a given string into list of IDs. Default separator string is comma
     *
     * @param string
     *            the input string with IDs separated by SK_STRING_SEPARATOR
     * @return list of IDs
     */
    public static List<String> splitIds(String string) {
        // Null input gives null output rather than an empty list, and toIntArray passes that null
        // on.
        if (string == null) {
            return null;
        } else if (StringUtils.isEmpty(string)) {

            // If given IDs is an empty string, return empty list
            return new ArrayList<String>();
        }

        // StringUtils.split drops empty tokens, so "1,,2" gives ["1", "2"]; the returned list is
        // fixed-size.
        return Arrays.asList(StringUtils.split(string, SK_STRING_SEPARATOR));
    }

    /**
     * Converts a given list of IDs to IDs array
     *
     * @param string
     *            the input string with IDs separated by SK_STRING_SEPARATOR
     * @return array of IDs
     */
    public static List<Integer> toIntArray(String string) {
        return IdUtils.idsToSks(splitIds(string));
    }

    /**
     * Converts list of IDs to string
     *
     * @param ids
     *            IDs list
     * @return string of comma separated list of IDs
     */
    public static String toString(List<?> ids) {
        // Null and non-empty lists are joined with the separator and an empty list gives "";
        // StringUtils.join returns null for a null list, so null in gives null out.
        return ids == null || ids.size() != 0 ? StringUtils.join(ids, SK_STRING_SEPARATOR) : "";
    }

    /**
     * Flattens a Column-Major list of e.g. rows to a single dimensional List of values
     *
     * @param columnLists
     *            lists to flatten
     * @return flatten elements
     */
    public static <T> List<T> flatten(List<List<T>> columnLists) {
        List<T> flat = new ArrayList<T>();
        for (List<T> list : columnLists) {
            flat.addAll(list);
        }

        return flat;
    }

    @SuppressWarnings("javadoc")
    public static final class HashMapWithDefaultSet extends HashMap<String, Set<String>> {
            private final HashMap<Object, String> origKeyMap = new HashMap<Object, String>();

            public Set<String> get(Object keyObj) {
                String origKey = (String) keyObj;
                // Keys are stored lower-cased, so lookups ignore case; a key that is not a String
                // throws ClassCastException.
                String key = origKey.toLowerCase();
                // A missing key is never answered with null: an empty insertion-ordered set is
                // created, stored and returned, so callers can add to it directly.
                if (containsKey(key)) {
                    return super.get(key);
                }
                // Only the spelling first seen for a lower-cased key is recorded; later lookups
                // with other casing do not change it.
                origKeyMap.put(key, origKey);
                Set<String> hashSet = new LinkedHashSet<String>();
                super.put(key, hashSet);
                return hashSet;
            }

            /**
             * Expects the lower-cased key as stored in the map, not the caller's spelling.
             */
            public String getOriginalKey(String key) {
                return origKeyMap.get(key);
            }
    }

    @SuppressWarnings("javadoc")
    public static final class BaseDataRepComparator implements Comparator<DataRepBase> {

        private final SASStringComparator collator;

        public BaseDataRepComparator(Locale locale) {
            collator = SASCollatorFactory.createCollator(locale);
        }

        @Override
        public int compare(DataRepBase o1, DataRepBase o2) {
            return collator.compare(o1.getName(), o2.getName());
        }
    }

    /**
     * Returns empty string for null strings, actual string otherwise
     *
     * @param str
     *            string to check for emptiness
     * @return either empty or actual value string
     */
    public static String emptyIfNull(String str) {
        return str == null ? "" : str;
    }

    /**
     * Returns formatted version string for a given entity
     *
     * @param entity
     *            entity to return version of
     * @return version string
     */
    public static String formatVersion(ModelingSystemMipEntityBase entity) {

        ModelingSystemRep modelingSystem = entity.getModelingSystem();
        if (modelingSystem == null) {
            return Messages.getString("Common.NoModelingSystemListLabel.txt");
        } else {
            return ModelingSystemServiceImpl.getLabel(modelingSystem);
        }
    }

    /**
     * Returns formatted name/version string for a given entity, or just the name if it has no modeling system
     *
     * @param entity
     *            entity to return version of
     * @return name/version string
     * @see #formatNameWithVersion(String, ModelingSystemRep)
     */
    public static String formatNameWithVersion(ModelingSystemMipEntityBase entity) {
        ModelingSystemRep modelingSystem = entity.getModelingSystem();
        String name = entity.getName();

        return formatNameWithVersion(name, modelingSystem);
    }

    /**
     * Returns formatted name/version string, or just the name if the modeling system is null
     *
     * @param name
     *            name to format
     * @param modelingSystem
     *            modeling system to return version of
     * @return name/version string
     */
    public static String formatNameWithVersion(String name, ModelingSystemRep modelingSystem) {

        if (modelingSystem == null) {
            return name;
        }

        return MessageFormat.format(Messages.getString("Common.Error.NameWithModelingSystem.fmt"), name,
                ModelingSystemServiceImpl.getLabel(modelingSystem));
    }

    public static <T extends ModelingSystemMipEntityBase> List<String> formatNamesWithVersion(List<T> list) {
        List<String> names = new ArrayList<String>();
        for (T t : list) {
            names.add(formatNameWithVersion(t));
        }

        return names;
    }

    /**
     * Returns formatted name/version string for a given packagable entity.
     *
     * @param entity
     *            packagable entity to return version of
     * @return name/version string
     * @see #formatNameWithVersion(String, ModelingSystemRep)
     * @see #formatNameWithVersion(String, ContentPackageRep)
     * @see #formatNameWithVersion(ModelingSystemMipEntityBase)
     */
    public static String formatNameWithVersion(PackagableMipEntityBase entity) {
        ContentPackageRep contentPackage = entity.getContentPackage();
        String name = entity.getName();

        // The content package takes precedence over the modeling system; if neither is set only
        // the name is returned.
        if (contentPackage != null) {
            return ContentPackageServiceImpl.getContentPackageLabel(name, contentPackage.getEntityVersion());
        }

        ModelingSystemRep modelingSystem = entity.getModelingSystem();
        if (modelingSystem != null) {
            return formatNameWithVersion(name, modelingSystem);
        }

        return name;
    }

    /**
     * Finds and returns a modeling system object in a given list of modeling systems that matches a given modeling
     * system name and entity version.
     *
     * @param modelingSystemName
     *            modeling system name
     * @param entityVersion
     *            entity version
     * @param modelingSystems
     *            modeling systems to search
     * @return matching modeling system, or null if none matches
     */
    @Nullable
    public static ModelingSystemRep findModelingSystem(String modelingSystemName, String entityVersion,
            List<ModelingSystemRep> modelingSystems) {

        for (ModelingSystemRep modelingSystemRep : modelingSystems) {
            // Name and version must both match, ignoring case; the first match in list order wins,
            // and a null name or version on an element throws.
            if (modelingSystemRep.getName().equalsIgnoreCase(modelingSystemName)
                    && modelingSystemRep.getEntityVersion().equalsIgnoreCase(entityVersion)) {
                return modelingSystemRep;
            }
        }

        return null;
    }

    @Nullable
    public static ContentPackageRep findContentPackage(String resourcePackageName, String resourcePackageEntityVersion,
            List<ContentPackageRep> contentPackages) {
        for (ContentPackageRep contentPackageRep : contentPackages) {
            if (contentPackageRep.getName().equalsIgnoreCase(resourcePackageName)
                    && contentPackageRep.getEntityVersion().equalsIgnoreCase(resourcePackageEntityVersion)) {
                return contentPackageRep;
            }
        }

        return null;
    }

    public static <T extends DataRepBase> boolean findDataByName(String dataName, List<T> dataNames) {
        return findDataRep(dataName, dataNames) != null;
    }

    @Nullable
    public static <T extends DataRepBase> T findDataRep(String dataName, List<T> dataNames) {
        for (T dataRep : dataNames) {
            if (dataRep.getName().equalsIgnoreCase(dataName)) {
                return dataRep;
            }
        }
        return null;
    }

    /**
     * Collects names from given data representation and returns as list of names.
     *
     * @param dataReps
     *            list of DataRepBase items
     * @return list of names
     */
    public static List<String> getDataNames(List<? extends DataRepBase> dataReps) {
        if (dataReps == null) {
            return null;
        }

        List<String> names = new ArrayList<String>();
        for (DataRepBase dataRepBase : dataReps) {
            names.add(dataRepBase.getName());
        }

        return names;
    }

    /**
     * Joins given list of strings with comma according to locale
     *
     * @param items
     *            list of strings to join
     * @return comma separated string
     */
    public static String joinWithComma(Collection<String> items) {
        return StringUtils.join(items, Messages.getString("Common.ListSeparator.txt"));
    }

    /**
     * Returns duplicate items in a list
     *
     * @param items
     *            items to return dups of
     * @param ignoreCase
     *            case insensitive flag
     * @return duplicate items
     */
    public static Collection<String> findDups(Collection<String> items, boolean ignoreCase) {
        List<String> copy = new ArrayList<String>(items);
        Set<String> set;

        if (ignoreCase) {
            // With ignoreCase the set keeps the first spelling of each case-insensitive group, so
            // "A" and "a" count as one value and the later spelling stays in the copy as a
            // duplicate.
            set = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            set.addAll(items);

        } else {
            set = new HashSet<String>(items);
        }

        // Removing each distinct value once from the copy leaves only the extra occurrences, e.g.
        // [a, b, a, a] becomes [a, a] and the result is {a}.
        for (String value : set) {
            copy.remove(value);
        }

        // The leftovers go into a case-sensitive HashSet, so with ignoreCase both "a" and "A" can
        // appear in the result, e.g. [A, a, A] gives {a, A}.
        return new HashSet<String>(copy);
    }

    /**
     * Returns duplicate items in a list
     *
     * @param newLibNames
     *            items to return dups of
     * @return duplicate items
     */
    public static <T> Collection<T> findDups(Collection<T> newLibNames) {
        List<T> copy = new ArrayList<T>(newLibNames);

        // Same approach as the string overload: each distinct element is removed once, so what is
        // left is the repeats.
        Set<T> set = new HashSet<T>(newLibNames);
        for (T t : set) {
            copy.remove(t);
        }

        return new HashSet<T>(copy);
    }

    /**
     * Returns a list of lower case strings
     *
     * @param fixedLibnames
     *            original strings
     * @return lower cased list
     */
    public static List<String> getLowerCased(Collection<String> fixedLibnames) {
        List<String> list = new ArrayList<String>(fixedLibnames.size());
        for (String string : fixedLibnames) {
            list.add(string.toLowerCase());

        }

        return list;
    }

    /**
     * Returns enum corresponding to given string.
     *
     * @param <T>
     *            enum type
     * @param enumClass
     *            class of enum
     * @param dataTypeStr
     *            string to parse against the enum type
     * @param allowNull
     *            flag to allow null identifier
     * @return enum
     * @throws MimBadRequestException
     *             if the given enum type doesn't correspond to the enum class
     */
    public static <T extends Enum<T>> T enumValueOf(Class<T> enumClass, String dataTypeStr, boolean allowNull) {
        // With allowNull false, a null string goes to Enum.valueOf, which throws
        // NullPointerException rather than MimBadRequestException.
        if (allowNull && dataTypeStr == null) {
            return null;
        }

        try {
            return Enum.valueOf(enumClass, dataTypeStr);
        } catch (IllegalArgumentException e) {
            throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
                    MessageFormat.format(Messages.getString("Common.Error.InvalidEnumValue.fmt"), dataTypeStr,
                            StringUtils.join(enumClass.getEnumConstants(),
                                    Messages.getString("Common.ListSeparator.txt"))));
        }
    }

    public static <T> List<T> union(List<T> list1, List<T> list2) {
        // Both of these return new lists; duplicates are kept the same way ListUtils keeps them.
        return ListUtils.union(list1, list2);

    }

    public static <T> Collection<T> disjunction(Collection<T> list1, Collection<T> list2) {
        return org.apache.commons.collections.CollectionUtils.disjunction(list1, list2);
    }

    public static <T> List<T> intersection(List<T> list1, List<T> list2) {
        return ListUtils.intersection(list1, list2);
    }

    /**
     * Wraps input collections in a list
     *
     * @param list1
     *            collection 1
     * @param list2
     *            collection 2
     * @param list3
     *            collection 3
     * @param list4
     *            collection 4
     * @return list of wrapped collections
     */
    public static <X, T extends Collection<X>> List<T> asList(T list1, T list2, T list3, T list4) {
        return Arrays.asList(list1, list2, list3, list4);
    }

    /**
     * Wraps input collections into a list
     *
     * @param list1
     *            collection 1
     * @param list2
     *            collection 2
     * @param list3
     *            collection 3
     * @return list of wrapped collections
     */
    public static <X, T extends Collection<X>> List<T> asList(T list1, T list2, T list3) {
        return Arrays.asList(list1, list2, list3);
    }

}
