/*
 * Persists data in a MIDP record store named at construction. save writes a string array as one
 * record and load reads it back; the map methods flatten a Hashtable into key=value strings on top
 * of those two. Each operation opens and closes the store itself, so no handle is kept between
 * calls, and failures are swallowed, showing only as a null result or as nothing written.
 */
package com.zalvafen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final public class RecordStorage {
    private String storeName;

    public RecordStorage(String name) {
        storeName = name;
    }

    /**
     * Returns null both when the call throws and when the platform reports no stores.
     */
    public static String[] listStores() {
        try {
            return RecordStore.listRecordStores();
        } catch (Exception e) {
            return null;
        }
    }

    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes every record but keeps the store itself; a missing store is created empty.
     */
    private void clearRecords() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName,
                    true);

            RecordEnumeration recordEnum = recordStore.enumerateRecords(null,
                    null, false);

            while (recordEnum.hasNextElement())
                recordStore.deleteRecord(recordEnum.nextRecordId());

            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * The record holds an int count followed by each string in writeUTF form. For example,
     * {"a","bc"} takes 4 count bytes, then 2+1 and 2+2 bytes. Clearing runs first, so a failure
     * after it, such as a null array, leaves the store empty.
     */
    final public void save(String[] data) {
        try {
            clearRecords();

            RecordStore recordStore = RecordStore.openRecordStore(storeName,
                    true);

            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);

            dataOut.writeInt(data.length);

            for (int i = 0; i < data.length; i++)
                dataOut.writeUTF(data[i]);

            byte[] bytes = byteOut.toByteArray();

            recordStore.addRecord(bytes, 0, bytes.length);

            byteOut.close();

            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Decodes only the first record the enumeration yields. It returns null when the store is
     * missing (it is opened without create), holds no record, or has malformed bytes.
     */
    final public String[] load() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, false);

            RecordEnumeration recordEnum = recordStore.enumerateRecords(null,
                    null, false);

            ByteArrayInputStream byteIn = new ByteArrayInputStream(recordEnum
                    .nextRecord());

            DataInputStream dataIn = new DataInputStream(byteIn);

            String[] data = new String[dataIn.readInt()];

            for (int i = 0; i < data.length; i++)
                data[i] = dataIn.readUTF();

            byteIn.close();

            recordStore.closeRecordStore();

            return data;
        } catch (Exception e) {
            return null;
        }
    }

    final public void saveMap(Hashtable data) {
        try {
            // Each entry becomes key + "=" + value via toString, in enumeration order, and save
            // replaces the earlier contents.
            String[] items = new String[data.size()];

            int i = 0;

            for (Enumeration e = data.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();

                items[i++] = key + "=" + data.get(key);
            }

            save(items);
        } catch (Exception e) {
        }
    }

    final public Hashtable loadMap() {
        try {
            Hashtable data = new Hashtable();

            String[] items = load();

            if (items != null && items.length > 0) {
                for (int i = 0; i < items.length; i++) {
                    // The split is at the first '=', so "a=b=c" gives key "a" and value "b=c".
                    // Items with no '=' are dropped, and a missing store yields an empty table.
                    int index = items[i].indexOf('=');

                    if (index != -1) data.put(items[i].substring(0, index),
                            items[i].substring(index + 1));
                }
            }

            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
