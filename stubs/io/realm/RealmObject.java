package io.realm;

/**
 * Stand-in for Realm's RealmObject (Realm's native core runs on Android devices only): the base
 * class of the stored models. It holds no state, so Gson reads and writes the models as plain
 * objects.
 */
public abstract class RealmObject {
}
