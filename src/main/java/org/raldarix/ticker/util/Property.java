package org.raldarix.ticker.util;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.raldarix.ticker.annotation.Async;
import org.raldarix.ticker.core.QCall;
import org.raldarix.ticker.core.Ticker;
import org.raldarix.ticker.util.backend.Utils;

/**
 * Property class is used to wrap object primitives and public/private fields
 * in order to provide access for reading and writing using call chains
 * (QCall objects).
 * 
 */
public class Property {
    // Property backend (called internally by Property)
    /**
     * Class provides internal logic for setting/reading properties
     * of different types using Property class methods.
     * <h1>DON'T USE DIRECTLY! USE {@link Property} instead.</h1>
     * 
     */
    private static class PropertyBackend {
        // Proxies for Ticker calls
        @SuppressWarnings("unused")
        private static Object getProperty(Object target, Field property)
                throws IllegalArgumentException, IllegalAccessException {
            // Field.get ignores target for static fields. This is why a Class can be passed as
            // target.
            return property.get(target);
        }

        @SuppressWarnings("unused")
        private static void setProperty(Object target, Field property,
                Object value) throws IllegalArgumentException,
                                     IllegalAccessException {
            property.set(target, value);
        }
        
        /**
         * The alias lets getterProto, called with a single value argument, reach this method. It
         * returns the stored value.
         */
        @Async(alias="getProperty")
        @SuppressWarnings("unused")
        private static Object getCustomProperty(Object value) {
            return value;
        }
        @SuppressWarnings("unused")
        private static void setCustomProperty(QCall getterCall, Object dummy,
                Object value) {
            // Writes into the getter's first argument, so the next get returns the new value.
            // dummy keeps value at index 2, as in setProperty.
            getterCall.getArgs()[0] = value;
        }
    }
    
    // Calls used to create call chains
    private static final QCall getterProto =
            Util.QCall(null, PropertyBackend.class, "getProperty");
    private static final QCall setterProto =
            Util.QCall(null, PropertyBackend.class, "setProperty");
    private static final QCall customSetterProto =
            Util.QCall(null, PropertyBackend.class, "setCustomProperty");
    
    // Class fields
    private QCall getter;
    private QCall setter;
    private Class<?> mPropertyType;
    
    // Constructor
    private Property() { }
    

    /**
     * Gets property getter
     * @return Call to obtain property value
     */
    public QCall getter() {
        return getter;
    }
    
    /**
     * Obtain property type
     * @return Property field type
     */
    public Class<?> getType() {
        return mPropertyType;
    }
    
    /** Set property calling method with key<br>
     * Property doesn't change it's value until it's setter is called
     * @param value Target method arguments
     * @return QCall object with this property setter
     */
    public QCall setter(Object value) {
        // The value must be an instance of the resulting type, so a null value is rejected.
        Class<?> t = Utils.replacePrimitives(mPropertyType)[0];
        if (!t.isInstance(value))
            throw new RuntimeException("Property setter argument type "
                    + "mismatches field type");
        Object[] args = setter.getArgs();
        // Both setter kinds are built with three arguments, so index 2 receives the value.
        if (args.length > 2)
            args[2] = value;
        else {
            List<Object> argList = Arrays.asList(args);
            argList.add(value);
            args = argList.toArray();
        }
        return setter.args(args);
    }
    
    /**
     * Sets value immediately
     * @param value New value for property
     */
    public void set(Object value) {
        // Runs synchronously through exec, without queuing.
        setter(value).exec();
    }
    
    /**
     * Get property immediately
     * @return Property value
     */
    public Object get() {
        return getter().exec();
    }
    
    /**
     * Redefine property target
     * @param newTarget New object holding the field
     */
    public void target(Object newTarget) {
        // Only field-based properties have a target argument. Value-based ones, with a single
        // getter argument, are left unchanged.
        if (getter.getArgs().length > 1) {
            getter.getArgs()[0] = newTarget;
            setter.getArgs()[0] = newTarget;
        }
    }
    
    /**
     * Create a property with supplied value
     * @param value Property value
     * @return Property instance
     */
    public static Property property(Ticker context, Object value) {
        Property p = new Property();
        p.getter = getterProto.clone().context(context).args(value);
        // Arguments are the getter plus two placeholders. The last one is replaced by
        // setter(value).
        p.setter =
                customSetterProto.clone()
                .context(context).args(p.getter, new Object(), new Object());
        // The runtime class of the value, so the setter accepts only that exact class. A null
        // value throws NullPointerException.
        p.mPropertyType = value.getClass();
        return p;
    }
    
