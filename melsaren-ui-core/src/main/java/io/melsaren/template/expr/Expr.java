/*
 * Immutable syntax-tree nodes that ExprParser builds and ExprEvaluator walks recursively. Because
 * the interface is sealed and declares no permits clause, the node kinds are exactly the records
 * declared here. Operators are held as plain strings.
 */
package io.melsaren.template.expr;

import java.util.List;

public sealed interface Expr {

	record StringLit(String value) implements Expr {
	}

	record NumberLit(double value) implements Expr {
	}

	record BoolLit(boolean value) implements Expr {
	}

	record NullLit() implements Expr {
	}

	record Identifier(String name) implements Expr {
	}

	record Member(Expr target, String name) implements Expr {
	}

	record Index(Expr target, Expr index) implements Expr {
	}

	record Call(Expr target, List<Expr> args) implements Expr {
	}

	record Unary(String op, Expr arg) implements Expr {
	}

	record Binary(String op, Expr left, Expr right) implements Expr {
	}

	record Ternary(Expr cond, Expr then, Expr otherwise) implements Expr {
	}

	record Assign(Expr target, Expr value) implements Expr {
	}

	/**
	 * Entries stay in a list, so source order and duplicate keys both reach the evaluator.
	 */
	record ObjectLit(List<Entry> entries) implements Expr {
		public record Entry(String key, Expr value) {
		}
	}

	record ArrayLit(List<Expr> items) implements Expr {
	}
}
