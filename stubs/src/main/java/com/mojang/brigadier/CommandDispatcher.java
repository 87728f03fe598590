// Stand-in for Brigadier: CommandDispatcher — holds the command tree, parses words and runs commands.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // Returns the root's child under that name, whereas Brigadier returns the node it has just
        // built.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.standinError() != null) throw parse.standinError();
        Command<S> command = parse.standinNode().getCommand();
        if (command == null || parse.standinNode() == root) {
            throw new CommandSyntaxException("Unknown or incomplete command", parse.standinInput(),
                    parse.standinInput().length());
        }
        return command.run(new CommandContext<>(parse.standinSource(), parse.standinArguments()));
    }

    /** Words are separated by single spaces; a literal that matches wins over arguments, like Brigadier. */
    public ParseResults<S> parse(String input, S source) {
        return parseFrom(input, words(input), 0, root, new LinkedHashMap<>(), source);
    }

    private ParseResults<S> parseFrom(String input, List<int[]> words, int index, CommandNode<S> node,
            Map<String, Object> args, S source) {
        if (index == words.size()) return new ParseResults<>(input, source, node, args, index, null);
        int start = words.get(index)[0];
        // Each argument sees exactly one space-free word; Brigadier lets an argument type read on
        // through the text as far as it needs, so quoted, greedy or multi-word arguments cannot
        // parse here.
        String word = input.substring(start, words.get(index)[1]);
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal && literal.getLiteral().equals(word) && child.canUse(source)) {
                return parseFrom(input, words, index + 1, child, args, source);
            }
        }
        ParseResults<S> best = null;
        CommandSyntaxException firstError = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode<S, ?> argument) || !child.canUse(source)) continue;
            try {
                Map<String, Object> next = new LinkedHashMap<>(args);
                next.put(argument.getName(), argument.getType().standinParse(word));
                ParseResults<S> result = parseFrom(input, words, index + 1, child, next, source);
                if (result.standinError() == null) return result;
                if (best == null || result.standinConsumed() > best.standinConsumed()) best = result;
            } catch (CommandSyntaxException e) {
                if (firstError == null) firstError = new CommandSyntaxException(e.standinRawMessage(), input, start);
            }
        }
        if (best != null) return best;
        if (firstError == null) {
            firstError = new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command",
                    input, start);
        }
        return new ParseResults<>(input, source, node, args, index, firstError);
    }

    /** [start, end) of each space-separated word; a trailing space gives a last, empty word. */
    private static List<int[]> words(String input) {
        List<int[]> words = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= input.length(); i++) {
            if (i == input.length() || input.charAt(i) == ' ') {
                words.add(new int[] {start, i});
                start = i + 1;
            }
        }
        return words;
    }
}
