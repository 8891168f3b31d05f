/*
 * Keeps every object in one static map by class, shared by all instances; a transaction snapshots
 * its lists, and listeners are keyed by the identity of their results and run on the main looper.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Realm (its native core loads on Android devices only): an in-memory object store
 * for the app's process. Every instance sees the same store; the objects that queries return are
 * the stored ones, so setters inside a transaction change the store. A cancelled transaction
 * drops what it added or deleted, and each commit tells the live results' listeners. A closed
 * instance refuses queries and transactions, as Realm does.
 */
public class Realm {
    private static final Map<Class<?>, List<Object>> store = new LinkedHashMap<>();
    private static final Map<RealmResults<?>, Ouvinte> ouvintes = new IdentityHashMap<>();
    private Map<Class<?>, List<Object>> copia;
    private boolean fechada;

    private static class Ouvinte {
        final Realm realm;
        final RealmChangeListener<Object> listener;

        Ouvinte(Realm realm, RealmChangeListener<Object> listener) {
            this.realm = realm;
            this.listener = listener;
        }
    }

    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E> RealmQuery<E> where(Class<E> classe) {
        aberta();
        return new RealmQuery<>(this, classe);
    }

    /**
     * Realm throws when objects are created, inserted or deleted outside a write transaction, but
     * none of these methods checks for one.
     */
    public <E> E createObject(Class<E> classe) {
        try {
            E objeto = classe.getDeclaredConstructor().newInstance();
            synchronized (store) {
                lista(classe).add(objeto);
            }
            return objeto;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Stores each object that is not stored yet; one already stored keeps its single place. */
    public void insert(Collection<?> objetos) {
        synchronized (store) {
            for (Object o : objetos) {
                List<Object> lista = lista(o.getClass());
                if (lista.stream().noneMatch(s -> s == o)) {
                    lista.add(o);
                }
            }
        }
    }

    public void delete(Class<?> classe) {
        synchronized (store) {
            lista(classe).clear();
        }
    }

    public void deleteAll() {
        synchronized (store) {
            store.clear();
        }
    }

    public void beginTransaction() {
        aberta();
        synchronized (store) {
            copia = new HashMap<>();
            store.forEach((c, l) -> copia.put(c, new ArrayList<>(l)));
        }
    }

    public void commitTransaction() {
        copia = null;
        avisar();
    }

    /**
     * Only the lists are restored, so field values set inside the transaction stay changed,
     * whereas Realm reverts every write of a cancelled transaction.
     */
    public void cancelTransaction() {
        synchronized (store) {
            store.clear();
            store.putAll(copia);
        }
        copia = null;
    }

    public boolean isInTransaction() {
        return copia != null;
    }

    public void removeAllChangeListeners() {
        synchronized (ouvintes) {
            ouvintes.values().removeIf(o -> o.realm == this);
        }
    }

    public void close() {
        removeAllChangeListeners();
        fechada = true;
    }

    private void aberta() {
        if (fechada) throw new IllegalStateException("This Realm instance has already been closed");
    }

    @SuppressWarnings("unchecked")
    <E> void ouvir(RealmResults<E> resultados, RealmChangeListener<RealmResults<E>> listener) {
        Ouvinte ouvinte = new Ouvinte(this, (RealmChangeListener<Object>) (RealmChangeListener<?>) listener);
        synchronized (ouvintes) {
            ouvintes.put(resultados, ouvinte);
        }
        avisar(resultados, ouvinte);
    }

    private static void avisar() {
        synchronized (ouvintes) {
            ouvintes.forEach(Realm::avisar);
        }
    }

    private static void avisar(RealmResults<?> resultados, Ouvinte ouvinte) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean ativo;
            synchronized (ouvintes) {
                ativo = ouvintes.get(resultados) == ouvinte;
            }
            if (ativo) {
                resultados.atualizar();
                ouvinte.listener.onChange(resultados);
            }
        });
    }

    static List<Object> objetos(Class<?> classe) {
        synchronized (store) {
            return new ArrayList<>(lista(classe));
        }
    }

    private static List<Object> lista(Class<?> classe) {
        return store.computeIfAbsent(classe, c -> new ArrayList<>());
    }
}
