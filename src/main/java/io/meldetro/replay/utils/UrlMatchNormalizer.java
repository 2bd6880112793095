/*
 * Reduces a URL to a canonical fingerprint string, so that requests differing only in scheme or
 * host case, fragment, doubled or trailing slashes, query order, encoding depth or lookalike
 * letters compare equal. canonicalizeForMatch strips the fragment and splits off the query at the
 * first '?'. It parses the rest with URI for scheme, host, port and path, then decodes,
 * text-normalizes and sorts the query pairs. All methods are static and keep no state.
 */
package io.meldetro.replay.utils;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Нормализует URL для отпечаточного сравнения входящих запросов.
 *
 * Поддерживает:
 * - scheme/host/port/path/query нормализацию
 * - повторное URL-decoding для двойного encoding (%25XX -> %XX)
 * - нормализацию RU-текста в query (NFKC + trim + collapse spaces + latin/cyrillic lookalike fix)
 */
public final class UrlMatchNormalizer {
    /**
     * Matches a percent sign followed by exactly two hex digits; used only to decide whether
     * another decoding pass is needed.
     */
    private static final Pattern ENCODED_OCTET = Pattern.compile("%[0-9a-fA-F]{2}");

    private UrlMatchNormalizer() {
    }

    public static String canonicalizeForMatch(String url) {
        if (url == null || url.isBlank()) {
            return url;
        }

        String withoutFragment = stripFragment(url);
        int qIdx = withoutFragment.indexOf('?');
        String base = qIdx >= 0 ? withoutFragment.substring(0, qIdx) : withoutFragment;
        String query = qIdx >= 0 ? withoutFragment.substring(qIdx + 1) : "";

        // The query is cut off before parsing, so only the base must be a valid URI; an invalid
        // base makes URI.create throw IllegalArgumentException, which is not caught here.
        URI uri = URI.create(base);
        String scheme = lower(uri.getScheme());
        String host = lower(uri.getHost());
        int port = uri.getPort();
        String path = normalizePath(uri.getPath());

        List<String> queryPairs = normalizeQueryPairs(query);
        // Sorting whole "key=value" strings makes parameter order irrelevant, but duplicates are
        // kept, so "a=1&a=1" and "a=1" still differ.
        Collections.sort(queryPairs);

        StringBuilder sb = new StringBuilder();
        sb.append("scheme=").append(nullToEmpty(scheme));
        sb.append("|host=").append(nullToEmpty(host));
        sb.append("|port=").append(port);
        sb.append("|path=").append(nullToEmpty(path));
        for (String pair : queryPairs) {
            sb.append("|q=").append(pair);
        }
        return sb.toString();
    }

    private static List<String> normalizeQueryPairs(String query) {
        if (query == null || query.isBlank()) {
            return Collections.emptyList();
        }

        // Trailing empty pieces are dropped by split, but an inner "&&" yields an empty pair that
        // becomes "="; a key without '=' becomes "key=".
        String[] pairs = query.split("&");
        List<String> normalized = new ArrayList<>(pairs.length);
        for (String pair : pairs) {
            int idx = pair.indexOf('=');
            String rawKey = idx >= 0 ? pair.substring(0, idx) : pair;
            String rawValue = idx >= 0 ? pair.substring(idx + 1) : "";

            String key = normalizeText(decodeIfEncoded(rawKey));
            String value = normalizeText(decodeIfEncoded(rawValue));
            normalized.add(key + "=" + value);
        }
        return normalized;
    }

    /**
     * Декодирует строку, пока она содержит URL-encoded octets.
     * Это покрывает двойное и частичное encoding-потери (например, %25D0%25... -> %D0%...).
     */
    public static String decodeIfEncoded(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }

        // A "+" is a space, as URLDecoder reads it, also in a value without %XX octets.
        String current = value.replace("+", "%20");
        // Each pass peels one encoding layer, e.g. "%2541" becomes "%41" and then "A"; a malformed
        // escape makes URLDecoder throw, and the last successful result is returned.
        try {
            while (containsEncodedOctet(current)) {
                String decoded = URLDecoder.decode(current, StandardCharsets.UTF_8.name());
                // Stops when a pass changes nothing, so the loop cannot run forever.
                if (decoded.equals(current)) {
                    break;
                }
                current = decoded;
            }
        } catch (Exception ignore) {
            return current;
        }
        return current;
    }

    private static boolean containsEncodedOctet(String value) {
        return ENCODED_OCTET.matcher(value).find();
    }

    private static String normalizeText(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        // NFKC runs before the letter count, so full-width Latin letters are folded to ASCII and
        // counted as Latin.
        v = Normalizer.normalize(v, Normalizer.Form.NFKC);
        v = v.replaceAll("\\s+", " ");
        v = fixCommonLatinToCyrillicLookalikes(v);
        return v;
    }

    private static String fixCommonLatinToCyrillicLookalikes(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        int cyr = 0;
        int lat = 0;
        for (char ch : input.toCharArray()) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
            if (block == Character.UnicodeBlock.CYRILLIC) {
                cyr++;
            } else if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                lat++;
            }
        }
        // Replacement happens only if there is Cyrillic text and it is not outnumbered; "прoдукт"
        // with a Latin 'o' counts 6 to 1 and is fixed, while a tie such as "test тест" also
        // rewrites the Latin word's 'e'.
        if (cyr == 0 || cyr < lat) {
            return input;
        }

        StringBuilder sb = new StringBuilder(input.length());
        for (char ch : input.toCharArray()) {
            sb.append(mapLatinLookalikeToCyrillic(ch));
        }
        return sb.toString();
    }

    /**
     * Only the listed letters are mapped; lowercase b, h, k, m, t and y and every other char pass
     * through unchanged.
     */
    private static char mapLatinLookalikeToCyrillic(char ch) {
        switch (ch) {
            case 'A': return '\u0410';
            case 'a': return '\u0430';
            case 'B': return '\u0412';
            case 'C': return '\u0421';
            case 'c': return '\u0441';
            case 'E': return '\u0415';
            case 'e': return '\u0435';
            case 'H': return '\u041d';
            case 'K': return '\u041a';
            case 'M': return '\u041c';
            case 'O': return '\u041e';
            case 'o': return '\u043e';
            case 'P': return '\u0420';
            case 'p': return '\u0440';
            case 'T': return '\u0422';
            case 'X': return '\u0425';
            case 'x': return '\u0445';
            case 'Y': return '\u0423';
            default: return ch;
        }
    }

    private static String normalizePath(String path) {
        if (path == null || path.isBlank()) {
            return "/";
        }
        String normalized = path.replaceAll("/{2,}", "/");
        if (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    private static String stripFragment(String url) {
        // Cutting at '#' before the '?' search keeps a '?' inside the fragment from being read as
        // a query.
        int idx = url.indexOf('#');
        return idx >= 0 ? url.substring(0, idx) : url;
    }

    private static String lower(String value) {
        // Locale.ROOT avoids locale-specific case rules such as the Turkish dotless i.
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
