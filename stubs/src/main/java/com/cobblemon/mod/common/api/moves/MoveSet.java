// Stand-in for Cobblemon: the (up to four) moves a Pokémon has equipped.
package com.cobblemon.mod.common.api.moves;

import java.util.ArrayList;
import java.util.List;

public class MoveSet {
    private final List<Move> moves = new ArrayList<>();

    public List<Move> getMoves() {
        return List.copyOf(moves);
    }

    public void add(Move move) {
        if (moves.size() < 4) moves.add(move);
    }

    public void clear() {
        moves.clear();
    }
}
