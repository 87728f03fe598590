// Stand-in for Brigadier: CommandSyntaxException — a command that can't be parsed or is unknown.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message alone, without the position. */
    public String standinRawMessage() {
        return message;
    }

    /** Same form as Brigadier's: "message at position N: ...text<--[HERE]". */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return message;
        int at = Math.min(cursor, input.length());
        String before = at > 10 ? "..." + input.substring(at - 10, at) : input.substring(0, at);
        return message + " at position " + cursor + ": " + before + "<--[HERE]";
    }
}
