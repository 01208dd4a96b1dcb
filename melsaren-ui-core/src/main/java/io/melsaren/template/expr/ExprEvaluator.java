package io.melsaren.template.expr;

import io.melsaren.template.Scope;
import io.melsaren.template.TemplateException;
import io.melsaren.template.TemplateFunction;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Evaluates an {@link Expr} AST against a {@link Scope} (reflection based). */
public final class ExprEvaluator {

	private ExprEvaluator() {
	}

	/**
	 * Children are evaluated left to right before their operation is applied. Ternary, && and ||
	 * evaluate only the branch they choose. For an object literal such as {a: 1, a: 2}, the map
	 * holds a=2.0, kept at a's first position, because re-putting a key into a LinkedHashMap does
	 * not move it.
	 */
	public static Object eval(final Expr expr, final Scope scope) {
		if (expr instanceof Expr.StringLit s) {
			return s.value();
		} else if (expr instanceof Expr.NumberLit n) {
			// Boxed as Double, so a literal 3 reaching an int parameter depends on coerce to
			// narrow it.
			return n.value();
		} else if (expr instanceof Expr.BoolLit b) {
			return b.value();
		} else if (expr instanceof Expr.NullLit) {
			return null;
		} else if (expr instanceof Expr.Identifier id) {
			return scope.resolve(id.name());
		} else if (expr instanceof Expr.Member m) {
			return member(eval(m.target(), scope), m.name());
		} else if (expr instanceof Expr.Index i) {
			return index(eval(i.target(), scope), eval(i.index(), scope));
		} else if (expr instanceof Expr.Call c) {
			return call(c, scope);
		} else if (expr instanceof Expr.Unary u) {
			return unary(u.op(), eval(u.arg(), scope));
		} else if (expr instanceof Expr.Binary b) {
			return binary(b, scope);
		} else if (expr instanceof Expr.Ternary t) {
			// Only the selected branch runs, so side effects such as an assignment in the other
			// branch never happen.
			return truthy(eval(t.cond(), scope)) ? eval(t.then(), scope) : eval(t.otherwise(), scope);
		} else if (expr instanceof Expr.Assign a) {
			return assign(a, scope);
		} else if (expr instanceof Expr.ObjectLit o) {
			final LinkedHashMap<String, Object> map = new LinkedHashMap<>();
			for (final Expr.ObjectLit.Entry e : o.entries()) {
				map.put(e.key(), eval(e.value(), scope));
			}
			return map;
		} else if (expr instanceof Expr.ArrayLit al) {
			final List<Object> list = new ArrayList<>(al.items().size());
			for (final Expr item : al.items()) {
				list.add(eval(item, scope));
			}
			return list;
		} else {
			// The sealed interface's records are all handled above, so only a null expr reaches
			// this branch.
			throw new TemplateException("Unknown expression: " + expr);
		}
	}

