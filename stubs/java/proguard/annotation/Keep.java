/*
 * Stand-in for ProGuard's annotation library (proguard.annotation.Keep), which no registry here
 * serves. It only marks what the shrinker must keep; here it has no effect.
 */
package proguard.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}