    /**
     * Create a property getting the target from a field in target class
     * @param target Target class containing field you wish to get
     * @param propertyName Name of target property
     * @return Property instance
     * @throws RuntimeException If the target property was not found
     */
    public static Property property(Ticker context, Object target, String propertyName) {
        Property p = new Property();
        p.inferField(context, target, propertyName);
        return p;
    }
    
    /**
     * Create a property getting the target from a field in target class
     * @param target Target class containing field you wish to get
     * @param propertyName Name of target property
     * @return Property instance
     * @throws RuntimeException If the target property was not found
     */
    public static Property property(Ticker context, Class<?> target, String propertyName) {
        Property p = new Property();
        p.inferField(context, target, propertyName);
        return p;
    }
    /**
     * Create a property with supplied value
     * @param value Property value
     * @return Property instance
     */
    public static Property property(Object value) {
        return property(Ticker.getDefault(), value);
    }
    
    /**
     * Create a property getting the target from a field in target class
     * @param target Target class containing field you wish to get
     * @param propertyName Name of target property
     * @return Property instance
     * @throws RuntimeException If the target property was not found
     */
    public static Property property(Class<?> target, String propertyName) {
        return property(Ticker.getDefault(), target, propertyName);
    }
    /**
     * Create a property getting the target from a field in target class
     * @param target Target class containing field you wish to get
     * @param propertyName Name of target property
     * @return Property instance
     * @throws RuntimeException If the target property was not found
     */
    public static Property property(Object target, String propertyName) {
        return property(Ticker.getDefault(), target, propertyName);
    }
    
    /**
     * Infer a field from a class and set getter and setter for QCall use
     * @param target Target class
     * @param propertyName Name of target property
     * @throws RuntimeException If the target property was not found
     */
    private void inferField(Ticker context, Class<?> target, String propertyName) {
        Class<?> tmp = target;
        Field field;
        // Walks up the superclasses until a match, stopping before Object, so fields of Object are
        // never searched.
        do {
            field = findField(tmp, propertyName);
            if (field != null)
                break;
            tmp = tmp.getSuperclass();
            if (tmp.equals(Object.class))
                break;
        } while(true);
        if (field != null) {
            field.setAccessible(true);
            // The target here is the Class itself. Get and set therefore work only when the found
            // field is static.
            getter = getterProto.clone()
                        .context(context)
                        .args(target, field);
            setter = setterProto.clone()
                    .context(context)
                    .args(target, field, new Object());
            mPropertyType = field.getType();
        } else throw new RuntimeException(
                "no such field found within given object hierarchy");
    }
    
    /**
     * Infer a field from a class and set getter and setter for QCall use
     * @param target Target instance
     * @param propertyName Name of target property
     * @throws RuntimeException If the target property was not found
     */
    private void inferField(Ticker context, Object target, String propertyName) {
        // The search starts at the runtime class, so a field in a subclass shadows one of the same
        // name above it.
        Class<?> tmp = target.getClass();
        Field field;
        do {
            field = findField(tmp, propertyName);
            if (field != null)
                break;
            tmp = tmp.getSuperclass();
            if (tmp.equals(Object.class))
                break;
        } while(true);
        if (field != null) {
            field.setAccessible(true);
            getter = getterProto.clone()
                        .context(context)
                        .args(target, field);
            setter = setterProto.clone()
                    .context(context)
                    .args(target, field, new Object());
            mPropertyType = field.getType();
        } else throw new RuntimeException(
                "no such field found within given object hierarchy");
    }
    
    /**
     * Search for field in given class
     * @param cls Class where to search the field
     * @param propertyName Name of target property
     * @return Field instance or null if not found
     */
    private static Field findField(Class<?> cls, String propertyName) {
        try {
            // Includes private fields but not inherited ones; inferField walks the hierarchy for
            // those. A failure returns null, and the caller then throws.
            Field[] fields = cls.getDeclaredFields();
            Field field = null;
            for (Field f : fields)
                if (f.getName().equals(propertyName))
                    return f;
            return field;
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }
}
