/*
 * Holds one possibly null value from the JSONUtilities readers. Nothing is checked when the value
 * is built, so a null only shows when get is called, while value and orNull hand it back as it is.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.util.NoSuchElementException;

/**
 * A value read from the page's arguments that may be absent. get throws NoSuchElementException
 * when it is absent; orNull gives null instead.
 */
public final class ResultValue<T> {
    public final T value;

    public ResultValue(final T value) {
        this.value = value;
    }

    public static <T> ResultValue<T> of(final T value) {
        return new ResultValue<>(value);
    }

    public T get() {
        if (this.value == null) {
            throw new NoSuchElementException("No value present");
        }
        return this.value;
    }

    public T orNull() {
        return this.value;
    }
}
