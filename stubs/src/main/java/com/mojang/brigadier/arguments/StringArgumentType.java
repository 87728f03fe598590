// Stand-in for Brigadier: StringArgumentType — here the single-word form (letters, digits, _ - . +).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {}

    /**
     * Only the single-word form exists here; Brigadier also offers string() and greedyString().
     */
    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String standinParse(String token) throws CommandSyntaxException {
        if (!token.matches("[0-9A-Za-z_\\-.+]*")) {
            throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
        }
        return token;
    }
}
