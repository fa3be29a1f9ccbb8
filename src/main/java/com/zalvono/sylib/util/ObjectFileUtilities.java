package com.zalvono.sylib.util;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;

/**
 * Objects kept as JSON files.
 */
public class ObjectFileUtilities {

    /**
     * @return false when the file cannot be written
     */
    public static boolean saveObjectToJsonFile(File file, Object object, Type type) {
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        try (Writer writer = new FileWriter(file)) {
            new Gson().toJson(object, type, writer);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static <T> T loadObjectByJsonFile(File file, Class<T> cls) {
        return loadObjectByJsonFile(file, (Type) cls);
    }

    /**
     * @return null when the file is missing or cannot be read as that type
     */
    public static <T> T loadObjectByJsonFile(File file, Type type) {
        if (!file.exists()) return null;
        try (Reader reader = new FileReader(file)) {
            return new Gson().fromJson(reader, type);
        } catch (Exception e) {
            return null;
        }
    }
}
