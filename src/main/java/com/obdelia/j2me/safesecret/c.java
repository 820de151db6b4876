package com.obdelia.j2me.safesecret;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/** The AES block cipher SecretStore encrypts entries with, handed on to Bouncy Castle. */
final class c {
	private AESEngine engine = new AESEngine();

	void a(boolean encrypt, byte[] key) {
		engine.init(encrypt, new KeyParameter(key));
	}

	void a(byte[] in, int inOff, byte[] out, int outOff) {
		engine.processBlock(in, inOff, out, outOff);
	}
}
