/*
 * Stores one serialized object per named file under the files directory of the context held by
 * Utils, so it needs Utils.setContext to have run first. Every public method ends in load or save.
 * Each call opens its own stream and reads or writes a single object. Exceptions are logged
 * instead of thrown.
 */
package com.dratavel.lib.cache;

import com.dratavel.edu.ContactDetails;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists kept with Java serialization in files of the app's files dir.
 */
public class Persist {
    private static final String mClass = "Persist";

    // null when the file is absent or unreadable
    @SuppressWarnings("unchecked")
    public static List<String> loadSelected(String fileName) {
        // The cast checks only the List type, not the type of the elements, so a file holding
        // other elements fails only when they are read as Strings.
        return (List<String>) load(fileName);
    }

    // a null list removes the file
    public static void saveSelected(String fileName, List<String> values) {
        if (values == null) {
            // The result of delete is ignored, so a missing file and a failed delete both return
            // quietly.
            new File(Utils.getContext().getFilesDir(), fileName).delete();
            return;
        }
        // Copying into an ArrayList makes the written object Serializable whatever List the caller
        // passed, and a later load gets an ArrayList back.
        save(fileName, new ArrayList<String>(values));
    }

    public static void saveResults(String fileName, ArrayList<ContactDetails> list) {
        save(fileName, list);
    }

    // null when the file is absent or unreadable
    static Object load(String fileName) {
        Logger logger = new Logger(mClass, "load");
        File file = new File(Utils.getContext().getFilesDir(), fileName);
        // A file that is not there gives null without logging; only read failures are logged.
        if (!file.exists()) return null;
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            Object value = in.readObject();
            in.close();
            return value;
        } catch (Exception exc) {
            logger.error(fileName + " Exc: " + exc.getMessage());
            return null;
        }
    }

    static void save(String fileName, Object value) {
        Logger logger = new Logger(mClass, "save");
        try {
            // FileOutputStream truncates an existing file, so each save replaces what was stored
            // before.
            ObjectOutputStream out = new ObjectOutputStream(
                    new FileOutputStream(new File(Utils.getContext().getFilesDir(), fileName)));
            out.writeObject(value);
            out.close();
        } catch (Exception exc) {
            logger.error(fileName + " Exc: " + exc.getMessage());
        }
    }
}
