package com.ge.predix.mobile.util;

import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.platform.Logger;
import com.ge.predix.mobile.platform.PlatformContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Methods to manage the "default" writable directory/file access as well as
 * jar/file directory access in the native JVM
 *
 */

public class FileUtil {

    /**
     * Directory that receives local copies of jar resources. The default is java.io.tmpdir.
     */
    private String baseDirectory;

    public FileUtil() {
        this(System.getProperty("java.io.tmpdir"));
    }

    public FileUtil(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    /**
     * Deletes a directory or file
     *
     * @param directory
     *            File object either representing a directory or a file
     */
    public static void deleteDirectory(File directory) {
        if (directory == null) {
            return;
        }
        if (directory.isDirectory()) {
            // list() returns null when the directory cannot be read. In that case nothing below it
            // is touched.
            String[] fileDirList = directory.list();
            if (fileDirList == null) {
                return;
            }
            if (fileDirList.length == 0) {
                directory.delete();
            } else {
                String[] files = directory.list();
                // Children are removed depth first. A directory is deleted only once it is empty,
                // so one file that cannot be deleted keeps all its ancestor directories.
                for (String fileName : files) {
                    deleteDirectory(new File(directory, fileName));
                }
                // check the directory again, if empty then delete it
                if (directory.list().length == 0) {
                    directory.delete();
                }
            }
        } else {
            // if file, then delete it
            directory.delete();
        }
    }

    /**
     * Returns the local file path for a file that is in a jar
     *
     * @param fileInsideJar
     *            URL of the jar file
     * @return String object of the local file
     */
    public String resolveJarFileToLocalFile(URL fileInsideJar) {
        if (!isJarURL(fileInsideJar)) {
            return fileInsideJar.toString();
        }
        // Only the last path segment is kept. For example,
        // "jar:file:/app/lib.jar!/conf/log.properties" maps to baseDirectory/log.properties.
        // Resources with the same name in different folders share one local file.
        String name = new File(fileInsideJar.getFile()).getName();
        return new File(baseDirectory, name).getAbsolutePath();
    }

    /**
     * Checks if a URL is part of the jar package
     *
     * @param url
     *            unique resource identifier
     * @return true if the URL is part of the jar file otherwise false
     */
    public boolean isJarURL(URL url) {
        return url.toString().startsWith("jar:file:");
    }

    /**
     * Creates a writable file
     *
     * @param fileInsideJar
     *            URL of the jar file
     * @return File object in created or copied
     */
    public File createWritableCopy(URL fileInsideJar) throws IOException {
        File copiedFile = new File(resolveJarFileToLocalFile(fileInsideJar));
        // An existing copy is never overwritten, so the jar is copied at most once per local path.
        if (!copiedFile.exists()) {
            if (!copiedFile.createNewFile()) {
                throw new IOException("Cannot create writable copy of file "
                    + fileInsideJar);
            }
            InputStream in = null;
            FileOutputStream out = null;
            boolean copied = false;
            try {
                in = fileInsideJar.openStream();
                out = new FileOutputStream(copiedFile);
                new StreamUtils().copyStream(in, out);
                copied = true;
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                // A partial copy is removed, so the next call copies the file again.
                if (!copied) {
                    copiedFile.delete();
                }
            }
        }
        return copiedFile;
    }

    private File getFilesDir(File filesDir) {
        // Walks up until it reaches a directory whose name ends in "files". Such an ancestor must
        // exist, because the walk does not stop at the root.
        while (!filesDir.getName().endsWith("files")) {
            filesDir = filesDir.getParentFile();
        }
        return filesDir;
    }

    public File getWriteTableCopy(String resourceName, PlatformContext context) {
        URL resource = Logger.class.getClassLoader().getResource(resourceName);
        // The resource must be on the class path of Logger's class loader. A non-jar resource is
        // used in place.
        File writableCopy = new File(resource.getFile());
        if (new FileUtil().isJarURL(resource)) {
            try {
                writableCopy = new FileUtil(getFilesDir(context.getFilesDir()).getAbsolutePath())
                    .createWritableCopy(resource);
            } catch (IOException e) {
                // When copying fails, the returned File still points at the path inside the jar
                // URL.
                PredixSDKLogger.error(getClass().getName(), e.getLocalizedMessage());
            }
        }
        return writableCopy;
    }

}
