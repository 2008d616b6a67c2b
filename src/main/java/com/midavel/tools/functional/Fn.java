/*
 * Small callback interfaces, plus forEach, which calls a procedure on each item in iteration
 * order.
 */
package com.midavel.tools.functional;

public class Fn {

    public interface VoidProcedure {
        void call();
    }

    public interface Procedure<T> {
        void call(T value);
    }

    public static <T> void forEach(Iterable<T> items, Procedure<T> procedure) {
        for (T item : items) {
            procedure.call(item);
        }
    }
}
