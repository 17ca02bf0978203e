package ai.grazie.rules.tree;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Records the parameters read on this thread between {@link #start()} and {@link #finish()}. */
@NullMarked
public final class AccessedParameters {
  private static final ThreadLocal<@Nullable AccessedParameters> current = new ThreadLocal<>();

  private final @Nullable AccessedParameters outer;
  private final Set<Parameter> parameters = new LinkedHashSet<>();
  /** While set, reading a parameter throws. */
  public boolean prohibitAccess;

  private AccessedParameters(@Nullable AccessedParameters outer) {
    this.outer = outer;
  }

  public static AccessedParameters start() {
    AccessedParameters result = new AccessedParameters(current.get());
    current.set(result);
    return result;
  }

  public static @Nullable AccessedParameters current() {
    return current.get();
  }

  public void accessed(Parameter parameter) {
    if (prohibitAccess) throw new IllegalStateException("Parameter access is prohibited here: " + parameter.id());
    parameters.add(parameter);
  }

  /** Ends this tracking; the one that was active at {@link #start()} is active again. */
  public void finish() {
    current.set(outer);
  }

  public Set<Parameter> parameters() {
    return parameters;
  }
}
