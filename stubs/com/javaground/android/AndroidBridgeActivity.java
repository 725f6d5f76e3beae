/*
 * Stand-in for the Android bridge library (com.javaground.android), which cannot be had: only
 * what the game's code uses of it. The real bridge is an Activity that holds the current canvas
 * screen and reads streams for the image loader.
 */
package com.javaground.android;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.CanvasScreen;

public class AndroidBridgeActivity extends Activity
{
    /** The screen that key, touch and surface events go to. */
    public CanvasScreen aR;

    /** Reads the stream to its end. */
    public static byte[] a(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;)
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
