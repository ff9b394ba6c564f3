package oracle.pgx.algorithms;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;

/**
 * Marks a String parameter of a Java analysis as the name of a property of the graph parameter
 * before it; an unmarked String parameter is a plain string. The analysis finds the property in
 * the graph's tables under that name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface GraphProperty {

    /**
     * @return the type of the property's values
     */
    PropertyType value();

    EntityType entity() default EntityType.VERTEX;

    /**
     * @return true if the analysis writes the property
     */
    boolean output() default false;
}
