package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Stand-in for Realm's Ignore: marks a field that is not stored. The in-memory store keeps whole
 * objects, so it has no effect.
 */
@Target(ElementType.FIELD)
public @interface Ignore {
}
