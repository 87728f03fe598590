// Stand-in for Brigadier: ParseResults — how far a command string got in the tree, and why it stopped.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Map;

public class ParseResults<S> {
    private final String input;
    private final S source;
    private final CommandNode<S> node;
    private final Map<String, Object> arguments;
    private final int consumed;
    private final CommandSyntaxException error;

    ParseResults(String input, S source, CommandNode<S> node, Map<String, Object> arguments, int consumed,
            CommandSyntaxException error) {
        this.input = input;
        this.source = source;
        this.node = node;
        this.arguments = arguments;
        this.consumed = consumed;
        this.error = error;
    }

    public String standinInput() { return input; }
    public S standinSource() { return source; }
    /** The last node reached. */
    public CommandNode<S> standinNode() { return node; }
    public Map<String, Object> standinArguments() { return arguments; }
    /** Words consumed. */
    public int standinConsumed() { return consumed; }
    /** Why parsing stopped before the end, or null when every word was read. */
    public CommandSyntaxException standinError() { return error; }
}
