// Replacement of outside code: only the members that this project calls.
package ai.grazie.nlp.tokenizer;

/** A tokenizer whose tokens cover the whole text, spaces included. */
public interface NonDestructiveTokenizer extends Tokenizer {
}
