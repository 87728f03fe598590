// Stand-in for Brigadier: ArgumentType — parses one space-free token of a command into a value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Parses the token; a failure message goes in the exception (the dispatcher adds the position). */
    T standinParse(String token) throws CommandSyntaxException;
}
