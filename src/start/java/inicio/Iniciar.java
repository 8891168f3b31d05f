package inicio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.telnemex.appbalanca.AppBalanca;
import com.telnemex.appbalanca.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start here, where Robolectric is its Android host (there is no device): launches the
 * launcher activity through the application class that the manifest names and saves what the
 * screen shows as PNGs under target/. First the first start, with its dialog; then the choice
 * given as argument ("15" or "40" recipes, 15 when none) and the app opened again.
 * The scale's address and the panel server's URL come from BALANCA_IP and PAINEL_URL.
 */
public class Iniciar {
    /**
     * Any argument other than "40" picks the first choice, 15 recipes.
     */
    static String escolha = "15";

    public static void main(String[] args) {
        if (args.length > 0) escolha = args[0];
        // JUnit runs App so that Robolectric's runner builds the Android host; the exit code is 0
        // only when it passes.
        Result resultado = new JUnitCore().run(App.class);
        resultado.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(resultado.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class App {
        @Test
        public void iniciar() throws IOException {
            // Environment values replace the static defaults before any activity reads them.
            AppBalanca.base_url = System.getenv().getOrDefault("PAINEL_URL", AppBalanca.base_url);
            AppBalanca.ip_balanca = System.getenv().getOrDefault("BALANCA_IP", AppBalanca.ip_balanca);

            ActivityController<MainActivity> controle = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity primeira = controle.get();
            // Saved before the dialog is answered, so the first PNG shows it open.
            salvar(primeira, "primeiro-inicio.png");
            Dialog dialogo = ShadowDialog.getLatestDialog();
            // Without a showing dialog the choice is skipped and the app is simply opened again.
            if (dialogo instanceof AlertDialog && dialogo.isShowing()) {
                AlertDialog escolhaDialogo = (AlertDialog) dialogo;
                // Position 0 is 15 recipes and 1 is 40.
                escolhaDialogo.getListView().performItemClick(null, escolha.equals("40") ? 1 : 0, 0);
                // Lets the work started by the click finish before the activity is torn down.
                shadowOf(Looper.getMainLooper()).idle();
            }
            controle.pause().stop().destroy();
            // A new instance, so the second PNG shows the screen as a later start builds it.
            MainActivity depois = Robolectric.buildActivity(MainActivity.class).setup().get();
            salvar(depois, "tela-principal.png");
        }
    }

    /** Draws the activity's window and each dialog shown over it into one PNG. */
    static void salvar(Activity activity, String nome) throws IOException {
        // Runs pending layout and posts first, so the decor view has its final size.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // At w360dp-h640dp-xhdpi the decor view is 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            View v = d.getWindow().getDecorView();
            canvas.save();
            // Centers each dialog: a 600 px wide dialog over 720 px is drawn at x = 60.
            canvas.translate((decor.getWidth() - v.getWidth()) / 2f, (decor.getHeight() - v.getHeight()) / 2f);
            v.draw(canvas);
            canvas.restore();
        }
        // FileOutputStream fails if the target folder does not exist.
        File png = new File("target", nome);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Tela salva em " + png.getAbsolutePath());
    }
}
