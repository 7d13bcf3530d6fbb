/*
 * Starts MainActivity in one Robolectric run with native graphics. If the media system property is
 * set, it answers the Open control's picker with that file and switches to the player activity it
 * launches. It then settles the main looper, prints every visible non-empty text in view order,
 * and tries to render the decor view to a PNG. Any rendering failure is printed rather than
 * failing the run.
 */
package com.brinevan.easymediaconverter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinevan.easymediaconverter.main.MainActivity;
import com.brinevan.easymediaconverter.player.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its Android host here, as README says: MainActivity, and with
 * -Dmedia=FILE that file opened through the Open control. It prints the texts on the screen and
 * writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    @Test
    public void run() throws Exception {
        Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        final String media = System.getProperty("media");
        if (media != null) {
            final Uri uri = Uri.fromFile(new File(media).getAbsoluteFile());
            // Registers the file with ShadowMediaPlayer; without a MediaInfo for its data source,
            // the shadow player rejects it when the player loads it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shown, uri), new ShadowMediaPlayer.MediaInfo());
            shown.findViewById(R.id.open_button).performClick();
            final ShadowActivity main = shadowOf(shown);
            // Answers the picker that Open started for a result with RESULT_OK and the file's uri,
            // as a real document picker would.
            main.receiveResult(main.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
            // MainActivity reacts to the result by starting the player, so that intent is used to
            // build the activity whose screen is captured.
            shown = Robolectric.buildActivity(PlayerActivity.class, main.getNextStartedActivity()).setup().get();
        }
        // Runs the main-thread work still pending so the screen has settled before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        final View screen = shown.getWindow().getDecorView();
        printTexts(screen);
        // Any Throwable while drawing or writing only prints a line, so the text dump above still
        // counts as a successful run.
        try {
            final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so a target folder must already exist
            // there.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/screen.png");
        } catch (Throwable e) {
            System.out.println("No screenshot: " + e);
        }
    }

    private static void printTexts(View view) {
        // Returning here skips the whole subtree of an invisible view.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("| " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