	/**
	 * Falsy values are null, false, numeric zero (including -0.0), and empty strings, collections,
	 * maps and arrays. Everything else is truthy. NaN is truthy because NaN != 0 holds. The string
	 * "0" is truthy because strings are tested only for emptiness.
	 */
	public static boolean truthy(final Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean b) {
			return b;
		}
		if (v instanceof Number n) {
			return n.doubleValue() != 0;
		}
		if (v instanceof String s) {
			return !s.isEmpty();
		}
		if (v instanceof Collection<?> c) {
			return !c.isEmpty();
		}
		if (v instanceof Map<?, ?> m) {
			return !m.isEmpty();
		}
		if (v.getClass().isArray()) {
			return Array.getLength(v) > 0;
		}
		return true;
	}

	// -------- helpers --------

	// short-circuit for && / ||
	private static Object binary(final Expr.Binary b, final Scope scope) {
		// short-circuit
		if (b.op().equals("&&")) {
			// Returns the left operand itself, not a boolean, when it is falsy: 0 && x yields 0.0
			// and never evaluates x.
			final Object l = eval(b.left(), scope);
			return truthy(l) ? eval(b.right(), scope) : l;
		}
		if (b.op().equals("||")) {
			final Object l = eval(b.left(), scope);
			// Yields the first truthy operand: name || 'guest' gives 'guest' when name is null or
			// empty.
			return truthy(l) ? l : eval(b.right(), scope);
		}
		// Every remaining operator evaluates both sides, left first.
		final Object l = eval(b.left(), scope);
		final Object r = eval(b.right(), scope);
		return switch (b.op()) {
		case "==" -> equalsLoose(l, r);
		case "!=" -> !equalsLoose(l, r);
		// Ordering goes through compare, which throws for a null or non-comparable operand instead
		// of answering false.
		case "<" -> compare(l, r) < 0;
		case "<=" -> compare(l, r) <= 0;
		case ">" -> compare(l, r) > 0;
		case ">=" -> compare(l, r) >= 0;
		case "+" -> plus(l, r);
		case "-" -> toDouble(l) - toDouble(r);
		case "*" -> toDouble(l) * toDouble(r);
		case "/" -> toDouble(l) / toDouble(r);
		case "%" -> toDouble(l) % toDouble(r);
		default -> throw new TemplateException("Unknown operator: " + b.op());
		};
	}

	private static Object unary(final String op, final Object v) {
		return switch (op) {
		case "!" -> !truthy(v);
		case "-" -> -toDouble(v);
		default -> throw new TemplateException("Unknown unary: " + op);
		};
	}

	private static Object plus(final Object l, final Object r) {
		// String conversion is used, so null prints as "null", and 'n=' + 1 gives "n=1.0" because
		// number literals are doubles.
		if (l instanceof String || r instanceof String) {
			return "" + l + r;
		}
		return toDouble(l) + toDouble(r);
	}

	private static boolean equalsLoose(final Object l, final Object r) {
		// Null equals only null.
		if (l == null || r == null) {
			return l == r;
		}
		// Numbers compare by double value, so an Integer 3 from .size equals the literal 3 (a
		// Double). Any other pair uses equals, so '3' == 3 is false.
		if (l instanceof Number && r instanceof Number) {
			return toDouble(l) == toDouble(r);
		}
		return l.equals(r);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(final Object l, final Object r) {
		// Mixed numeric types go through Double.compare, under which NaN sorts above every number
		// and -0.0 below 0.0.
		if (l instanceof Number && r instanceof Number) {
			return Double.compare(toDouble(l), toDouble(r));
		}
		// Delegates to the left side's compareTo through a raw cast. Unrelated types, such as a
		// String against a Double, end in ClassCastException. A null on either side reaches the
		// TemplateException below.
		if (l instanceof Comparable c && r != null) {
			return c.compareTo(r);
		}
		throw new TemplateException("Cannot compare " + l + " and " + r);
	}

	private static double toDouble(final Object v) {
		// Never throws: null, unparsable strings and unknown types all map to 0, and booleans map
		// to 1 or 0. Double.parseDouble trims surrounding whitespace and also accepts forms such
		// as "1e3".
		if (v == null) {
			return 0;
		}
		if (v instanceof Number n) {
			return n.doubleValue();
		}
		if (v instanceof String s) {
			try {
				return Double.parseDouble(s);
			} catch (final NumberFormatException e) {
				return 0;
			}
		}
		if (v instanceof Boolean b) {
			return b ? 1 : 0;
		}
		return 0;
	}

	private static Object member(final Object target, final String name) {
		// Null-safe navigation: a.b on null yields null instead of failing.
		if (target == null) {
			return null;
		}
		// Maps are checked before the pseudo-properties below, so map.size reads the key "size",
		// not the entry count.
		if (target instanceof Map<?, ?> m) {
			return m.get(name);
		}
		if (target instanceof String s) {
			return switch (name) {
			// These names win over reflection. Any other name on a string falls through to the
			// bean lookup.
			case "length", "size" -> s.length();
			case "empty" -> s.isEmpty();
			case "upper" -> s.toUpperCase();
			case "lower" -> s.toLowerCase();
			default -> bean(target, name);
			};
		}
		if (target instanceof Collection<?> c) {
			return switch (name) {
			case "length", "size" -> c.size();
			case "empty" -> c.isEmpty();
			default -> bean(target, name);
			};
		}
		if (target.getClass().isArray()) {
			return switch (name) {
			case "length", "size" -> Array.getLength(target);
			case "empty" -> Array.getLength(target) == 0;
			// Arrays get no bean fallback, so any other name yields null.
			default -> null;
			};
		}
		return bean(target, name);
	}

	/**
	 * Lookup order is a field of that name at any visibility that can be made accessible, then
	 * public getX(), then isX(), then a public no-arg method called name. The result is null if
	 * none exists.
	 */
	private static Object bean(final Object target, final String name) {
		final Class<?> cls = target.getClass();
		try {
			final Field f = findField(cls, name);
			// trySetAccessible returns false instead of throwing when module rules forbid access.
			// Such a field is skipped and the getter lookup runs instead.
			if (f != null && f.trySetAccessible()) {
				return f.get(target);
			}
		} catch (final IllegalAccessException e) {
			throw new TemplateException("Cannot access field " + name, e);
		}
		// For example, 'title' becomes 'Title', producing getTitle and isTitle. The empty-name
		// check keeps charAt(0) from throwing.
		final String cap = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (final String prefix : new String[] { "get", "is" }) {
			try {
				// getMethod with no parameter types finds only a public no-arg method, inherited
				// ones included.
				final Method m = cls.getMethod(prefix + cap);
				return m.invoke(target);
			} catch (final NoSuchMethodException e) {
				// try next
			} catch (final ReflectiveOperationException e) {
				throw new TemplateException("Error invoking " + prefix + cap, e);
			}
		}
		try {
			final Method m = cls.getMethod(name);
			return m.invoke(target);
		} catch (final NoSuchMethodException ignored) {
			return null;
		} catch (final ReflectiveOperationException e) {
			throw new TemplateException("Error invoking " + name, e);
		}
	}

	/**
	 * Walks the superclass chain so inherited private fields are found, taking the nearest
	 * declaration when a name repeats. Interfaces are not searched.
	 */
	private static Field findField(final Class<?> cls, final String name) {
		Class<?> c = cls;
		while (c != null) {
			try {
				return c.getDeclaredField(name);
			} catch (final NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
		return null;
	}

	private static Object index(final Object target, final Object idx) {
		if (target == null) {
			return null;
		}
		// The key is used exactly as evaluated, so m[1] looks up the Double 1.0, not the Integer
		// 1.
		if (target instanceof Map<?, ?> m) {
			return m.get(idx);
		}
		if (target instanceof List<?> l) {
			// Positions go through Number.intValue, so 1.9 truncates to 1. An out-of-range
			// position throws the platform's index exception.
			return l.get(((Number) idx).intValue());
		}
		if (target.getClass().isArray()) {
			return Array.get(target, ((Number) idx).intValue());
		}
		if (target instanceof String s) {
			return String.valueOf(s.charAt(((Number) idx).intValue()));
		}
		throw new TemplateException("Cannot index " + target);
	}

	private static Object call(final Expr.Call c, final Scope scope) {
		// Arguments are evaluated once, before the target is resolved.
		final Object[] args = c.args().stream().map(a -> eval(a, scope)).toArray();
		// bare identifier call: helper/method on the component
		if (c.target() instanceof Expr.Identifier id) {
			// A local shadows the component method only when it is a callable of fitting shape: a
			// TemplateFunction with any argument count, a Function with one, or a BiFunction with
			// two. In any other case the component method of that name is called instead.
			if (scope.hasLocal(id.name())) {
				final Object fn = scope.local(id.name());
				if (fn instanceof TemplateFunction tf) {
					return tf.apply(args);
				}
				if (fn instanceof Function<?, ?> f && args.length == 1) {
					@SuppressWarnings({ "unchecked", "rawtypes" })
					final Object r = ((Function) f).apply(args[0]);
					return r;
				}
				if (fn instanceof java.util.function.BiFunction<?, ?, ?> bf && args.length == 2) {
					@SuppressWarnings({ "unchecked", "rawtypes" })
					final Object r = ((java.util.function.BiFunction) bf).apply(args[0], args[1]);
					return r;
				}
			}
			return invokeOnComponent(scope.component(), id.name(), args);
		}
		if (c.target() instanceof Expr.Member m) {
			// For a.b(x), the receiver a is evaluated after the arguments, and b is found as a
			// public method, never as a field or map entry.
			final Object receiver = eval(m.target(), scope);
			return invokeOnComponent(receiver, m.name(), args);
		}
		throw new TemplateException("Unsupported call target");
	}

	/**
	 * The first public method with a matching name and arity is tried, in getMethods() order. A
	 * ReflectiveOperationException or an argument that does not fit moves on to the next
	 * candidate; an exception from the method body is rethrown as a TemplateException.
	 */
	private static Object invokeOnComponent(final Object receiver, final String name, final Object[] args) {
		if (receiver == null) {
			throw new TemplateException("Cannot call " + name + " on null");
		}
		final Class<?> cls = receiver.getClass();
		// The platform does not fix the order of getMethods(), and coerce converts to most
		// parameter types. So among overloads of equal arity, whichever is returned first usually
		// wins.
		for (final Method m : cls.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					return m.invoke(receiver, coerceArgs(m.getParameterTypes(), args));
				} catch (final InvocationTargetException e) {
					// The cause is unwrapped so that the template error carries the method's own
					// exception.
					throw new TemplateException("Error invoking " + name, e.getCause());
				} catch (final ReflectiveOperationException | IllegalArgumentException e) {
					// try next overload
				}
			}
		}
		throw new TemplateException("No matching method '" + name + "' on " + cls.getSimpleName());
	}

	/**
	 * Lengths match because invokeOnComponent only passes methods whose parameter count equals
	 * args.length.
	 */
	private static Object[] coerceArgs(final Class<?>[] paramTypes, final Object[] args) {
		final Object[] out = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			out[i] = coerce(paramTypes[i], args[i]);
		}
		return out;
	}

	private static Object coerce(final Class<?> type, final Object v) {
		// Null passes through unchanged. For a primitive parameter, Method.invoke then raises
		// IllegalArgumentException, which invokeOnComponent treats as a mismatch.
		if (v == null) {
			return null;
		}
		if (type.isInstance(v)) {
			return v;
		}
		if (type == int.class || type == Integer.class) {
			// Doubles narrow by truncation, so 2.9 for an int parameter becomes 2. A non-numeric
			// string raises NumberFormatException, which is an IllegalArgumentException.
			return ((Number) numeric(v)).intValue();
		}
		if (type == long.class || type == Long.class) {
			return ((Number) numeric(v)).longValue();
		}
		if (type == double.class || type == Double.class) {
			return ((Number) numeric(v)).doubleValue();
		}
		if (type == float.class || type == Float.class) {
			return ((Number) numeric(v)).floatValue();
		}
		if (type == boolean.class || type == Boolean.class) {
			// Uses truthiness, not parsing, so the string "false" becomes true.
			return truthy(v);
		}
		if (type == String.class) {
			return String.valueOf(v);
		}
		// Other types are passed on unconverted; Method.invoke or Field.set rejects any that do
		// not fit.
		return v;
	}

	private static Object numeric(final Object v) {
		if (v instanceof Number) {
			return v;
		}
		if (v instanceof String s) {
			return Double.parseDouble(s);
		}
		if (v instanceof Boolean b) {
			return b ? 1 : 0;
		}
		return 0;
	}

	private static Object assign(final Expr.Assign a, final Scope scope) {
		// The value is evaluated before the target's receiver, so in a.b = f() the call f runs
		// first. The assigned value is also the result of the expression.
		final Object value = eval(a.value(), scope);
		if (a.target() instanceof Expr.Identifier id) {
			scope.assign(id.name(), value);
			return value;
		}
		if (a.target() instanceof Expr.Member m) {
			final Object receiver = eval(m.target(), scope);
			setMember(receiver, m.name(), value);
			return value;
		}
		if (a.target() instanceof Expr.Index ix) {
			final Object receiver = eval(ix.target(), scope);
			final Object key = eval(ix.index(), scope);
			setIndex(receiver, key, value);
			return value;
		}
		throw new TemplateException("Invalid assignment target");
	}

	private static void setMember(final Object target, final String name, final Object value) {
		if (target instanceof Map<?, ?> m) {
			@SuppressWarnings("unchecked")
			final Map<Object, Object> raw = (Map<Object, Object>) m;
			// A map receives the member name as a plain key, creating the entry if absent.
			raw.put(name, value);
			return;
		}
		// A field anywhere in the class hierarchy takes priority over setters, and the value is
		// coerced to the field's type.
		final Field f = findField(target.getClass(), name);
		if (f != null) {
			try {
				f.setAccessible(true);
				f.set(target, coerce(f.getType(), value));
				return;
			} catch (final IllegalAccessException e) {
				throw new TemplateException("Cannot set " + name, e);
			}
		}
		final String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		// The first public one-argument setX returned by getMethods is used; overloads are not
		// compared.
		for (final Method setter : target.getClass().getMethods()) {
			if (setter.getName().equals("set" + cap) && setter.getParameterCount() == 1) {
				try {
					setter.invoke(target, coerce(setter.getParameterTypes()[0], value));
					return;
				} catch (final ReflectiveOperationException e) {
					throw new TemplateException("Cannot invoke setter", e);
				}
			}
		}
		throw new TemplateException("No writable member '" + name + "' on " + target.getClass().getSimpleName());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void setIndex(final Object target, final Object key, final Object value) {
		if (target instanceof Map<?, ?> m) {
			((Map) m).put(key, value);
			return;
		}
		if (target instanceof List<?> l) {
			((List) l).set(((Number) key).intValue(), value);
			return;
		}
		if (target != null && target.getClass().isArray()) {
			Array.set(target, ((Number) key).intValue(), value);
			return;
		}
		throw new TemplateException("Cannot assign into " + target);
	}
}
