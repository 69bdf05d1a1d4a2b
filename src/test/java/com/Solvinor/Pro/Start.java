/*
 * The launcher class is read from the package manager rather than named, so whichever activity the
 * manifest launches is the one built. A typed code is submitted before the wait on loginLoad, so
 * the wait also covers that login. The printed texts, the dialog and the picture all come from
 * that one screen after its loading ends.
 */
package com.Solvinor.Pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.CatalogueServer;

/**
 * Starts the app as its host does: LoginActivity through the manifest's launcher intent, against the
 * server stand-in (stubs/server/sample-catalogue.json, or -Dcatalogue=FILE), typing -Dcode=CODE if
 * given. Prints what the screen shows and saves it to target/start-screen.png.
 * Run: mvn -q test -Dtest=Start [-Dcode=1234] [-Dcatalogue=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Without -Dcatalogue, the sample catalogue file is served.
        CatalogueServer server = Harness.serve(new File(System.getProperty("catalogue", "stubs/server/sample-catalogue.json")));
        Harness.validatedNetwork(true);
        Intent launch = Harness.context().getPackageManager().getLaunchIntentForPackage(Harness.context().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();

        // The default empty code skips typing, so only what the screen does at start-up is shown.
        String code = System.getProperty("code", "");
        if (!code.isEmpty()) {
            ((EditText) screen.findViewById(R.id.loginCode)).setText(code);
            screen.findViewById(R.id.loginButton).performClick();
        }
        ProgressBar load = screen.findViewById(R.id.loginLoad);
        // This waits for loginLoad, so a launcher activity without that view would fail here.
        Harness.until(() -> load.getVisibility() != View.VISIBLE);

        System.out.println("Server stand-in at " + server.address() + ", requests: " + server.requests);
        System.out.println("Screen " + screen.getClass().getSimpleName() + " shows:");
        for (String text : Harness.texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog may return null when no dialog was made, so it is checked before
        // use.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        }
        View decor = screen.getWindow().getDecorView();
        // NATIVE graphics mode lets the decor view draw real pixels into this bitmap, sized to the
        // laid-out window.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
        server.stop();
    }
}
