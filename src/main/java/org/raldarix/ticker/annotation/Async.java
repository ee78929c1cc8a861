package org.raldarix.ticker.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method for {@link org.raldarix.ticker.core.QCall}: the method is matched by the given
 * alias instead of its own name.
 * 
 * Annotation isn't required if you provide methods names directly.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Async {

    /**
     * Name QCall uses for this method; the Java name still matches when listed explicitly.
     */
    String alias();
}
