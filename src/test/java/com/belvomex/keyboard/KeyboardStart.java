package com.belvomex.keyboard;

import static com.belvomex.capture.client.CaptureClientTest.SCANNER;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.InputMethodService;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.belvomex.capture.types.DataSource;
import com.belvomex.companion.CompanionService;
import com.belvomex.keyboard.activity.HomeActivity;
import com.belvomex.keyboard.activity.SettingsActivity;
import com.belvomex.keyboard.ime.KeyboardHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host, Robolectric, with the stand-in companion service. It
 * launches Home, binds the keyboard to a text field, types -Dtext through the keyboard's keys,
 * has the scanner scan each of -Dbarcodes (comma separated), prints the field, and saves
 * target/home.png, target/keyboard.png and target/settings.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CompanionService service = new CompanionService(SCANNER, 1000).start();
        KeyboardHost.turnBluetoothOn(app);
        KeyboardHost.installCompanion(app);

        Activity home = Robolectric.buildActivity(HomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        save(home.getWindow().getDecorView(), "home");

        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                EditorInfo.IME_NULL);
        host.type(System.getProperty("text", ""));
        // the scanner is opened once the keyboard shows; each scan is typed where the text ends
        long end = System.currentTimeMillis() + 10000;
        while (host.view(R.id.scanButton).getAlpha() != 1f && System.currentTimeMillis() < end) {
            KeyboardHost.pause(50);
        }
        for (String barcode : System.getProperty("barcodes", "").split(",")) {
            service.scan(DataSource.ID_CODE_128, barcode);
            while (!host.text().endsWith(barcode) && System.currentTimeMillis() < end) {
                KeyboardHost.pause(50);
            }
        }
        System.out.println("Field: " + host.text());

        // the candidates area shows once the framework updates its frame
        Method update = InputMethodService.class.getDeclaredMethod("updateExtractFrameVisibility");
        update.setAccessible(true);
        update.invoke(host.keyboard);
        save((View) host.view(android.R.id.candidatesArea).getParent().getParent(), "keyboard");
        save(Robolectric.buildActivity(SettingsActivity.class).setup().get().getWindow().getDecorView(), "settings");
        host.hide();
        host.close();
        service.stop();
    }

    private static void save(View view, String name) throws Exception {
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        // each part drawn in its place: drawn through their panel, the keyboard's candidates
        // stay blank here
        if (view.getBackground() != null) {
            view.getBackground().draw(canvas);
        }
        ViewGroup parts = (ViewGroup) view;
        for (int i = 0; i < parts.getChildCount(); i++) {
            View part = parts.getChildAt(i);
            if (part.getVisibility() == View.VISIBLE) {
                canvas.save();
                canvas.translate(part.getLeft(), part.getTop());
                part.draw(canvas);
                canvas.restore();
            }
        }
        File file = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getPath());
    }
}
