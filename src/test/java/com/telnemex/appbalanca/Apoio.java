package com.telnemex.appbalanca;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import io.realm.RealmList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Helpers of the tests: the app's database, the scale stand-in and waiting for replies. */
class Apoio {
    static final File LOG = new File("target/balanca-teste.log");

    /**
     * Every controller opened by abrir; fechar closes them in the order they were opened.
     */
    private static final List<ActivityController<?>> abertas = new ArrayList<>();

    /** Opens a screen as Android would; fechar() pauses and destroys it, freeing its UDP port. */
    static <T extends Activity> T abrir(Class<T> classe, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(classe, intent).setup();
        abertas.add(c);
        return c.get();
    }

    static <T extends Activity> T abrir(Class<T> classe) {
        return abrir(classe, null);
    }

    /** The screen goes to the background and comes back, as when the phone's screen goes off. */
    static void pausarERetomar(Activity activity) {
        for (ActivityController<?> c : abertas) {
            // Only the controller of this activity is cycled; an activity not opened by abrir is
            // left as it is.
            if (c.get() == activity) c.pause().stop().restart().start().resume();
        }
    }

    static void fechar() {
        for (ActivityController<?> c : abertas) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the screen itself
            }
        }
        abertas.clear();
    }

    /**
     * On a phone Retrofit hands its callbacks to the main thread; on this JVM it would pick its Java
     * platform and call back on OkHttp's threads. Its platform is chosen once, from java.vm.name.
     */
    private static void retrofitComoNoAndroid() {
        String vm = System.getProperty("java.vm.name");
        // Must be set before Retrofit's Platform class is initialized; once loaded, later calls
        // change nothing.
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // The initialize flag true runs the class's static setup now, while the property reads
            // Dalvik.
            Class.forName("retrofit2.Platform", true, Apoio.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            // Put back at once, so the rest of the test sees the real value.
            System.setProperty("java.vm.name", vm);
        }
    }

    /**
     * FileProvider keeps each authority's folders for the process, while Robolectric gives every
     * test a new external files dir.
     */
    private static void esquecerPastasDoFileProvider() {
        try {
            // A private static field reached by reflection; if it is not found, the test setup
            // stops with an exception.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** An empty store and the scale's address pointed at the stand-in's namespace. */
    static void limpar() {
        // Before any screen opens, so every Retrofit callback in the test lands on the main
        // looper.
        retrofitComoNoAndroid();
        esquecerPastasDoFileProvider();
        // Screens left from the last test are closed before the store is emptied.
        fechar();
        // The polling screens post their first poll at uptime 0.5 s or 1 s, long past on a phone.
        avancar(1000);
        Realm realm = Realm.getDefaultInstance();
        realm.deleteAll();
        // Every test starts pointed at this address, whatever the last test set.
        AppBalanca.ip_balanca = "10.55.0.2";
    }

    /** Builds the database as a user does: the first-start dialog, 15 or 40 recipes. */
    static void criarBd(int receitas) {
        // Expects an empty store so that the first-start dialog shows; otherwise the cast or
        // getListView fails.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lista = dialogo.getListView();
        // Any count other than 15 picks the second choice, 40.
        lista.performItemClick(lista, receitas == 15 ? 0 : 1, 0);
        idle();
        // Destroyed so its controller does not linger past the database setup.
        c.pause().stop().destroy();
    }

    @SafeVarargs
    static <T> RealmList<T> lista(T... valores) {
        RealmList<T> l = new RealmList<>();
        l.addAll(Arrays.asList(valores));
        return l;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void avancar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper while real time passes, until the condition holds or 5 s go by. */
    static void esperar(BooleanSupplier condicao) {
        long fim = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < fim) {
            idle();
            if (condicao.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Checked once more, so a condition met at the deadline still passes.
        assertTrue("tempo esgotado", condicao.getAsBoolean());
    }

    /** Lets the screens' own timers run, a step of fake time each turn, until the condition holds or 60 s go by. */
    static void rodar(long passo, BooleanSupplier condicao) {
        // A limit in real time; fake time moves by passo on each turn.
        long fim = System.currentTimeMillis() + 60000;
        while (!condicao.getAsBoolean() && System.currentTimeMillis() < fim) {
            avancar(passo);
            try {
                // The pause lets network threads deliver replies before the looper runs them.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
        assertTrue("tempo esgotado", condicao.getAsBoolean());
    }

    /** Starts the scale stand-in, in its own network namespace, with this starting state. */
    static void balanca(String... estado) throws IOException, InterruptedException {
        File arquivo = new File("target/estado-teste.txt");
        // One key=value per line, as each test passes them.
        Files.write(arquivo.toPath(), String.join("\n", estado).getBytes(StandardCharsets.UTF_8));
        executar("start", arquivo.getPath(), LOG.getPath());
    }

    static void pararBalanca() throws IOException, InterruptedException {
        executar("stop");
    }

    private static void executar(String... args) throws IOException, InterruptedException {
        // E.g. executar("stop") runs "bash tools/balanca.sh stop".
        String[] comando = new String[args.length + 2];
        comando[0] = "bash";
        comando[1] = "tools/balanca.sh";
        System.arraycopy(args, 0, comando, 2, args.length);
        // A script that exits with a code other than 0 fails the test.
        assertTrue(new ProcessBuilder(comando).inheritIO().start().waitFor() == 0);
    }

    /** What the scale stand-in heard (<-) and answered (->). */
    static String log() {
        try {
            return new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String alerta() {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null until an AlertDialog of the platform class has been shown.
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /** The next screen that the activity started, past Dexter's permission request. */
    static Intent proxima(Activity activity) {
        Intent it = shadowOf(activity).getNextStartedActivity();
        // Skips every started activity whose class name contains "dexter".
        while (it != null && it.getComponent() != null && it.getComponent().getClassName().contains("dexter")) {
            it = shadowOf(activity).getNextStartedActivity();
        }
        return it;
    }

    static Dialog dialogo() {
        return ShadowDialog.getLatestDialog();
    }
}
