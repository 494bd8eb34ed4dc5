package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for SDL's activity: SDL and the native game (its engine and renderer) cannot run here.
 * It does SDL's part of the start without native code: it goes through the libraries in the order
 * SDL would load them, then takes the arguments the native main would get, and logs both.
 */
public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            Log.i(TAG, "Library: " + library);
        }
        Log.i(TAG, "Arguments: " + Arrays.toString(getArguments()));
    }

    protected String[] getLibraries() {
        return new String[0];
    }

    protected String[] getArguments() {
        return new String[0];
    }
}
