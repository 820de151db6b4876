/*
 * Keeps password entries encrypted in one RMS record store and a salted hash of the master
 * password in another. Each entry record is a clear header (a flag byte, a creation timestamp and
 * a random 32-byte salt) followed by the title, info and password as UTF strings. That body is
 * zero-padded to whole 16-byte blocks and AES-encrypted with a key hashed from the master password
 * and the salt. The master password must be set or checked before entries are read or written.
 * checkPassword and every change reload the sorted record IDs and titles, whose indexes are the
 * entry indexes callers pass in.
 */
package com.obdelia.j2me.safesecret;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public final class SecretStore {
	private RecordStore masterStore;

	private RecordStore entries;

	/**
	 * Sorting by timestamp makes enumeration order equal creation order, and it stays fixed across
	 * edits.
	 */
	private RecordComparator comparator;

	/**
	 * Null until setMasterPassword or a successful checkPassword.
	 */
	private String masterPassword;

	private SHA1Digest digest;

	private AESEngine cipher;

	private SecureRandom random;

	/**
	 * Holds record IDs in comparator order, so recordIds[i] is entry i and matches
	 * titles.elementAt(i).
	 */
	private int[] recordIds;

	private Vector titles = new Vector();

	public SecretStore() {
		digest = new SHA1Digest();
		cipher = new AESEngine();
		random = new SecureRandom();
		comparator = new SecretComparator();
	}

	public boolean open() {
		try {
			entries = RecordStore.openRecordStore("SuperSecret", true);
			masterStore = RecordStore.openRecordStore("SuperMaster", true);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public boolean hasRecords() {
		try {
			if (masterStore.getNumRecords() > 0)
				return true;
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Hashes the password's default-encoding bytes followed by the salt with SHA-1, writing the
	 * digest into a 24-byte buffer that becomes the AES key.
	 */
	private byte[] deriveKey(String password, byte[] salt) {
		digest.reset();
		byte[] pwd = password.getBytes();
		digest.update(pwd, 0, pwd.length);
		digest.update(salt, 0, salt.length);
		printHex("random", salt);
		byte[] key = new byte[24];
		digest.doFinal(key, 0);
		return key;
	}

	// The header (flag byte, timestamp, salt) stays in clear; the rest is
	// processed in 16-byte blocks.
	private byte[] encryptRecord(byte[] data, String password) {
		// The salt sits after the flag byte and the 8-byte timestamp, at offset 9.
		byte[] salt = new byte[32];
		System.arraycopy(data, 9, salt, 0, 32);
		byte[] key = deriveKey(password, salt);
		cipher.init(true, new KeyParameter(key));
		byte[] copy = new byte[data.length];
		System.arraycopy(data, 0, copy, 0, data.length);
		// The block count is the bytes after the 41-byte header divided by 16; for example, a
		// 57-byte record gives (57-41)/16 = 1 block.
		for (int i = 0; i < (data.length - 1 - 8 - 32) / 16; i++) {
			cipher.processBlock(data, 1 + 8 + 32 + (i << 4), copy, 1 + 8 + 32
					+ (i << 4));
		}
		return copy;
	}

	/**
	 * Mirrors encryptRecord with the same salt, key and block positions but the cipher set to
	 * decrypt, so a record round-trips under one password.
	 */
	private byte[] decryptRecord(byte[] data, String password) {
		byte[] salt = new byte[32];
		System.arraycopy(data, 9, salt, 0, 32);
		byte[] key = deriveKey(password, salt);
		cipher.init(false, new KeyParameter(key));
		byte[] copy = new byte[data.length];
		System.arraycopy(data, 0, copy, 0, data.length);
		for (int i = 0; i < (data.length - 1 - 8 - 32) / 16; i++) {
			cipher.processBlock(data, 1 + 8 + 32 + (i << 4), copy, 1 + 8 + 32
					+ (i << 4));
		}
		return copy;
	}

	private static void printHex(String title, byte[] a) {
		System.out.print(title);
		for (int i = 0; i < a.length; i++) {
			System.out.print(Integer.toHexString(a[i]) + " ");
		}
		System.out.println();
	}

	/**
	 * Moves every entry to the new password, then replaces the master record.
	 */
	public void setMasterPassword(String masterPassword) {
		if (hasRecords()) {
			try {
				RecordEnumeration re = entries.enumerateRecords(null,
						comparator, false);
				while (re.hasNextElement()) {
					int id = re.nextRecordId();
					byte[] data = entries.getRecord(id);
					// Decrypts with the previous password still held in the field, then encrypts
					// with the new one, keeping the header salt.
					data = decryptRecord(data, this.masterPassword);
					data = encryptRecord(data, masterPassword);
					entries.setRecord(id, data, 0, data.length);
				}
			} catch (Exception e) {
				System.out.println(e);
				// On failure the old password stays in force and the master record is left
				// untouched.
				return;
			}
		}
		this.masterPassword = masterPassword;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// The master record is a zero byte, a fresh 32-byte salt and then the 24-byte derived
			// key; checkPassword compares the key's first 20 bytes.
			baos.write(0);
			byte[] salt = new byte[32];
			random.nextBytes(salt);
			baos.write(salt);
			byte[] data = deriveKey(masterPassword, salt);
			baos.write(data);
		} catch (Exception e) {
		}

		byte[] data = baos.toByteArray();
		try {
			if (!hasRecords()) {
				masterStore.addRecord(data, 0, data.length);
			} else {
				// The single master record is taken to have ID 1, the first ID a new record store
				// hands out.
				masterStore.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}
	
	/**
	 * Rebuilds recordIds and titles from a sorted enumeration, decrypting each record only to read
	 * its title.
	 */
	private void reloadEntries() {
		try {
			RecordEnumeration re = entries
					.enumerateRecords(null, comparator, false);
			recordIds = new int[re.numRecords()];
			int idx = 0;
			titles.removeAllElements();
			while (re.hasNextElement()) {
				int id = re.nextRecordId();
				recordIds[idx++] = id;
				byte[] bdata = entries.getRecord(id);
				bdata = decryptRecord(bdata, masterPassword);
				// Skips the 41-byte clear header; the stream length covers the rest of the record.
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(bdata, 1 + 8 + 32, bdata.length
								- 32 - 9));
				String title = dis.readUTF();
				titles.addElement(title);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean checkPassword(String tryPassword) {
		if (!hasRecords()) {
			return false;
		}
		boolean result = true;
		try {
			byte[] rec = masterStore.getRecord(1);
			byte[] salt = new byte[32];
			System.arraycopy(rec, 1, salt, 0, 32);
			byte[] h = deriveKey(tryPassword, salt);
			// Compares 20 bytes, the SHA-1 length, against the stored hash at offset 33 (1 flag
			// byte plus 32 salt bytes).
			for (int i = 0; i < 20; i++) {
				if (h[i] != rec[i + 33]) {
					result = false;
					break;
				}
			}
			// Only a matching password is kept, and the entry cache is loaded with it.
			if (result) {
				this.masterPassword = tryPassword;
				reloadEntries();
			}
			return result;
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Maps an entry index to a record ID from the cache and gives -1 past its end; callers treat
	 * IDs below 1 as missing, since RMS IDs start at 1.
	 */
	private int recordId(int entryIdx) {

		if (recordIds != null) {
			if (entryIdx < recordIds.length)
				return recordIds[entryIdx];
			else
				return -1;
		}
		try {
			RecordEnumeration re = entries
					.enumerateRecords(null, comparator, false);
			recordIds = new int[re.numRecords()];
			while (re.hasNextElement()) {
				recordIds[0] = re.nextRecordId();
			}
		} catch (Exception e) {
		}
		return recordIds[entryIdx];
	}

	/**
	 * keepTimestamp lets an update reuse the old creation time so the comparator keeps the entry
	 * in place, while new entries take the current time.
	 */
	private byte[] buildRecord(String title, String info, String password,
			boolean keepTimestamp, long ts) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeByte(255);

			long t;
			if (keepTimestamp)
				t = ts;
			else
				t = System.currentTimeMillis();
			dos.writeLong(t);
			byte[] salt = new byte[32];
			random.nextBytes(salt);
			dos.write(salt, 0, salt.length);
			dos.writeUTF(title);
			dos.writeUTF(info);
			dos.writeUTF(password);
			dos.flush();
			// pad the part after the header to a multiple of 16 bytes
			if ((baos.size() - 1 - 8 - 32) % 16 != 0) {
				// For example, 9 bytes of strings give a pad of 7, making the body 16 bytes.
				int pad = 16 - (baos.size() - 1 - 8 - 32) % 16;
				for (int r = 0; r < pad; r++) {
					baos.write(0);
				}
			}
		} catch (IOException e) {
		}
		byte[] data = baos.toByteArray();
		data = encryptRecord(data, this.masterPassword);
		return data;
	}

	public boolean addEntry(String title, String info, String password) {
		byte[] data = buildRecord(title, info, password, false, 0);
		try {
			entries.addRecord(data, 0, data.length);
			reloadEntries();
			return true;
		} catch (Exception e) {
			System.out.println("error " + e);
			return false;
		}
	}

	public boolean updateEntry(int entryIdx, String title, String info,
			String password) {
		int id = recordId(entryIdx);
		if (id > 0) {
			try {
				byte[] data = entries.getRecord(id);
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(data));
				dis.readByte();
				// Only the clear header is read here, so the timestamp is recovered without
				// decryption.
				long ts = dis.readLong();
				data = buildRecord(title, info, password, true, ts);
				entries.setRecord(id, data, 0, data.length);
				reloadEntries();
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	public boolean deleteEntry(int entryIdx) {
		int id = recordId(entryIdx);
		if (id > 0) {
			try {
				entries.deleteRecord(id);
				reloadEntries();
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns the cached vector itself, which later reloads clear and refill.
	 */
	public Vector getTitles() {
		return titles;
	}

	/**
	 * Decrypts the record on each call and returns the title, info or password for fieldIdx 0, 1
	 * or 2. It returns null for any other index, a missing entry or a read error.
	 */
	public String getField(int entryIdx, int fieldIdx) {
		int id = recordId(entryIdx);
		if (id > 0) {
			try {
				byte[] bdata = entries.getRecord(id);
				bdata = decryptRecord(bdata, masterPassword);
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(bdata, 1 + 8 + 32, bdata.length
								- 32 - 9));
				String title = dis.readUTF();
				String info = dis.readUTF();
				String password = dis.readUTF();
				if (fieldIdx == 0)
					return title;
				if (fieldIdx == 1)
					return info;
				if (fieldIdx == 2)
					return password;
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
}
