// Working replacement for brigadier (not served here): only the members this mod calls.
package com.mojang.brigadier.exceptions;

/** A command line that cannot run; the message says why and, when known, where. */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() {
        return cursor;
    }

    /** The reason, then the position and the last ten characters before it, e.g. "... at position 5: sect <--[HERE]". */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return super.getMessage();
        int start = Math.max(0, cursor - 10);
        return super.getMessage() + " at position " + cursor + ": " + (start > 0 ? "..." : "")
                + input.substring(start, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}
