/*
 * Holds one phrase and its translation, with the source and target language names and numeric ids,
 * as a feature that a storage layer reads and writes by column name. The FieldName enum lists the
 * stored columns, and a static block turns it into the property list. The name-keyed get and set
 * methods map each column name to a typed accessor. Parceling serializes the whole object, and the
 * String setters return a boolean so callers can tell whether a value was accepted.
 */
package com.Melrario.dao;

import android.os.Parcel;
import android.os.Parcelable;

import com.Melrario.db.Entity;

import java.util.ArrayList;
import java.util.List;

import org.raldarix.ticker.annotation.Async;

public class PhraseItem extends AbstractFeature implements Parcelable {
    private static final long serialVersionUID = -8933009594187639072L;

    public static final String SET_ORIGINAL_LANG = "set_original_lang";
    public static final String SET_TRANSLATE_LANG = "set_translate_lang";
    public static final String SET_ORIGINAL_PHRASE = "set_original_phrase";
    public static final String SET_TRANSLATE_PHRASE = "set_translate_phrase";
    public static final String SET_ORIGINAL_LANG_ID = "set_original_lang_id";
    public static final String SET_TRANSLATE_LANG_ID = "set_translate_lang_id";
    public static final String SET_TRANSLATE_FILE_NAME = "set_translate_file_name";

    /**
     * Rebuilds items by delegating to readFromParcel, so both writing and reading a parcel go
     * through Java serialization.
     */
    public static final Creator<PhraseItem> CREATOR = new Creator<PhraseItem>() {
        @Override
        public PhraseItem[] newArray(int size) {
            return new PhraseItem[size];
        }

        @Override
        public PhraseItem createFromParcel(Parcel source) {
            return PhraseItem.readFromParcel(source);
        }
    };

    /**
     * Shared by all instances and filled once by the static block in FieldName declaration order,
     * so category_id comes first and translate_phrase last.
     */
    private static List<Entity.PropertyHolder> properties = new ArrayList<>();

    static {
        for (FieldName field : FieldName.values())
            addProperty(field.getName(), field.getType());
    }

