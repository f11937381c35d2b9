// Stand-in for the game's chat text type (the game cannot be had): built from a literal string.
package game;

public interface Text {
    static Text literal(String text) {
        return new LiteralText(text);
    }
}
