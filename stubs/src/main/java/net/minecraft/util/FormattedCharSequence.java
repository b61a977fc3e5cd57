// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.util;

/** One laid-out line of text; here it is its plain text (what Font.split produces). */
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    String plainText();
}