    /**
     * Reads back the object stored by writeToParcel; the cast holds only when the parcel's next
     * value was written from a PhraseItem.
     */
    public static PhraseItem readFromParcel(Parcel source) {
        return (PhraseItem) source.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    /**
     * Creates a holder for one column and appends it to the shared list; only the static
     * initializer calls it.
     */
    private static Entity.PropertyHolder addProperty(String name, Entity.PropertyType type) {
        Entity.PropertyHolder holder = Entity.PropertyHolder.create(name, type);
        properties.add(holder);
        return holder;
    }

    /**
     * Returns the shared static list itself, which holds the eight columns from FieldName.
     */
    @Override
    public List<Entity.PropertyHolder> getProperties() {
        return properties;
    }

    private int originalLangId;
    private int translateLangId;
    private String originalLang;
    private String translateLang;
    private String originalPhrase;
    private String translatePhrase;
    /**
     * Has no FieldName entry, so the name-keyed accessors never read or write it; only
     * setTranslateFileName sets it.
     */
    private String translateFileName;

    /**
     * Items with the same category id get the same hash and, through equals, compare equal,
     * whatever their phrases or languages are.
     */
    @Override
    public int hashCode() {
        return getCategoryId();
    }

    /**
     * Requires the exact same runtime class, so an instance of a subclass never equals a
     * PhraseItem.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && getClass().equals(o.getClass()) && hashCode() == o.hashCode();
    }

    @Override
    public void setIntegerField(String fieldName, int value) {

        // An unknown name throws here with "No such field"; a known name of the wrong kind, such
        // as "original_lang", passes this lookup and reaches the default branch instead.
        FieldName field = FieldName.getFieldByName(fieldName);

        switch (field) {
            case ORIGINAL_LANG_ID:
                setOriginalLangId(value);
                break;
            case TRANSLATE_LANG_ID:
                setTranslateLangId(value);
                break;
            case CATEGORY_ID:
                setCategoryId(value);
                break;
            case PARENT_ID:
                setParentId(value);
                break;
            default:
                // Reached for the four text columns, which have no integer value.
                throw new RuntimeException("Unsupported field name: " + fieldName);
        }
    }

    @Override
    public int getIntegerField(String fieldName) {
        // Same lookup and failure rules as setIntegerField; for example "parent_id" returns
        // getParentId().
        FieldName field = FieldName.getFieldByName(fieldName);

        switch (field) {
            case ORIGINAL_LANG_ID:
                return getOriginalLangId();
            case TRANSLATE_LANG_ID:
                return getTranslateLangId();
            case CATEGORY_ID:
                return getCategoryId();
            case PARENT_ID:
                return getParentId();
            default:
                throw new RuntimeException("Unsupported field name: " + fieldName);
        }
    }

    @Override
    public void setStringField(String fieldName, String value) {

        // Only the four TEXT columns are handled; integer column names fall to the default branch
        // and throw.
        FieldName field = FieldName.getFieldByName(fieldName);

        switch (field) {
            case ORIGINAL_LANG:
                setOriginalLang(value);
                break;
            case TRANSLATE_LANG:
                setTranslateLang(value);
                break;
            case ORIGINAL_PHRASE:
                setOriginalPhrase(value);
                break;
            case TRANSLATE_PHRASE:
                setTranslatePhrase(value);
                break;
            default:
                throw new RuntimeException("Unsupported field name: " + fieldName);
        }
    }

    @Override
    public String getStringField(String fieldName) {
        // Mirrors setStringField and returns the current value, which is null if it was never set.
        FieldName field = FieldName.getFieldByName(fieldName);

        switch (field) {
            case ORIGINAL_LANG:
                return getOriginalLang();
            case TRANSLATE_LANG:
                return getTranslateLang();
            case ORIGINAL_PHRASE:
                return getOriginalPhrase();
            case TRANSLATE_PHRASE:
                return getTranslatePhrase();
            default:
                throw new RuntimeException("Unsupported field name: " + fieldName);
        }
    }

    /**
     * Phrases have no icon, so no path is produced.
     */
    @Override
    public String generateIconPath() {
        return null;
    }

    @SuppressWarnings("unused")
    public String getOriginalLang() {
        return originalLang;
    }

    @SuppressWarnings("unused")
    @Async(alias = SET_ORIGINAL_LANG)
    public boolean setOriginalLang(String originalLang) {
        this.originalLang = originalLang;
        return true;
    }

    public String getTranslateLang() {
        return translateLang;
    }

    @Async(alias = SET_TRANSLATE_LANG)
    public boolean setTranslateLang(String translateLang) {
        this.translateLang = translateLang;
        return true;
    }

    @SuppressWarnings("unused")
    public String getOriginalPhrase() {
        return originalPhrase;
    }

    @SuppressWarnings("unused")
    @Async(alias = SET_ORIGINAL_PHRASE)
    public boolean setOriginalPhrase(String originalPhrase) {
        this.originalPhrase = originalPhrase;
        return true;
    }

    /**
     * Cuts the translation at the first '[' and keeps what comes before it, so "hola [informal]"
     * gives "hola " with the trailing space kept; text without a bracket is returned whole.
     * translatePhrase must already be set, because indexOf is called on it directly.
     */
    public String getTranslatePhraseClean() {

        int pos = translatePhrase.indexOf('[');
        if (pos > -1)
            return translatePhrase.substring(0, pos);

        return translatePhrase;
    }

    public String getTranslatePhrase() {
        return translatePhrase;
    }

    @Async(alias = SET_TRANSLATE_PHRASE)
    public boolean setTranslatePhrase(String translatePhrase) {
        this.translatePhrase = translatePhrase;
        return true;
    }

    public int getOriginalLangId() {
        return originalLangId;
    }

    public void setOriginalLangId(int originalLangId) {
        this.originalLangId = originalLangId;
    }

    /**
     * Parses the text as a decimal int. "12" stores 12 and returns true, while "12a" throws
     * NumberFormatException, leaves the id unchanged and returns false.
     */
    @SuppressWarnings("unused")
    @Async(alias = SET_ORIGINAL_LANG_ID)
    public boolean setOriginalLangId(String originalLangId) {
        boolean success = false;

        try {
            setOriginalLangId(Integer.valueOf(originalLangId));
            success = true;
        } catch (NumberFormatException e) {
        }

        return success;
    }

    public int getTranslateLangId() {
        return translateLangId;
    }

    public void setTranslateLangId(int translateLangId) {
        this.translateLangId = translateLangId;
    }

    /**
     * Same parsing rule as the String variant for the original language id.
     */
    @SuppressWarnings("unused")
    @Async(alias = SET_TRANSLATE_LANG_ID)
    public boolean setTranslateLangId(String translateLangId) {
        boolean success = false;

        try {
            setTranslateLangId(Integer.valueOf(translateLangId));
            success = true;
        } catch (NumberFormatException e) {
        }

        return success;
    }

    public String getTranslateFileName() {
        return translateFileName;
    }

    /**
     * Joins both phrases with " - ", so "hello" and "hola" give "hello - hola"; a phrase that was
     * never set appears as "null".
     */
    @Override
    public String getName() {
        return String.format("%s - %s", getOriginalPhrase(), getTranslatePhrase());
    }

    @Async(alias = SET_TRANSLATE_FILE_NAME)
    public boolean setTranslateFileName(String fileName) {
        this.translateFileName = fileName;
        return true;
    }

    /**
     * Each constant pairs a stored column name with its storage type, and the order here sets the
     * order of the property list.
     */
    public enum FieldName {
        CATEGORY_ID("category_id", Entity.PropertyType.INTEGER),
        PARENT_ID("parent_id", Entity.PropertyType.INTEGER),
        ORIGINAL_LANG_ID("original_lang_id", Entity.PropertyType.INTEGER),
        TRANSLATE_LANG_ID("translate_lang_id", Entity.PropertyType.INTEGER),
        ORIGINAL_LANG("original_lang", Entity.PropertyType.TEXT),
        TRANSLATE_LANG("translate_lang", Entity.PropertyType.TEXT),
        ORIGINAL_PHRASE("original_phrase", Entity.PropertyType.TEXT),
        TRANSLATE_PHRASE("translate_phrase", Entity.PropertyType.TEXT);

        private String name;
        private Entity.PropertyType type;

        FieldName(String name, Entity.PropertyType type) {
            this.name = name;
            this.type = type;
        }

        /**
         * Scans the eight constants for an exact, case-sensitive name match and throws instead of
         * returning null, so callers never receive a null field.
         */
        public static FieldName getFieldByName(String name) {

            for (FieldName field : values())
                if (field.name.equals(name))
                    return field;

            throw new RuntimeException("No such field with name " + name);
        }

        public String getName() {
            return name;
        }

        public Entity.PropertyType getType() {
            return type;
        }
    }
}
