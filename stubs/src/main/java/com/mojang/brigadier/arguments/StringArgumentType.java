// Working replacement for brigadier (not served here): only the members this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** word: one unquoted word; string: a word or a quoted string; greedyString: the rest of the line. */
public class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, QUOTABLE, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) {
        this.kind = kind;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(Kind.WORD);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(Kind.QUOTABLE);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(Kind.GREEDY);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    public String parse(StringReader reader) throws CommandSyntaxException {
        String result = switch (kind) {
            case WORD -> reader.readUnquotedString();
            case QUOTABLE -> reader.readString();
            case GREEDY -> {
                String rest = reader.getRemaining();
                reader.setCursor(reader.getString().length());
                yield rest;
            }
        };
        if (result.isEmpty() && kind != Kind.QUOTABLE) throw reader.error("Expected a word");
        return result;
    }
}
