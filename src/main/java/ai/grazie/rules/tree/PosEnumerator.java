/*
 * Gives each language's POS tags stable short ids: forLanguage shares one enumerator per Language,
 * and enumerate maps a list of tags to ids under the instance lock.
 */
package ai.grazie.rules.tree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.NullMarked;
import org.languagetool.Language;

/** Stable short ids of the POS tags of one language. */
@NullMarked
public final class PosEnumerator {
  private static final Map<Language, PosEnumerator> byLanguage = new ConcurrentHashMap<>();
  private final Map<String, Short> ids = new HashMap<>();

  public static PosEnumerator forLanguage(Language language) {
    return byLanguage.computeIfAbsent(language, __ -> new PosEnumerator());
  }

  public synchronized short[] enumerate(List<String> posTags) {
    short[] result = new short[posTags.size()];
    for (int i = 0; i < result.length; i++) {
      // A tag seen for the first time gets the current map size, so "NN", "VB", "NN" map to 0, 1,
      // 0 on a fresh enumerator.
      result[i] = ids.computeIfAbsent(posTags.get(i), __ -> (short) ids.size());
    }
    return result;
  }
}
