package com.zalvono.sylibx.syapi.webapi.net;

import android.content.Context;

import java.io.File;
import java.util.UUID;

/**
 * Handles the actual file paths used to read/write the information needed for connection.
 */
public class ConnectionDataStore {

    private Context mContext;
    private String mObjectFileName;

    /**
     * For creating an instance before object file name is provided.
     * @param context the context used to get the connection information directory
     * @see #setObjectFileName(String)
     */
    public ConnectionDataStore(Context context) {
        mContext = context;
    }

    /**
     * For creating an instance with defined object file name.
     * @param context the context is used to get the connection information directory
     * @param objectFileName the file name of the object
     */
    public ConnectionDataStore(Context context, String objectFileName) {
        mContext = context;
        setObjectFileName(objectFileName);
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Get the object file name.
     *
     * @return the object file name
     * @see #setObjectFileName(String)
     */
    public String getObjectFileName() {
        return mObjectFileName;
    }

    /**
     * The object file name is used to name the files storing the information
     * of the object.
     * @param objectFileName the file name used for storing the information of the object,
     *                       only the filename, not the full path
     * @see #getConnectionFile()
     * @see #getApiMapFile()
     * @see #getDsmMetaFile()
     */
    public void setObjectFileName(String objectFileName) {
        mObjectFileName = objectFileName;
    }

    /**
     * Create a random file name for the object.
     *
     * @see #setObjectFileName(String)
     */
    public void setupObjectFileName() {
        // A random UUID string gives each object its own file names.
        setObjectFileName(UUID.randomUUID().toString());
    }

    private File getConnectionsDir() {
        // All files live under the app's files directory, in a connections subfolder.
        File dir = getContext().getFilesDir();
        File connectionsDir = new File(dir, "connections");
        if (!connectionsDir.exists()) {
            connectionsDir.mkdir();
        }
        return connectionsDir;
    }

    /**
     * Clear all connection information in the connections directory.
     *
     * @see #getConnectionsDir()
     */
    public void clearConnectionDir() {
        // Removes the whole connections directory, including the files of every other object, not
        // only this one's.
        deleteRecursive(getConnectionsDir());
    }

    private void deleteRecursive(File f) {
        // Children go first because File.delete fails on a directory that is not empty.
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            // listFiles returns null on an I/O error, in which case only the delete below is
            // tried.
            if (files != null) {
                for (File file : files) {
                    deleteRecursive(file);
                }
            }
        }
        f.delete();
    }

    public File getConnectionFile() {
        // With no object file name set, all three file getters return null.
        if (mObjectFileName == null) {
            return null;
        }
        return new File(getConnectionsDir(), mObjectFileName);
    }

    public File getApiMapFile() {
        if (mObjectFileName == null) {
            return null;
        }
        // Example: a name abc gives the files abc, abc-ApiMap and abc-DsmMeta inside connections.
        return new File(getConnectionsDir(), mObjectFileName + "-ApiMap");
    }

    public File getDsmMetaFile() {
        if (mObjectFileName == null) {
            return null;
        }
        return new File(getConnectionsDir(), mObjectFileName + "-DsmMeta");
    }

}
