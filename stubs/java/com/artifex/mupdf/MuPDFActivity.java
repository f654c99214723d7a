// Stand-in for the MuPDF viewer: shows which file it was given and whether it is a PDF, instead of rendering it.
package com.artifex.mupdf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MuPDFActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);

        view.setText(describe(getIntent().getData()));
        setContentView(view);
    }

    /**
     * "PDF document: <path> (<n> bytes)" when the file begins with "%PDF".
     */
    private static String describe(Uri pUri)
    {
        if (pUri == null || pUri.getPath() == null)
        {
            return "No document given";
        }
        String path = pUri.getPath();
        File   file = new File(path);

        if (!file.isFile())
        {
            return "File not found: " + path;
        }
        byte[] head = new byte[4];
        int    read = 0;

        try (InputStream in = new FileInputStream(file))
        {
            int n;
            while (read < head.length && (n = in.read(head, read, head.length - read)) > 0)
            {
                read += n;
            }
        }
        catch (IOException e)
        {
            return "Cannot read " + path + ": " + e.getMessage();
        }
        String kind = (read == 4 && new String(head, 0, 4).equals("%PDF")) ? "PDF document" : "Not a PDF document";

        return kind + ": " + path + " (" + file.length() + " bytes)";
    }
}
