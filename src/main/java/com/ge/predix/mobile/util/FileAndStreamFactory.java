package com.ge.predix.mobile.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * Factory for producing commonly used implementations of {@link File}, readers and writers
 */
public class FileAndStreamFactory {

    /**
     * Loads a file that is relative to the absolute file root.
     * You provide the file name relative to the file root.
     * <p>
     * File root is the the most-parent directory containing all files for this target device.
     *
     * @param filename
     *            the file name you wish to use.
     * @return the file represented by the filename.
     */
    public File loadFileFromFileDirectory(String filename) {
        // A relative name resolves against the process working directory, as java.io.File does.
        return new File(filename);
    }

    /**
     * Loads a file that is relative to the absolute file root.
     * You provide the file name relative to the file root.
     * <p>
     * File root is the the most-parent directory containing all files for this target device.
     *
     * @param parent
     *            the parent directory
     * @param filename
     *            the filename
     *
     * @return the file represented by the filename.
     */
    public File loadFileFromFileDirectory(File parent, String filename) {
        // A null parent makes this behave like the single-argument form.
        return new File(parent, filename);
    }

    /**
     * Creates a standard buffered reader from your file.
     *
     * @param file
     *            file to read from
     * @return a standard buffered reader from your file
     * @throws FileNotFoundException
     *             if <tt>file</tt> does not exist.
     */
    public BufferedReader createBufferedReaderFromFile(File file) throws FileNotFoundException {
        // FileReader decodes with the platform default charset.
        return new BufferedReader(new FileReader(file));
    }

    /**
     * Creates a standard buffered reader from your file. You provide the file name relative to the file root.
     * <p>
     * File root is the the most-parent directory containing all files for this target device.
     *
     * @param parent
     *            the parent dir
     * @param child
     *            the file name relative to the file root.
     * @return a standard buffered reader from your file
     * @throws FileNotFoundException
     *             if <tt>file</tt> does not exist.
     */
    public BufferedReader createBufferedReaderFromFile(File parent, String child) throws FileNotFoundException {
        return createBufferedReaderFromFile(loadFileFromFileDirectory(parent, child));
    }

    /**
     * @param file
     * @param encoding
     * @return
     * @throws FileNotFoundException
     * @throws UnsupportedEncodingException
     * @see java.io.PrintWriter#PrintWriter(File, String)
     */
    public PrintWriter createPrintWriter(File file, String encoding)
            throws FileNotFoundException, UnsupportedEncodingException {
        // An existing file is truncated, and a missing one is created. An unknown encoding name
        // throws UnsupportedEncodingException.
        return new PrintWriter(file, encoding);
    }

}
