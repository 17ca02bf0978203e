package ai.grazie.rules.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NullMarked;

/** Relation names interned as short ids. */
@NullMarked
public final class HeadRelations {
  private static final List<String> names = new ArrayList<>();
  private static final Map<String, Short> ids = new HashMap<>();

  static {
    // The Universal Dependencies v2 relations, and the relation of flat trees.
    for (String name : ("acl advcl advmod amod appos aux case cc ccomp clf compound conj cop csubj dep det discourse dislocated " +
                        "expl fixed flat goeswith iobj list mark nmod nsubj nummod obj obl orphan parataxis punct reparandum root " +
                        "vocative xcomp flat_dep").split(" ")) {
      internDynamic(name);
    }
  }

  private HeadRelations() {
  }

  public static synchronized short internDynamic(String name) {
    Short id = ids.get(name);
    if (id == null) {
      id = (short) names.size();
      names.add(name);
      ids.put(name, id);
    }
    return id;
  }

  /** @throws IllegalArgumentException for a name that is neither a known relation nor already interned */
  public static synchronized short internKnown(String name) {
    Short id = ids.get(name);
    if (id == null) throw new IllegalArgumentException("Unknown relation: " + name);
    return id;
  }

  public static synchronized String byId(short id) {
    return names.get(id);
  }
}
