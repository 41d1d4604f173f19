/*
 * Turns an object into Java-serialization bytes and back again. Both methods return null instead
 * of throwing when the stream fails, or when a class cannot be found while reading.
 */
package jp.tornelia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class SerializerClass {
	public static byte[] serializeObject(Object object)
	{
		byte[] bytearray;
		ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
		ObjectOutput oo;
		try {
			oo = new ObjectOutputStream(byteArrayOut);
			oo.writeObject(object);
			// Closing flushes the object stream, so toByteArray sees all of the written data.
			oo.close();
			bytearray = byteArrayOut.toByteArray();
			return bytearray;
		} catch (IOException e) {
			return null;
		}

	}

	public static Object deserializeObject(byte bytearray[])
	{
		ObjectInputStream ois;
		try {
			ois = new ObjectInputStream(new ByteArrayInputStream(bytearray));
			Object object = ois.readObject();
			ois.close();
			return object;
		} catch (ClassNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}
}
