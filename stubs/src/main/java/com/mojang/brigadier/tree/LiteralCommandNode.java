// Working replacement for brigadier (not served here): only the members this mod calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
        super(command, requirement, redirect);
        this.literal = literal;
    }

    public String getName() {
        return literal;
    }

    public String getUsageText() {
        return literal;
    }

    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        // Unlike Brigadier, this does not require a space or the line end after the literal.
        if (!reader.getRemaining().startsWith(literal)) throw reader.error("Expected '" + literal + "'");
        reader.setCursor(reader.getCursor() + literal.length());
    }
}
