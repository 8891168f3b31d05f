package io.realm;

/**
 * Stand-in for Realm's RealmChangeListener: told of the results once they are ready and again
 * after each commit.
 */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
