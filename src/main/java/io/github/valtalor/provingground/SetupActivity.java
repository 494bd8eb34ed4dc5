package io.github.valtalor.provingground;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

/**
 * Launcher activity. Lets the user point Proving Ground at the folder that holds
 * the game's data (default.xex + the DATA folder), then starts {@link GameActivity}.
 *
 * <p>A folder chosen with the picker is read in place and needs the "All files access"
 * special permission; the app-specific game folder works without any permission.
 *
 * <p>The chosen folder is stored as an absolute path in SharedPreferences and handed
 * to {@link GameActivity} as an intent extra.
 */
public class SetupActivity extends Activity {
    /** Intent extra carrying the chosen game folder to {@link GameActivity}. */
    static final String EXTRA_GAME_FOLDER = "game_folder";

    private static final String PREFS = "setup";
    /**
     * This is the same string as EXTRA_GAME_FOLDER, but it names the preference, not the intent
     * extra.
     */
    private static final String KEY_FOLDER = "game_folder";
    private static final int REQUEST_PICK_FOLDER = 1;

    /**
     * This is set when the user is sent to the settings screen. onResume opens the picker once
     * access is granted, then clears it.
     */
    private boolean pickAfterPermission;
    private String message; // status / error shown at the top of the screen

    /** The app-specific game folder under the external files dir, or null if unavailable. */
    private File appGameFolder() {
        File home = getExternalFilesDir(null);
        return home != null ? new File(home, "game") : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ensure the app-specific game folder exists (no permission needed)
        File ours = appGameFolder();
        if (ours != null) {
            ours.mkdirs();
        }
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * True below Android 11, otherwise only when the app holds "All files access".
     */
    private static boolean hasAllFilesAccess() {
        // Build.VERSION_CODES.R is API 30. The short-circuit means isExternalStorageManager is
        // never called on older releases.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || Environment.isExternalStorageManager();
    }

    /** The stored folder, if set, readable and containing a game; else the app-specific folder if it has one. */
    private File currentGameFolder() {
        String stored = prefs().getString(KEY_FOLDER, null);
        // A stored path is skipped, though not deleted, while access is missing, so the app folder
        // is used until access returns.
        if (stored != null && hasAllFilesAccess()) {
            File chosen = resolveGameFolder(new File(stored));
            if (chosen != null) {
                return chosen;
            }
        }
        // fall back to the app-specific folder, which needs no permission
        return resolveGameFolder(appGameFolder());
    }

    /** Case-insensitive lookup of a direct child. */
    private static File findChild(File dir, String name) {
        // listFiles returns null for a non-directory or an unreadable directory, which is treated
        // as "not found".
        File[] children = dir.listFiles();
        if (children == null) {
            return null;
        }
        for (File child : children) {
            // If several names differ only in case, the first one in listing order wins.
            if (child.getName().equalsIgnoreCase(name)) {
                return child;
            }
        }
        return null;
    }

    /** True if {@code dir} is a game folder: a default.xex file beside DATA/SCRIPTS/ENGINE/engine_params.qb.xen. */
    private static boolean isGameFolder(File dir) {
        File xex = findChild(dir, "default.xex");
        if (xex == null || !xex.isFile()) {
            return false;
        }
        // each part is looked up inside the previous one
        File current = dir;
        // Only the existence of the last part is checked; it is not required to be a file.
        for (String part : new String[] { "DATA", "SCRIPTS", "ENGINE", "engine_params.qb.xen" }) {
            current = findChild(current, part);
            if (current == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resolve {@code dir} to an actual game folder: {@code dir} itself when it is one,
     * else the first direct child directory that is one. Returns null if none is.
     */
    private static File resolveGameFolder(File dir) {
        // Only one level below dir is searched. Among several game folders, the first in listFiles
        // order is returned.
        if (dir == null || !dir.isDirectory()) {
            return null;
        }
        if (isGameFolder(dir)) {
            return dir;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && isGameFolder(child)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Map a SAF tree URI to a real filesystem path, or null. The document id for the
     * external storage provider is {@code volume:relative/path} — e.g.
     * {@code primary:Download/ProvingGroundRecomp/default}, or a volume id on an SD card.
     * Other providers (such as cloud ones) return null.
     */
    private static File treeUriToPath(Uri treeUri) {
        // Only the external storage provider uses "volume:path" ids that can be mapped to files.
        if (treeUri == null
                || !"com.android.externalstorage.documents".equals(treeUri.getAuthority())) {
            return null;
        }
        String id = DocumentsContract.getTreeDocumentId(treeUri); // "volume:relative/path"
        int colon = id.indexOf(':');
        // An id without a colon cannot be split, so it is rejected.
        if (colon < 0) {
            return null;
        }
        String volume = id.substring(0, colon);
        String relative = id.substring(colon + 1);
        // A non-primary volume is assumed to be mounted at /storage/<volume>; for example
        // "ABCD-1234:Games/X" becomes /storage/ABCD-1234/Games/X.
        File base = "primary".equalsIgnoreCase(volume)
                ? Environment.getExternalStorageDirectory()
                : new File("/storage/" + volume); // the SD-card volume id
        // An empty relative part, as in "primary:", means the volume root itself.
        return relative.isEmpty() ? base : new File(base, relative);
    }

    /** Launch the game reading its data from {@code folder}. */
    private void startGame(File folder) {
        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra(EXTRA_GAME_FOLDER, folder.getAbsolutePath());
        startActivity(intent);
    }

    /** "Choose game folder": grant all-files access if needed, then pick. */
    private void chooseFolder() {
        if (!hasAllFilesAccess()) {
            pickAfterPermission = true;
            // The settings screen is started without a result; onResume checks access when the
            // user comes back.
            Intent allFiles = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivity(allFiles);
            return; // onResume() continues once the user returns
        }
        openPicker();
    }

    private void openPicker() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_PICK_FOLDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the picker or any other request leaves message and the stored folder
        // unchanged.
        if (requestCode != REQUEST_PICK_FOLDER || resultCode != RESULT_OK || data == null) {
            return;
        }
        Uri treeUri = data.getData();
        // resolve the tree to a real filesystem path; providers that are not device storage can't be read as files
        File folder = treeUriToPath(treeUri);
        if (folder == null) {
            // onActivityResult runs before onResume, so the showScreen call there displays this
            // message.
            message = "That folder is not on the phone's storage or SD card. Choose a folder on "
                    + "the device (cloud folders cannot be read).";
            return;
        }
        // the tree may be the game folder itself or the parent of one
        File game = resolveGameFolder(folder);
        if (game == null) {
            message = "No game in " + folder.getAbsolutePath() + ".\n\n"
                    + "Choose the folder that has default.xex and the DATA folder (with "
                    + "DATA/SCRIPTS/ENGINE/engine_params.qb.xen).";
            return;
        }
        // remember the chosen folder and start the game
        prefs().edit().putString(KEY_FOLDER, game.getAbsolutePath()).apply();
        message = null;
        startGame(game);
    }

    private void showScreen(File gameFolder) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 24 dp is converted to pixels; for example, a density of 2.0 gives 48 px.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView text = new TextView(this);
        text.setTextSize(16);
        StringBuilder sb = new StringBuilder();
        if (message != null) {
            sb.append(message).append("\n\n");
        }
        if (gameFolder != null) {
            sb.append("Game folder:\n").append(gameFolder.getAbsolutePath()).append('\n');
        } else {
            File ours = appGameFolder();
            sb.append("Choose the folder with your extracted Xbox 360 game (default.xex with the ")
                    .append("DATA and Content folders). Proving Ground needs \"All files access\" ")
                    .append("to read it.\n\n")
                    .append("Or copy the game, without any permission, to:\n")
                    .append(ours != null ? ours.getAbsolutePath() : "(app folder unavailable)")
                    .append('\n');
        }
        text.setText(sb.toString());
        root.addView(text);

        if (gameFolder != null) {
            Button play = new Button(this);
            play.setText("Play");
            // The lambda captures the folder that was resolved when this screen was built.
            play.setOnClickListener(v -> startGame(gameFolder));
            root.addView(play);
        }

        Button choose = new Button(this);
        choose.setText(gameFolder != null ? "Change game folder" : "Choose game folder");
        choose.setOnClickListener(v -> {
            // The old status is cleared so it does not show after a new attempt.
            message = null;
            chooseFolder();
        });
        root.addView(choose);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the user returns without granting access, the flag stays set and the screen is shown.
        // A later resume with access then opens the picker.
        if (pickAfterPermission && hasAllFilesAccess()) {
            // returning from the all-files-access settings screen: open the picker now
            pickAfterPermission = false;
            openPicker();
            return;
        }

        File game = currentGameFolder();
        // the "autostart" extra starts the game directly
        if (game != null && getIntent().getBooleanExtra("autostart", false)) {
            // The extra is removed so that returning from the game shows this screen instead of
            // starting the game again.
            getIntent().removeExtra("autostart");
            startGame(game);
            return;
        }
        showScreen(game);
    }
}
