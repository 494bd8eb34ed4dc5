/*
 * Drives SetupActivity through Robolectric's activity controller and reads its screen by position:
 * the text first, then the buttons. The tests cover finding a game in the app folder, a stored
 * folder that counts only with all-files access, the settings detour before the folder picker, and
 * mapping picked tree URIs to paths. Picker results are delivered between pause and resume, as on
 * a device. Each started intent is taken once from the shadow, so a null means nothing new was
 * started.
 */
package io.github.valtalor.provingground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    /**
     * Trees from this authority are mapped to paths: "primary:" to the external storage directory
     * and other volume IDs to /storage/<id>, as pickedFolderIsCheckedStoredAndStarted expects.
     */
    private static final String STORAGE = "com.android.externalstorage.documents";

    private ActivityController<SetupActivity> controller;
    private SetupActivity activity;

    @Before
    public void addExternalStorage() {
        // Without a shadow external directory, getExternalFilesDir and getExternalStorageDirectory
        // would have no path to build game folders on.
        ShadowEnvironment.addExternalDir("sdcard");
    }

    /** Makes a game folder with names in other case than SetupActivity looks for. */
    static File makeGame(File dir) throws IOException {
        // mkdirs also creates data/Scripts, and it returns false when the folder already exists,
        // so each call needs a fresh dir.
        File engine = new File(dir, "data/Scripts/ENGINE");
        assertTrue(engine.mkdirs());
        assertTrue(new File(dir, "DEFAULT.XEX").createNewFile());
        assertTrue(new File(engine, "ENGINE_PARAMS.qb.xen").createNewFile());
        return dir;
    }

    static File appGameFolder() {
        // SetupActivity is expected to create this folder and to search it without all-files
        // access.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "game");
    }

    private void start(Intent intent) {
        // setup() runs create, start and resume, so the screen is already built when a test reads
        // it.
        controller = Robolectric.buildActivity(SetupActivity.class, intent).setup();
        activity = controller.get();
    }

    private void resume() {
        // A pause and resume makes SetupActivity check the folders and access again, as it would
        // on returning from settings.
        controller.pause().resume();
    }

    /** The screen's views: the text, then the buttons. */
    static List<TextView> screen(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view holds a single child, which in turn holds the container of the text and
        // buttons.
        ViewGroup root = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        List<TextView> views = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            views.add((TextView) root.getChildAt(i));
        }
        return views;
    }

    private String text() {
        return screen(activity).get(0).getText().toString();
    }

    private TextView button(String label) {
        for (TextView view : screen(activity)) {
            if (view.getText().toString().equals(label)) {
                return view;
            }
        }
        throw new AssertionError("No button " + label + " in " + screen(activity));
    }

    private void setAllFilesAccess(boolean granted) {
        // MODE_ERRORED denies the op. Tests that never call this see access as granted, because
        // storedFolderIsUsedOnlyWithAllFilesAccess uses the stored folder before denying it.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(),
                activity.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private SharedPreferences prefs() {
        // The file name "setup" and the key "game_folder" must match what SetupActivity writes.
        return activity.getSharedPreferences("setup", Activity.MODE_PRIVATE);
    }

    private String storedFolder() {
        return prefs().getString("game_folder", null);
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns, so later calls see only newer starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertGameStarted(File folder) {
        Intent game = nextStarted();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(folder.getAbsolutePath(), game.getStringExtra(SetupActivity.EXTRA_GAME_FOLDER));
    }

    /** Opens the picker with "Choose game folder" and returns from it with a result. */
    private void pick(int resultCode, Uri tree) {
        // Two views means the text and the choose button only, so no game folder was found yet.
        // Otherwise the button reads "Change game folder".
        button(screen(activity).size() == 2 ? "Choose game folder" : "Change game folder")
                .performClick();
        Intent picker = nextStarted();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        controller.pause();
        // A cancelled pick carries no data intent.
        shadowOf(activity).receiveResult(picker, resultCode,
                tree == null ? null : new Intent().setData(tree));
        controller.resume();
    }

    @Test
    public void withoutGameExplainsWhereItGoes() {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent proves that the manifest makes SetupActivity the entry point.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SetupActivity.class.getName(), launcher.getComponent().getClassName());
        start(launcher);

        assertTrue(appGameFolder().isDirectory());
        assertTrue(text().contains(appGameFolder().getAbsolutePath()));
        assertEquals(2, screen(activity).size());
        assertEquals("Choose game folder", screen(activity).get(1).getText().toString());
    }

    @Test
    public void findsGameInAppFolderAndPlays() throws IOException {
        File game = new File(appGameFolder(), "Game");
        makeGame(game);
        File engineParams = new File(game, "data/Scripts/ENGINE/ENGINE_PARAMS.qb.xen");
        // With only DEFAULT.XEX present, the folder must not count as a game.
        assertTrue(engineParams.delete());
        start(null);
        assertEquals(2, screen(activity).size()); // no engine_params.qb.xen, no game

        assertTrue(engineParams.createNewFile());
        resume();
        assertTrue(text().startsWith("Game folder:\n" + game.getAbsolutePath()));
        // button() throws when no view has the label, so this asserts that the button is there.
        button("Change game folder");
        button("Play").performClick();
        assertGameStarted(game);
    }

    @Test
    public void storedFolderIsUsedOnlyWithAllFilesAccess() throws IOException {
        File stored = makeGame(new File(Environment.getExternalStorageDirectory(), "Stored"));
        start(null);
        // The preference is written after start, so only the following resume can read it.
        prefs().edit().putString("game_folder", stored.getAbsolutePath()).apply();

        resume();
        assertTrue(text().startsWith("Game folder:\n" + stored.getAbsolutePath()));

        setAllFilesAccess(false);
        resume();
        // Without access the stored folder is ignored and the app folder is shown instead, but the
        // stored value is kept.
        assertTrue(text().contains(appGameFolder().getAbsolutePath()));
        assertEquals(stored.getAbsolutePath(), storedFolder());
    }

    @Test
    public void chooseAsksForAllFilesAccessThenOpensPicker() {
        start(null);
        setAllFilesAccess(false);
        button("Choose game folder").performClick();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The package URI opens the access page for this app only.
        assertEquals(Uri.parse("package:io.github.valtalor.provingground"), settings.getData());

        resume(); // back without access: the screen again
        assertNull(nextStarted());
        button("Choose game folder");

        setAllFilesAccess(true);
        // Once access is granted, coming back opens the picker without another click.
        resume();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, nextStarted().getAction());

        pick(Activity.RESULT_CANCELED, null); // with access the picker opens at once
        assertNull(nextStarted());
    }

    @Test
    public void pickedFolderIsCheckedStoredAndStarted() throws IOException {
        start(null);
        File games = new File(Environment.getExternalStorageDirectory(), "Games");
        assertTrue(games.mkdirs());

        // Trees from any other provider are refused before a path is derived.
        pick(Activity.RESULT_OK, DocumentsContract.buildTreeDocumentUri(
                "com.google.android.apps.docs.storage", "folder"));
        assertTrue(text().startsWith("That folder is not on the phone's storage"));

        pick(Activity.RESULT_OK, DocumentsContract.buildTreeDocumentUri(STORAGE, "primary:Games"));
        // "primary:Games" maps to the external storage directory's Games folder, which is still
        // empty.
        assertTrue(text().startsWith("No game in " + games.getAbsolutePath() + "."));

        pick(Activity.RESULT_OK,
                DocumentsContract.buildTreeDocumentUri(STORAGE, "ABCD-1234:Games/X"));
        // "ABCD-1234" is not the primary volume, so its path is built under /storage even though
        // the folder does not exist.
        assertTrue(text().startsWith("No game in /storage/ABCD-1234/Games/X."));
        assertNull(storedFolder());
        assertNull(nextStarted());

        File game = makeGame(new File(games, "X"));
        // Picking Games finds the game in its subfolder X. The stored and started folder is X, not
        // the picked one.
        pick(Activity.RESULT_OK, DocumentsContract.buildTreeDocumentUri(STORAGE, "primary:Games"));
        assertEquals(game.getAbsolutePath(), storedFolder());
        assertGameStarted(game);

        // A cancel leaves the stored folder alone and starts nothing.
        pick(Activity.RESULT_CANCELED, null);
        assertEquals(game.getAbsolutePath(), storedFolder());
        assertNull(nextStarted());
    }

    @Test
    public void autostartStartsGameOnce() throws IOException {
        File game = makeGame(new File(appGameFolder(), "Game"));
        // With the autostart extra, setup() itself starts the game when one is found.
        start(new Intent(RuntimeEnvironment.getApplication(), SetupActivity.class)
                .putExtra("autostart", true));
        assertGameStarted(game);

        // The resume must not start the game a second time, and the screen still offers Play.
        resume();
        assertNull(nextStarted());
        button("Play");
    }
}
