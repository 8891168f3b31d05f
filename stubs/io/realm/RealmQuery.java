/*
 * Each condition adds a predicate on a field that is read by reflection, and buscar keeps the
 * stored objects that pass all of them.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Stand-in for Realm's RealmQuery: filters the stored objects of one class by the values of their
 * own fields, found by name.
 */
public class RealmQuery<E> {
    final Realm realm;
    private final Class<E> classe;
    private final List<Predicate<Object>> filtros = new ArrayList<>();
    private String ordem;

    RealmQuery(Realm realm, Class<E> classe) {
        this.realm = realm;
        this.classe = classe;
    }

    public RealmQuery<E> equalTo(String campo, Integer valor) {
        return comparar(campo, v -> v == valor.longValue());
    }

    public RealmQuery<E> equalTo(String campo, Long valor) {
        return comparar(campo, v -> v == valor);
    }

    public RealmQuery<E> greaterThan(String campo, int valor) {
        return comparar(campo, v -> v > valor);
    }

    public RealmQuery<E> between(String campo, long inicio, long fim) {
        return comparar(campo, v -> v >= inicio && v <= fim);
    }

    public RealmQuery<E> sort(String campo) {
        ordem = campo;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    /** The query runs at once; its listener is told on the main thread, as after a commit. */
    public RealmResults<E> findAllAsync() {
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> lista = buscar();
        return lista.isEmpty() ? null : lista.get(0);
    }

    List<E> buscar() {
        List<E> lista = new ArrayList<>();
        for (Object o : Realm.objetos(classe)) {
            if (filtros.stream().allMatch(f -> f.test(o))) {
                lista.add(classe.cast(o));
            }
        }
        if (ordem != null) {
            // Sorts ascending by a numeric field only; a String field fails the Number cast in
            // valor, though Realm sorts String fields too.
            lista.sort(Comparator.comparingLong(o -> valor(o, ordem)));
        }
        return lista;
    }

    private RealmQuery<E> comparar(String campo, java.util.function.LongPredicate teste) {
        filtros.add(o -> teste.test(valor(o, campo)));
        return this;
    }

    private static long valor(Object o, String campo) {
        try {
            Field f = o.getClass().getDeclaredField(campo);
            f.setAccessible(true);
            return ((Number) f.get(o)).longValue();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Campo inexistente: " + campo, e);
        }
    }
}
