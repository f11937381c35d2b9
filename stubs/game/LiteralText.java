// Stand-in for the game's literal text (the game cannot be had): a string with appended texts.
package game;

import java.util.ArrayList;
import java.util.List;

public class LiteralText implements Text {
    private final String text;
    private final List<Text> siblings = new ArrayList<>();

    LiteralText(String text) {
        this.text = text;
    }

    public LiteralText append(Text sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("literal{" + text + "}");
        siblings.forEach(out::append);
        return out.toString();
    }
}
