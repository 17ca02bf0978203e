package ai.grazie.rules.tree;

import java.util.function.Function;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** A value computed from a tree and kept with it by {@link Tree#getCached}. */
@NullMarked
public final class TreeCache<T> {
  private final String name;
  private final Function<Tree, T> compute;
  private final boolean dependsOnlyOnStructure;

  public TreeCache(String name, Function<Tree, T> compute) {
    this(name, false, compute);
  }

  /** A cache that depends only on the structure is carried over to the trees that {@link Tree#withParameters} makes. */
  public TreeCache(String name, boolean dependsOnlyOnStructure, Function<Tree, T> compute) {
    this.name = name;
    this.dependsOnlyOnStructure = dependsOnlyOnStructure;
    this.compute = compute;
  }

  CachedData compute(Tree tree) {
    return new CachedData(compute.apply(tree));
  }

  public boolean dependsOnlyOnStructure() {
    return dependsOnlyOnStructure;
  }

  @Override
  public String toString() {
    return name;
  }

  record CachedData(@Nullable Object value) {
  }
}
