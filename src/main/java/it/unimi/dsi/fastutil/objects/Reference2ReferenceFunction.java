package it.unimi.dsi.fastutil.objects;

import it.unimi.dsi.fastutil.Function;
import it.unimi.dsi.fastutil.bytes.Byte2ReferenceFunction;
import it.unimi.dsi.fastutil.chars.Char2ReferenceFunction;
import it.unimi.dsi.fastutil.doubles.Double2ReferenceFunction;
import it.unimi.dsi.fastutil.floats.Float2ReferenceFunction;
import it.unimi.dsi.fastutil.ints.Int2ReferenceFunction;
import it.unimi.dsi.fastutil.longs.Long2ReferenceFunction;
import it.unimi.dsi.fastutil.shorts.Short2ReferenceFunction;

/** A type-specific {@link Function}; provides some additional methods that use polymorphism to avoid (un)boxing, and handling of a default return value.
 *
 * @see Function
 */
@FunctionalInterface
public interface Reference2ReferenceFunction<K, V> extends Function<K, V> {

	/**
	 * Read-only by default: implementations must override this to support insertion.
	 */
	@Override
	default V put(final K key, final V value) {
		throw new UnsupportedOperationException();
	}

	@Override
	default V getOrDefault(final Object key, final V defaultValue) {
		// The check uses reference identity (!=), so a value that is only equals() to the default
		// return value counts as a real mapping and is returned without consulting containsKey.
		final V v = get(key);
		// A value equal to the default return value only counts if the key is actually present.
		return ((v != defaultReturnValue() || containsKey(key))) ? v : defaultValue;
	}

	/**
	 * Removal is unsupported unless overridden, matching put.
	 */
	@Override
	default V remove(final Object key) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Implementations that store a default return value must override both this and the getter.
	 */
	default void defaultReturnValue(final V rv) {
		throw new UnsupportedOperationException();
	}

	/** Composes this function with a specified function.
	 *
	 * @param f a function.
	 * @return the function composition.
	 */
	default Reference2ByteFunction<K> andThenByte(final Reference2ByteFunction<V> f) {
		// Absent keys are not filtered: f receives the default return value of this function and
		// maps it like any other value.
		return (k) -> f.getByte(get(k));
	}

	/** Composes a specified function with this function.
	 *
	 * @param f a function.
	 * @return the function composition.
	 */
	default Byte2ReferenceFunction<V> composeByte(final Byte2ReferenceFunction<K> f) {
		// The key stays a primitive byte when passed to f, so no boxing happens on the way in.
		return (k) -> get(f.get(k));
	}

	/** Composes this function with a specified function.
	 *
	 * @param f a function.
	 * @return the function composition.
	 */
	default Reference2ShortFunction<K> andThenShort(final Reference2ShortFunction<V> f) {
		return (k) -> f.getShort(get(k));
	}

	/** Composes a specified function with this function.
	 *
	 * @param f a function.
	 * @return the function composition.
	 */
	default Short2ReferenceFunction<V> composeShort(final Short2ReferenceFunction<K> f) {
		return (k) -> get(f.get(k));
	}

	/** Composes this function with a specified function.
	 *
	 * @param f a function.
	 * @return the function composition.
	 */
	default Reference2IntFunction<K> andThenInt(final Reference2IntFunction<V> f) {
		return (k) -> f.getInt(get(k));
	}

	/** Composes a specified function with this function.
	 *
	 * @param f a function.
	 * @return the function composition.
	 */
	default Int2ReferenceFunction<V> composeInt(final Int2ReferenceFunction<K> f) {
		return (k) -> get(f.get(k));
	}

	/** Composes this function with a specified function.
	 *
	 * @param f a function.
	 * @return the function composition.
	 */
	default Reference2LongFunction<K> andThenLong(final Reference2LongFunction<V> f) {
		return (k) -> f.getLong(get(k));
	}

	/** Composes a specified function with this function.
	 *
	 * @param f a function.
	 * @return the function composition.
	 */
	default Long2ReferenceFunction<V> composeLong(final Long2ReferenceFunction<K> f) {
		return (k) -> get(f.get(k));
	}

	/** Composes this function with a specified function.
	 *
	 * @param f a function.
	 * @return the function composition.
	 */
	default Reference2CharFunction<K> andThenChar(final Reference2CharFunction<V> f) {
		return (k) -> f.getChar(get(k));
	}

	/** Composes a specified function with this function.
	 *
	 * @param f a function.
	 * @return the function composition.
	 */
	default Char2ReferenceFunction<V> composeChar(final Char2ReferenceFunction<K> f) {
		return (k) -> get(f.get(k));
	}

	/** Composes this function with a specified function.
	 *
	 * @param f a function.
	 * @return the function composition.
	 */
	default Reference2FloatFunction<K> andThenFloat(final Reference2FloatFunction<V> f) {
		return (k) -> f.getFloat(get(k));
	}

	/** Composes a specified function with this function.
	 *
	 * @param f a function.
	 * @return the function composition.
	 */
	default Float2ReferenceFunction<V> composeFloat(final Float2ReferenceFunction<K> f) {
		return (k) -> get(f.get(k));
	}

	/** Composes this function with a specified function.
	 *
	 * @param f a function.
	 * @return the function composition.
	 */
	default Reference2DoubleFunction<K> andThenDouble(final Reference2DoubleFunction<V> f) {
		return (k) -> f.getDouble(get(k));
	}

	/** Composes a specified function with this function.
	 *
	 * @param f a function.
	 * @return the function composition.
	 */
	default Double2ReferenceFunction<V> composeDouble(final Double2ReferenceFunction<K> f) {
		return (k) -> get(f.get(k));
	}

	/** Composes this function with a specified function.
	 *
	 * @param f a function.
	 * @return the function composition.
	 */
	default <T> Reference2ObjectFunction<K, T> andThenObject(final Reference2ObjectFunction<? super V, ? extends T> f) {
		return (k) -> f.get(get(k));
	}

	/** Composes a specified function with this function.
	 *
	 * @param f a function.
	 * @return the function composition.
	 */
	default <T> Object2ReferenceFunction<T, V> composeObject(final Object2ReferenceFunction<? super T, ? extends K> f) {
		// The lambda parameter is declared as Object because the get method it implements takes
		// Object, not T.
		return (Object k) -> get(f.get(k));
	}

	/** Composes this function with a specified function.
	 *
	 * @param f a function.
	 * @return the function composition.
	 */
	default <T> Reference2ReferenceFunction<K, T> andThenReference(final Reference2ReferenceFunction<? super V, ? extends T> f) {
		// Wildcards let f accept a supertype of V and return a subtype of T.
		return (k) -> f.get(get(k));
	}

	/** Composes a specified function with this function.
	 *
	 * @param f a function.
	 * @return the function composition.
	 */
	default <T> Reference2ReferenceFunction<T, V> composeReference(final Reference2ReferenceFunction<? super T, ? extends K> f) {
		return (k) -> get(f.get(k));
	}

	/**
	 * Absent keys map to null unless an implementation overrides this together with the setter,
	 * which throws by default.
	 */
	default V defaultReturnValue() {
		return null;
	}

	/**
	 * This is the single abstract method, so a lambda alone yields a read-only function; it
	 * accepts any Object, not just K.
	 */
	@Override
	V get(Object key);
}
