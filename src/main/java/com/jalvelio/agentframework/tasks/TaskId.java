/*
 * Runtime-retained class annotation giving a task type its numeric id and optional description;
 * AbstractServiceTask reads it by reflection.
 */
package com.jalvelio.agentframework.tasks;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface TaskId {
    int value();
    java.lang.String description() default "";
}
