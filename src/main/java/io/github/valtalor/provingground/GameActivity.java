package io.github.valtalor.provingground;

import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;

/**
 * Launches the native game. It is started by SetupActivity with the chosen game folder.
 */
public class GameActivity extends SDLActivity {
    private static final String TAG = "ProvingGround";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Point HOME/XDG_DATA_HOME/TMPDIR at app dirs before SDL starts.
        File home = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so internal storage
        // is used instead.
        if (home == null) {
            home = getFilesDir();
        }
        try {
            Os.setenv("XDG_DATA_HOME", home.getAbsolutePath(), true);
            Os.setenv("HOME", home.getAbsolutePath(), true);
            Os.setenv("TMPDIR", getCacheDir().getAbsolutePath(), true);
        } catch (ErrnoException e) {
            // A failed setenv is only logged; startup continues with whatever environment the
            // process already had.
            Log.e(TAG, "setenv failed", e);
        }
        // The variables must be set before super.onCreate, because SDL loads the native libraries
        // from there and they read the environment.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String[] getLibraries() {
        // Native libraries loaded in this order; main is libmain.so.
        return new String[] { "c++_shared", "rexruntime", "main" };
    }

    @Override
    protected String[] getArguments() {
        List<String> args = new ArrayList<>();

        // When the extra is absent, no data root argument is passed.
        String game = getIntent().getStringExtra(SetupActivity.EXTRA_GAME_FOLDER);
        if (game != null) {
            args.add("--game_data_root=" + game);
        }

        // Optional: ProvingGroundRecomp/args.txt, one argument per line. '#' starts a comment line.
        File argsFile = null;
        // args.txt is only looked for on external storage; there is no internal-storage fallback.
        File ext = getExternalFilesDir(null);
        if (ext != null) {
            argsFile = new File(ext, "ProvingGroundRecomp/args.txt");
        }
        if (argsFile != null && argsFile.isFile()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(argsFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Lines are trimmed first, so an indented '#' line is still a comment. Each
                    // kept line becomes exactly one argument, spaces included. File arguments come
                    // after --game_data_root.
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        args.add(line);
                    }
                }
            } catch (IOException e) {
                // On a read error, the lines read before it are still used.
                Log.e(TAG, "Cannot read " + argsFile, e);
            }
            Log.i(TAG, "Arguments: " + args);
        }

        return args.toArray(new String[0]);
    }
}
