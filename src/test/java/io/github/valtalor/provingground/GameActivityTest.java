/*
 * Checks that GameActivity builds its native libraries and arguments from the game folder that
 * SetupActivity passes in its start intent, plus the lines of an optional args file. A bare start
 * with neither extra nor file gives no arguments. Then a real Play click in SetupActivity produces
 * the intent that GameActivity is built from.
 */
package io.github.valtalor.provingground;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test
    public void startsWithGameFolderAndArgsFile() throws IOException {
        ShadowEnvironment.addExternalDir("sdcard");
        GameActivity bare = Robolectric.setupActivity(GameActivity.class);
        assertArrayEquals(new String[0], bare.getArguments()); // neither extra nor file

        // The game must sit in the app's own game folder so that SetupActivity finds it without
        // all-files access and shows Play.
        File game = SetupActivityTest.makeGame(new File(SetupActivityTest.appGameFolder(), "Game"));
        File args = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                "ProvingGroundRecomp/args.txt");
        assertTrue(args.getParentFile().mkdirs());
        // Blank lines and lines starting with # (even after spaces) are expected to be dropped,
        // and each kept line is trimmed at both ends while inner spaces stay.
        Files.write(args.toPath(),
                "# comment\n\n   # indented\n  --user_dir=/my games/x  \n--fast\n".getBytes());
        SetupActivity setup = Robolectric.setupActivity(SetupActivity.class);
        SetupActivityTest.screen(setup).get(1).performClick(); // Play
        Intent play = shadowOf(setup).getNextStartedActivity();

        GameActivity activity = Robolectric.buildActivity(GameActivity.class, play).setup().get();

        // The game folder argument comes first, then the file's lines in file order.
        assertArrayEquals(new String[] { "--game_data_root=" + game.getAbsolutePath(),
                "--user_dir=/my games/x", "--fast" }, activity.getArguments());
        assertArrayEquals(new String[] { "c++_shared", "rexruntime", "main" },
                activity.getLibraries());
    }
}
