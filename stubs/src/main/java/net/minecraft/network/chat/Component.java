// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.network.chat;

/** Chat text: plain text or a translation key with arguments, with styled siblings appended. */
public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** The fallback text is for clients without the key; here the key is shown, as for any translatable. */
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** Plain text: a literal's text, a translatable's key with its arguments, then the siblings. */
    String getString();

    MutableComponent copy();
}
