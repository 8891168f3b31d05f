package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Realm's RealmResults: the objects that a query found, in the store's order or
 * sorted. With a change listener it is live: each commit runs the query again and tells the
 * listener on the main thread.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private List<E> objetos = new ArrayList<>();

    RealmResults(RealmQuery<E> query) {
        this.query = query;
        atualizar();
    }

    void atualizar() {
        objetos = query.buscar();
    }

    @Override
    public E get(int index) {
        return objetos.get(index);
    }

    @Override
    public int size() {
        return objetos.size();
    }

    public E last() {
        return objetos.get(objetos.size() - 1);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        query.realm.ouvir(this, listener);
    }
}
