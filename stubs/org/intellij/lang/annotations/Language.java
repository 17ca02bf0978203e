// Replacement of outside code: only the members that this project calls.
package org.intellij.lang.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Language {
  String value();
}
