/*
 * Round-trips objects: serialize writes them with an ObjectOutputStream and Base64-encodes the
 * bytes without line breaks, and deserialize reverses both steps.
 */
package com.dradenia.syndeca.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable into text that fits in SharedPreferences (Java serialization, Base64) and
 * back. Empty or unreadable text throws IOException.
 */
public class ObjectSerializer {

    public static String serialize(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        // Closing flushes the stream's buffer, so the byte array is complete only after this call.
        out.close();
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public static Object deserialize(String serialized) throws IOException {
        if (serialized == null || serialized.isEmpty()) {
            throw new IOException("Nothing to deserialize");
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(serialized, Base64.NO_WRAP)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (ClassNotFoundException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
