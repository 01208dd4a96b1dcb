/*
 * Turns an expression string into an Expr tree in one left-to-right pass, moving a single cursor
 * that the lexing helpers advance. parse starts at the lowest precedence, assignment. Each level
 * then calls the next tighter one: ternary, ||, &&, equality, comparison, additive,
 * multiplicative, unary, postfix and primary. The binary levels loop, so operators of equal
 * precedence group left, while assignment and ternary recurse and group right. An instance is
 * created and used only inside parse.
 */
package io.melsaren.template.expr;

import io.melsaren.template.TemplateException;

import java.util.ArrayList;
import java.util.List;

/**
 * Recursive-descent parser producing an {@link Expr} AST from a source
 * string.
 */
public final class ExprParser {

	private final String src;
	/**
	 * Index of the next unread character. It may equal src.length() once input is used up.
	 */
	private int pos;

	private ExprParser(final String src) {
		this.src = src;
		this.pos = 0;
	}

	public static Expr parse(final String source) {
		final ExprParser p = new ExprParser(source);
		p.skipWs();
		final Expr e = p.parseAssign();
		p.skipWs();
		// Leftover text, as in "a b", is an error rather than ignored.
		if (p.pos != p.src.length()) {
			throw new TemplateException("Unexpected input at " + p.pos + ": " + p.src);
		}
		return e;
	}

	private Expr parseAssign() {
		Expr left = parseTernary();
		skipWs();
		// parseEq has already consumed "==", so a lone '=' here means assignment. The right side
		// recurses, making a = b = c group as a = (b = c).
		if (match("=") && !peek("=")) {
			final Expr right = parseAssign();
			if (left instanceof Expr.Identifier || left instanceof Expr.Member || left instanceof Expr.Index) {
				return new Expr.Assign(left, right);
			}
			throw new TemplateException("Invalid assignment target");
		}
		return left;
	}

	private Expr parseTernary() {
		final Expr cond = parseOr();
		skipWs();
		if (match("?")) {
			// Both branches parse at assignment level, so a ? b : c ? d : e groups as a ? b : (c ?
			// d : e).
			final Expr then = parseAssign();
			skipWs();
			expect(":");
			final Expr otherwise = parseAssign();
			return new Expr.Ternary(cond, then, otherwise);
		}
		return cond;
	}

	private Expr parseOr() {
		Expr left = parseAnd();
		while (true) {
			skipWs();
			if (match("||")) {
				left = new Expr.Binary("||", left, parseAnd());
			} else {
				return left;
			}
		}
	}

	private Expr parseAnd() {
		Expr left = parseEq();
		while (true) {
			skipWs();
			if (match("&&")) {
				left = new Expr.Binary("&&", left, parseEq());
			} else {
				return left;
			}
		}
	}

	private Expr parseEq() {
		Expr left = parseCmp();
		while (true) {
			skipWs();
			if (match("==")) {
				left = new Expr.Binary("==", left, parseCmp());
			} else if (match("!=")) {
				left = new Expr.Binary("!=", left, parseCmp());
			} else {
				return left;
			}
		}
	}

	private Expr parseCmp() {
		Expr left = parseAdd();
		while (true) {
			skipWs();
			// Two-character operators are tried first so that <= is not split into < and =.
			if (match("<=")) {
				left = new Expr.Binary("<=", left, parseAdd());
			} else if (match(">=")) {
				left = new Expr.Binary(">=", left, parseAdd());
			} else if (match("<")) {
				left = new Expr.Binary("<", left, parseAdd());
			} else if (match(">")) {
				left = new Expr.Binary(">", left, parseAdd());
			} else {
				return left;
			}
		}
	}

	private Expr parseAdd() {
		Expr left = parseMul();
		while (true) {
			skipWs();
			if (match("+")) {
				left = new Expr.Binary("+", left, parseMul());
			} else if (match("-")) {
				left = new Expr.Binary("-", left, parseMul());
			} else {
				return left;
			}
		}
	}

	private Expr parseMul() {
		Expr left = parseUnary();
		while (true) {
			skipWs();
			if (match("*")) {
				left = new Expr.Binary("*", left, parseUnary());
			} else if (match("/")) {
				left = new Expr.Binary("/", left, parseUnary());
			} else if (match("%")) {
				left = new Expr.Binary("%", left, parseUnary());
			} else {
				return left;
			}
		}
	}

	private Expr parseUnary() {
		skipWs();
		if (match("!")) {
			return new Expr.Unary("!", parseUnary());
		}
		// A '-' followed by '>' is left unconsumed, so "->" is never a negation. Unary binds
		// looser than postfix: -a.b is -(a.b).
		if (peek("-") && !peek("->")) {
			pos++;
			return new Expr.Unary("-", parseUnary());
		}
		return parsePostfix();
	}

