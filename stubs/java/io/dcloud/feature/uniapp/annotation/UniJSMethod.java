/*
 * Stand-in for the uni-app runtime's annotation (the runtime is a host program no registry
 * serves): marks a module method that JS may call; the host calls it on the UI thread when
 * uiThread is true.
 */
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    boolean uiThread() default true;
}
