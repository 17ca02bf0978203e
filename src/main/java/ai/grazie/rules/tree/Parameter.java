package ai.grazie.rules.tree;

import org.jspecify.annotations.NullMarked;

/** A rule parameter, known by its id. */
@NullMarked
public record Parameter(String id) {
}
