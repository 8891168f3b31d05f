package io.realm;

import java.util.ArrayList;

/**
 * Stand-in for Realm's RealmList: the list that the models hold, a plain ArrayList here.
 */
public class RealmList<E> extends ArrayList<E> {
}
