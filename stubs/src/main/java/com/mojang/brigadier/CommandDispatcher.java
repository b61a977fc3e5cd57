// Working replacement for brigadier (not served here): only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

/** Holds the registered command trees and runs typed lines (without the leading slash) through them. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new LiteralCommandNode<>("", null, source -> true, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the line and runs the command it reaches; returns that command's result count. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = parseNodes(root, reader, source, arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    /**
     * Tries the children of node that fit the next word, each from the same cursor; the first that
     * reaches the end of the line at a node with a command wins. Otherwise the error that got
     * furthest along the line is thrown.
     */
    private Command<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException failure = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) continue;
            Map<String, Object> parsed = new LinkedHashMap<>(arguments);
            try {
                reader.setCursor(start);
                child.parse(reader, parsed);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
                CommandNode<S> next = child.getRedirect() != null ? child.getRedirect() : child;
                Command<S> command;
                if (reader.canRead()) {
                    reader.skip();
                    command = parseNodes(next, reader, source, parsed);
                } else if (child.getCommand() != null) {
                    command = child.getCommand();
                } else {
                    throw reader.error("Incomplete command, expected " + expected(next, source));
                }
                arguments.putAll(parsed);
                return command;
            } catch (CommandSyntaxException error) {
                if (failure == null || error.getCursor() > failure.getCursor()) failure = error;
            }
        }
        reader.setCursor(start);
        if (failure != null) throw failure;
        String word = reader.getRemaining().split(" ", 2)[0];
        if (word.isEmpty()) throw reader.error("Incomplete command, expected " + expected(node, source));
        throw reader.error(node == root ? "Unknown command '" + word + "'"
                : "Unknown or incorrect argument '" + word + "', expected " + expected(node, source));
    }

    private String expected(CommandNode<S> node, S source) {
        StringJoiner usable = new StringJoiner("|");
        for (CommandNode<S> child : node.getChildren()) {
            if (child.canUse(source)) usable.add(child.getUsageText());
        }
        return usable.length() == 0 ? "nothing more" : usable.toString();
    }
}
