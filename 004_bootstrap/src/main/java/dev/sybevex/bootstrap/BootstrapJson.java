/*
 * Parses JSON text in one pass with a single cursor, position, which every reader method leaves
 * just past what it consumed. value() dispatches on the first non-space character to readObject,
 * readArray, string, literal or number. The container readers call value() again with depth + 1,
 * so nesting is bounded. parse() builds a fresh reader per call, so the mutable cursor is never
 * shared, and object() narrows a parsed value to a map for callers.
 */
package dev.sybevex.bootstrap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Strict JSON reader for the bootstrap, which runs alone and carries no library. Objects become
 * Map, arrays List, strings String, booleans Boolean, numbers BigDecimal and null null. Anything
 * outside the JSON grammar, a repeated key or trailing content throws IllegalArgumentException.
 */
final class BootstrapJson {
	/**
	 * value() throws once depth exceeds 64, and the top value sits at depth 0, so at most 65
	 * containers can nest.
	 */
	private static final int MAXIMUM_DEPTH = 64;

	private final String text;
	private int position;

	private BootstrapJson(String text) {
		this.text = text;
	}

	static Object parse(String json) {
		if (json == null) throw invalid();
		BootstrapJson reader = new BootstrapJson(json);
		Object value = reader.value(0);
		reader.skipWhitespace();
		// Only whitespace may follow the value, so "{}x" or "1 2" stop short of the end and are
		// refused.
		if (reader.position != json.length()) throw invalid();
		return value;
	}

	/**
	 * The cast holds for maps built by readObject, whose keys are always String; key types of
	 * other maps are not checked.
	 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> object(Object value, String label) {
		if (!(value instanceof Map<?, ?> map)) {
			throw new IllegalArgumentException(label + " must be a JSON object");
		}
		return (Map<String, Object>) map;
	}

	private Object value(int depth) {
		if (depth > MAXIMUM_DEPTH) throw invalid();
		skipWhitespace();
		// Empty or all-whitespace input, and a missing value after ':' or ',', end here.
		if (position >= text.length()) throw invalid();
		char next = text.charAt(position);
		return switch (next) {
			case '{' -> readObject(depth);
			case '[' -> readArray(depth);
			case '"' -> string();
			case 't' -> literal("true", Boolean.TRUE);
			case 'f' -> literal("false", Boolean.FALSE);
			case 'n' -> literal("null", null);
			// Any other character, stray or not, falls to number(), which throws when no digit
			// follows.
			default -> number();
		};
	}

	private Map<String, Object> readObject(int depth) {
		position++;
		Map<String, Object> result = new LinkedHashMap<>();
		skipWhitespace();
		if (consume('}')) return result;
		do {
			skipWhitespace();
			// After a comma a key must follow, so a trailing comma such as {"a":1,} fails here.
			if (position >= text.length() || text.charAt(position) != '"') throw invalid();
			String key = string();
			skipWhitespace();
			if (!consume(':')) throw invalid();
			Object value = value(depth + 1);
			// A repeated key is refused only after its value is parsed, so a duplicate with a
			// malformed value fails on the value first.
			if (result.containsKey(key)) throw invalid();
			result.put(key, value);
			skipWhitespace();
		}
		while (consume(','));
		// Two members with no comma between them fail here.
		if (!consume('}')) throw invalid();
		return result;
	}

	private List<Object> readArray(int depth) {
		position++;
		List<Object> result = new ArrayList<>();
		skipWhitespace();
		// An empty array returns at once. A trailing comma fails inside value(), which finds ']'
		// and falls to number().
		if (consume(']')) return result;
		do {
			result.add(value(depth + 1));
			skipWhitespace();
		}
		while (consume(','));
		if (!consume(']')) throw invalid();
		return result;
	}

	private String string() {
		position++;
		StringBuilder result = new StringBuilder();
		while (position < text.length()) {
			char next = text.charAt(position++);
			if (next == '"') return result.toString();
			// Raw control characters below U+0020 must be escaped, so a literal newline inside a
			// string is refused.
			if (next < 0x20) throw invalid();
			if (next != '\\') {
				result.append(next);
				continue;
			}
			if (position >= text.length()) throw invalid();
			char escape = text.charAt(position++);
			switch (escape) {
				case '"', '\\', '/' -> result.append(escape);
				case 'b' -> result.append('\b');
				case 'f' -> result.append('\f');
				case 'n' -> result.append('\n');
				case 'r' -> result.append('\r');
				case 't' -> result.append('\t');
				case 'u' -> {
					// Exactly four hex digits are needed, and Character.digit with radix 16
					// accepts both letter cases.
					if (position + 4 > text.length()) throw invalid();
					int code = 0;
					for (int index = 0; index < 4; index++) {
						int digit = Character.digit(text.charAt(position++), 16);
						if (digit < 0) throw invalid();
						code = code * 16 + digit;
					}
					result.append((char) code);
				}
				default -> throw invalid();
			}
		}
		// The text ended before a closing quote.
		throw invalid();
	}

	private Object literal(String word, Object value) {
		// Only the prefix is checked, so "nullx" reads null here and the leftover x is refused by
		// the caller.
		if (!text.startsWith(word, position)) throw invalid();
		position += word.length();
		return value;
	}

	/**
	 * Grammar: -?(0|[1-9][0-9]*)(.[0-9]+)?([eE][+-]?[0-9]+)?, so "01", "1." and "+1" are refused.
	 */
	private BigDecimal number() {
		int start = position;
		// A leading '+' is not consumed, so "+1" fails on the missing digits.
		consume('-');
		// A leading zero stands alone: after it the digits loop is not entered.
		if (!consume('0') && digits() == 0) throw invalid();
		// A point must be followed by at least one digit, so "1." fails.
		if (consume('.') && digits() == 0) throw invalid();
		if (consume('e') || consume('E')) {
			if (!consume('+')) consume('-');
			if (digits() == 0) throw invalid();
		}
		try {
			// An exponent too large for BigDecimal raises NumberFormatException, which is mapped
			// to the same invalid error.
			return new BigDecimal(text.substring(start, position));
		}
		catch (NumberFormatException failure) {
			throw invalid();
		}
	}

	/**
	 * Returns how many ASCII digits were consumed, where zero means none were present.
	 */
	private int digits() {
		int start = position;
		while (position < text.length() && text.charAt(position) >= '0' && text.charAt(position) <= '9') {
			position++;
		}
		return position - start;
	}

	private boolean consume(char expected) {
		if (position < text.length() && text.charAt(position) == expected) {
			position++;
			return true;
		}
		return false;
	}

	private void skipWhitespace() {
		while (position < text.length()) {
			char next = text.charAt(position);
			if (next != ' ' && next != '\t' && next != '\n' && next != '\r') return;
			position++;
		}
	}

	private static IllegalArgumentException invalid() {
		return new IllegalArgumentException("JSON is invalid");
	}
}
