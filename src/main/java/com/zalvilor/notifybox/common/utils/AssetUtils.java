/*
 * Reads a text file from the app's assets into a string, decoding it as UTF-8.
 */
package com.zalvilor.notifybox.common.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetUtils {
    public static String readAssetText(Context context, String filePath) {
        StringBuilder sb = new StringBuilder("");
        String result = "";
        InputStream stream = null;
        try {
            // Any failure, including a missing asset, lands in the catch, which closes the stream
            // if it was opened and leaves the result as the empty string.
            stream = context.getResources().getAssets().open(filePath);
            if (stream != null) {
                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(reader);
                while (bufferedReader.ready()) {
                    // readLine drops the line terminator, so each line gets a "\n" back. A last
                    // line without a terminator still gains one, and CRLF endings come out as
                    // plain LF.
                    sb.append(bufferedReader.readLine() + "\n");
                }
                result = sb.toString();
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }
}
