/*
 * Orders entry records by the 8-byte timestamp that follows the leading flag byte, earliest first,
 * reading it from the clear header so no key is needed.
 */
package com.obdelia.j2me.safesecret;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;

final class SecretComparator implements RecordComparator {
	public final int compare(byte[] b1, byte[] b2) {
		DataInputStream dis1 = new DataInputStream(new ByteArrayInputStream(b1,
				1, 8));
		DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(b2,
				1, 8));
		long t1;
		long t2;
		try {
			t1 = dis1.readLong();
			t2 = dis2.readLong();
			if (t1 == t2)
				return RecordComparator.EQUIVALENT;
			else if (t1 < t2)
				return RecordComparator.PRECEDES;
			else
				return RecordComparator.FOLLOWS;
		} catch (Exception e) {
			// Records too short to hold a timestamp compare as equal.
			return RecordComparator.EQUIVALENT;
		}

	}
}
