// Replacement of outside code: only the members that this project calls.
package org.jetbrains.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class ApiStatus {
  private ApiStatus() {
  }

  @Retention(RetentionPolicy.CLASS)
  public @interface Internal {
  }
}
