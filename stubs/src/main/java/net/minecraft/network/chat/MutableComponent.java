// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /**
     * Every format is stored as the colour, so the last one wins; Minecraft sets bold, italic and
     * the other non-colour formats as separate style flags.
     */
    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) style = style.withColor(format);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (key == null) {
            out.append(text);
        } else {
            // The key is shown with its arguments in parentheses; Minecraft substitutes the
            // arguments into the translated text instead.
            out.append(key);
            if (args.length > 0) {
                out.append('(');
                for (int i = 0; i < args.length; i++) {
                    if (i > 0) out.append(", ");
                    out.append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
                }
                out.append(')');
            }
        }
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args.clone());
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public String toString() {
        return getString();
    }
}
