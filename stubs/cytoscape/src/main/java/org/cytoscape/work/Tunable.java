// Stand-in for Cytoscape's org.cytoscape.work.Tunable: only the members this app calls.
package org.cytoscape.work;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a public field as a setting the user can edit. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Tunable {
    String description() default "";

    String[] groups() default {};
}
