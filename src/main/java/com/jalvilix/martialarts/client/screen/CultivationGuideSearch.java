/*
 * Ranks guide documents against a free-text query. search runs the query and each document's
 * title, summary and keywords through the same normalize step. It splits the query into unique
 * words and drops documents missing any of them. It scores the rest with weighted whole-phrase and
 * per-word matches, then sorts with MATCH_ORDER. Title hits weigh far more than keyword hits, and
 * keyword hits weigh more than summary hits. A blank query keeps every non-null document at score
 * zero, so the order then comes only from category, entry, title and id.
 */
package com.jalvilix.martialarts.client.screen;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class CultivationGuideSearch {
    /**
     * Highest score comes first. Ties fall back to category order, then entry order, then
     * normalized title, then id, so equal scores still give a repeatable order.
     */
    private static final Comparator<Match> MATCH_ORDER = Comparator
            .comparingLong(Match::score)
            .reversed()
            .thenComparingInt(match -> match.document().categoryOrder())
            .thenComparingInt(match -> match.document().entryOrder())
            .thenComparing(match -> normalize(match.document().title()))
            .thenComparing(match -> match.document().id());

    private CultivationGuideSearch() {
    }

    public record Document(String id,
                                           int categoryOrder,
                                           int entryOrder,
                                           String title,
                                           String summary,
                                           List<String> keywords) {
        /**
         * The id is stripped and must not be blank. Null title, summary or keyword list become
         * empty values, so normalize and prepare never see a null field. List.copyOf makes the
         * keywords immutable and throws if any element is null.
         */
        public Document {
            id = Objects.requireNonNull(id, "id").strip();
            if (id.isEmpty()) {
                throw new IllegalArgumentException("Guide document id is blank");
            }
            title = title == null ? "" : title;
            summary = summary == null ? "" : summary;
            keywords = keywords == null ? List.of() : List.copyOf(keywords);
        }

        public Document(String id,
                                           int categoryOrder,
                                           int entryOrder,
                                           String title,
                                           String summary) {
            this(id, categoryOrder, entryOrder, title, summary, List.of());
        }
    }

    public record Match(Document document, long score) {
        public Match {
            document = Objects.requireNonNull(document, "document");
        }
    }

    /**
     * Returns an immutable list. A null or empty input gives an empty result, and null entries are
     * skipped.
     */
    public static List<Match> search(List<Document> documents, String rawQuery) {
        if (documents == null || documents.isEmpty()) {
            return List.of();
        }
        String query = normalize(rawQuery);
        List<String> tokens = tokens(query);

        List<Match> matches = new ArrayList<>(documents.size());
        for (Document document : documents) {
            if (document == null) {
                continue;
            }
            Prepared prepared = prepare(document);
            // Every query word must appear as a substring of some field. For the query "iron
            // body", a document needs both "iron" and "body" somewhere in its title, summary or
            // keywords.
            if (!tokens.isEmpty() && !containsEveryToken(prepared, tokens)) {
                continue;
            }
            matches.add(new Match(document, tokens.isEmpty() ? 0L : score(prepared, query, tokens)));
        }
        matches.sort(MATCH_ORDER);
        return List.copyOf(matches);
    }

    /**
     * NFKD splits accented letters into a base letter plus marks, and the marks are dropped. The
     * text is then lowercased with the root locale. Each run of characters that are not letters or
     * digits becomes one space, and leading and trailing runs vanish. For example, "
     * Qi-Gathering, Café! " becomes "qi gathering cafe".
     */
    public static String normalize(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String decomposed = Normalizer.normalize(raw, Normalizer.Form.NFKD);
        StringBuilder unmarked = new StringBuilder(decomposed.length());
        decomposed.codePoints().forEach(codePoint -> {
            int type = Character.getType(codePoint);
            if (type != Character.NON_SPACING_MARK
                    && type != Character.COMBINING_SPACING_MARK
                    && type != Character.ENCLOSING_MARK) {
                unmarked.appendCodePoint(codePoint);
            }
        });
        String lowered = unmarked.toString().toLowerCase(Locale.ROOT);
        StringBuilder normalized = new StringBuilder(lowered.length());
        boolean pendingGap = false;
        for (int offset = 0; offset < lowered.length();) {
            int codePoint = lowered.codePointAt(offset);
            offset += Character.charCount(codePoint);
            if (Character.isLetterOrDigit(codePoint)) {
                if (pendingGap && !normalized.isEmpty()) {
                    normalized.append(' ');
                }
                normalized.appendCodePoint(codePoint);
                pendingGap = false;
            } else if (!normalized.isEmpty()) {
                pendingGap = true;
            }
        }
        return normalized.toString();
    }

    private static Prepared prepare(Document document) {
        List<String> keywords = document.keywords().stream()
                .filter(Objects::nonNull)
                .map(CultivationGuideSearch::normalize)
                .filter(value -> !value.isEmpty())
                .toList();
        return new Prepared(normalize(document.title()), normalize(document.summary()), keywords);
    }

    /**
     * Splitting on a single space is enough because normalize leaves exactly one space between
     * words. LinkedHashSet drops repeats but keeps query order, so "qi qi" counts "qi" only once.
     */
    private static List<String> tokens(String normalizedQuery) {
        if (normalizedQuery.isEmpty()) {
            return List.of();
        }
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (String token : normalizedQuery.split(" ")) {
            if (!token.isEmpty()) {
                unique.add(token);
            }
        }
        return List.copyOf(unique);
    }

    private static boolean containsEveryToken(Prepared document, List<String> tokens) {
        for (String token : tokens) {
            if (!document.title().contains(token)
                    && !document.summary().contains(token)
                    && document.keywords().stream().noneMatch(keyword -> keyword.contains(token))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the whole-phrase scores for title, summary and the best keyword to the per-word scores.
     * For keywords only the best match counts, so several matching keywords do not add up. For the
     * query "qi" against the title "qi gathering", the phrase prefix gives 90000 and the exact
     * word gives 14000, for 104000 before summary and keywords.
     */
    private static long score(Prepared document, String phrase, List<String> tokens) {
        long score = phraseScore(document.title(), phrase, 120_000L, 90_000L, 70_000L);
        score += phraseScore(document.summary(), phrase, 2_400L, 1_800L, 1_200L);
        long keywordPhrase = 0L;
        for (String keyword : document.keywords()) {
            keywordPhrase = Math.max(keywordPhrase, phraseScore(keyword, phrase, 5_000L, 4_000L, 3_000L));
        }
        score += keywordPhrase;

        for (String token : tokens) {
            score += tokenScore(document.title(), token, 14_000L, 10_000L, 6_500L);
            score += tokenScore(document.summary(), token, 260L, 180L, 100L);
            long keywordToken = 0L;
            for (String keyword : document.keywords()) {
                keywordToken = Math.max(keywordToken, tokenScore(keyword, token, 800L, 560L, 340L));
            }
            score += keywordToken;
        }
        return score;
    }

    /**
     * The checks run from exact to prefix to contains, and the first one that holds decides the
     * value.
     */
    private static long phraseScore(String field, String phrase, long exact, long prefix, long contains) {
        if (field.isEmpty() || phrase.isEmpty()) {
            return 0L;
        }
        if (field.equals(phrase)) {
            return exact;
        }
        if (field.startsWith(phrase)) {
            return prefix;
        }
        return field.contains(phrase) ? contains : 0L;
    }

    /**
     * The loop returns at the first word that equals or starts with the token. With the field "qi
     * gathering", the token "gather" gives wordPrefix and "ather" falls through to contains.
     */
    private static long tokenScore(String field, String token, long exact, long wordPrefix, long contains) {
        if (field.isEmpty() || token.isEmpty()) {
            return 0L;
        }
        if (field.equals(token)) {
            return exact;
        }
        for (String word : field.split(" ")) {
            if (word.equals(token)) {
                return exact;
            }
            if (word.startsWith(token)) {
                return wordPrefix;
            }
        }
        return field.contains(token) ? contains : 0L;
    }

    /**
     * Holds the normalized fields, built once per document in each search call.
     */
    private record Prepared(String title, String summary, List<String> keywords) {
    }
}
