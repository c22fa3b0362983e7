package com.zalvafen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final public class FileAccess {
    private String path;

    private FileConnection connection;

    public FileAccess(String path) {
        this.path = path;
    }

    private FileConnection open() throws IOException {
        return (FileConnection) Connector.open("file://" + path, Connector.READ);
    }

    // entries of the folder as full paths, folders end in "/"; null when the folder can't be read
    final public String[] list() {
        try {
            FileConnection folder = open();

            Vector entries = new Vector();

            try {
                // Each name is appended to path as it is, so path needs a trailing "/" to give
                // full paths: path "/a/" with entry "b.txt" gives "/a/b.txt".
                for (Enumeration e = folder.list(); e.hasMoreElements();)
                    entries.addElement(path + e.nextElement());
            } finally {
                folder.close();
            }

            String[] result = new String[entries.size()];

            entries.copyInto(result);

            return result;
        } catch (Exception e) {
            return null;
        }
    }

    // null when the file can't be opened
    final public InputStream openStream() {
        try {
            connection = open();

            return connection.openInputStream();
        } catch (Exception e) {
            // Releases a connection that opened but whose input stream failed; with null, no
            // stream is closed.
            closeStream(null);

            return null;
        }
    }

    final public void closeStream(InputStream stream) {
        try {
            if (stream != null) stream.close();
        } catch (Exception e) {
        }

        try {
            if (connection != null) connection.close();
        } catch (Exception e) {
        }

        // Clearing the field makes a repeated call do nothing more.
        connection = null;
    }

    final public byte[] readAll() throws IOException {
        InputStream stream = openStream();

        if (stream == null) throw new IOException("Can't read " + path);

        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];

            int count;

            while ((count = stream.read(buffer)) != -1)
                data.write(buffer, 0, count);

            return data.toByteArray();
        } finally {
            closeStream(stream);
        }
    }
}
