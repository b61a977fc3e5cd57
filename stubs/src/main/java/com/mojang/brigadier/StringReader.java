// Working replacement for brigadier (not served here): only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A cursor over the typed line; argument types read their value from it. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    /** An error pointing at the cursor. */
    public CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, string, cursor);
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    /** A string in double or single quotes; a backslash escapes the quote or itself. */
    public String readQuotedString() throws CommandSyntaxException {
        // At the end of the line this throws, unlike Brigadier's readQuotedString, which returns
        // an empty string there.
        if (!canRead() || peek() != '"' && peek() != '\'') throw error("Expected quote to start a string");
        char quote = string.charAt(cursor++);
        StringBuilder result = new StringBuilder();
        while (canRead()) {
            char c = string.charAt(cursor++);
            if (c == '\\') {
                if (!canRead() || peek() != quote && peek() != '\\') throw error("Invalid escape sequence in quoted string");
                result.append(string.charAt(cursor++));
            } else if (c == quote) {
                return result.toString();
            } else {
                result.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    public String readString() throws CommandSyntaxException {
        return canRead() && (peek() == '"' || peek() == '\'') ? readQuotedString() : readUnquotedString();
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '-')) skip();
        String number = string.substring(start, cursor);
        if (number.isEmpty()) throw error("Expected integer");
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException malformed) {
            cursor = start;
            throw error("Invalid integer '" + number + "'");
        }
    }
}
