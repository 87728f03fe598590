// Stand-in for Brigadier: Suggestions — the completions for one position, sorted, without duplicates.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class Suggestions {
    private final List<Suggestion> list;

    /**
     * Drops repeated texts and sorts them ignoring case, which Brigadier's constructor does not
     * do.
     */
    public Suggestions(Collection<Suggestion> suggestions) {
        List<Suggestion> sorted = new ArrayList<>();
        for (Suggestion s : suggestions) {
            if (sorted.stream().noneMatch(o -> o.getText().equals(s.getText()))) sorted.add(s);
        }
        sorted.sort(Comparator.comparing(s -> s.getText().toLowerCase(java.util.Locale.ROOT)));
        this.list = List.copyOf(sorted);
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