	private Expr parsePostfix() {
		Expr e = parsePrimary();
		while (true) {
			skipWs();
			// Whitespace is allowed around the dot. readIdent accepts keywords and leading digits,
			// so a.null and a.0 name members.
			if (match(".")) {
				skipWs();
				final String name = readIdent();
				e = new Expr.Member(e, name);
			} else if (match("[")) {
				final Expr idx = parseAssign();
				skipWs();
				expect("]");
				e = new Expr.Index(e, idx);
			} else if (match("(")) {
				final List<Expr> args = new ArrayList<>();
				skipWs();
				if (!peek(")")) {
					args.add(parseAssign());
					skipWs();
					while (match(",")) {
						args.add(parseAssign());
						skipWs();
					}
				}
				expect(")");
				e = new Expr.Call(e, args);
			} else {
				return e;
			}
		}
	}

	private Expr parsePrimary() {
		skipWs();
		if (pos >= src.length()) {
			throw new TemplateException("Unexpected end of expression");
		}
		final char c = src.charAt(pos);
		if (c == '\'' || c == '"') {
			return new Expr.StringLit(readString(c));
		}
		// A number must start with a digit, so .5 is not accepted. A leading minus comes from
		// parseUnary.
		if (Character.isDigit(c)) {
			return new Expr.NumberLit(readNumber());
		}
		if (match("(")) {
			final Expr e = parseAssign();
			skipWs();
			expect(")");
			return e;
		}
		if (match("{")) {
			final List<Expr.ObjectLit.Entry> entries = new ArrayList<>();
			skipWs();
			// One trailing comma is allowed, as in {a: 1,} and [1, 2,]. A leading or doubled comma
			// reaches an error.
			if (!peek("}")) {
				entries.add(parseObjectEntry());
				skipWs();
				while (match(",")) {
					skipWs();
					if (peek("}")) {
						break;
					}
					entries.add(parseObjectEntry());
					skipWs();
				}
			}
			expect("}");
			return new Expr.ObjectLit(entries);
		}
		if (match("[")) {
			final List<Expr> items = new ArrayList<>();
			skipWs();
			if (!peek("]")) {
				items.add(parseAssign());
				skipWs();
				while (match(",")) {
					skipWs();
					if (peek("]")) {
						break;
					}
					items.add(parseAssign());
					skipWs();
				}
			}
			expect("]");
			return new Expr.ArrayLit(items);
		}
		// true, false and null become literals, so they can never name a variable.
		if (Character.isLetter(c) || c == '_' || c == '$') {
			final String id = readIdent();
			return switch (id) {
			case "true" -> new Expr.BoolLit(true);
			case "false" -> new Expr.BoolLit(false);
			case "null" -> new Expr.NullLit();
			default -> new Expr.Identifier(id);
			};
		}
		throw new TemplateException("Unexpected character '" + c + "' at " + pos);
	}

	private Expr.ObjectLit.Entry parseObjectEntry() {
		skipWs();
		String key;
		// At end of input the NUL fallback drops into the error branch.
		final char c = pos < src.length() ? src.charAt(pos) : '\0';
		// Keys are quoted strings or bare identifiers, never computed, so a bare true key is the
		// string "true".
		if (c == '\'' || c == '"') {
			key = readString(c);
		} else if (Character.isLetter(c) || c == '_' || c == '$') {
			key = readIdent();
		} else {
			throw new TemplateException("Expected object key at " + pos);
		}
		skipWs();
		expect(":");
		final Expr val = parseAssign();
		return new Expr.ObjectLit.Entry(key, val);
	}

	// -------- lexing --------

	private void skipWs() {
		while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
			pos++;
		}
	}

	private boolean peek(final String s) {
		// regionMatches returns false when s would run past the end, so no bounds check is needed.
		return src.regionMatches(pos, s, 0, s.length());
	}

	private boolean match(final String s) {
		if (peek(s)) {
			pos += s.length();
			return true;
		}
		return false;
	}

	private void expect(final String s) {
		if (!match(s)) {
			throw new TemplateException("Expected '" + s + "' at " + pos + " in: " + src);
		}
	}

	private String readIdent() {
		final int start = pos;
		while (pos < src.length()) {
			final char c = src.charAt(pos);
			if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
				pos++;
			} else {
				break;
			}
		}
		if (start == pos) {
			throw new TemplateException("Expected identifier at " + pos);
		}
		return src.substring(start, pos);
	}

	private double readNumber() {
		final int start = pos;
		while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
			pos++;
		}
		return Double.parseDouble(src.substring(start, pos));
	}

	private String readString(final char quote) {
		pos++; // opening quote
		final StringBuilder sb = new StringBuilder();
		// Recognised escapes are \n, \t, \r, quotes and backslash; any other escaped character
		// stands for itself, so \q gives q. A backslash as the last character is kept literally,
		// and the string is then unterminated.
		while (pos < src.length() && src.charAt(pos) != quote) {
			char c = src.charAt(pos++);
			if (c == '\\' && pos < src.length()) {
				final char n = src.charAt(pos++);
				sb.append(switch (n) {
				case 'n' -> '\n';
				case 't' -> '\t';
				case 'r' -> '\r';
				case '\'' -> '\'';
				case '"' -> '"';
				case '\\' -> '\\';
				default -> n;
				});
			} else {
				sb.append(c);
			}
		}
		// The loop also stops at end of input, so reaching the end here means no closing quote was
		// found.
		if (pos >= src.length()) {
			throw new TemplateException("Unterminated string literal");
		}
		pos++; // closing quote
		return sb.toString();
	}
}
