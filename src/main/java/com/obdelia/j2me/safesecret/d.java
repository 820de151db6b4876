package com.obdelia.j2me.safesecret;

import org.bouncycastle.crypto.digests.SHA1Digest;

/** The SHA-1 digest SecretStore derives keys with, handed on to Bouncy Castle. */
final class d {
	private SHA1Digest digest = new SHA1Digest();

	void a() {
		digest.reset();
	}

	void a(byte[] in, int off, int len) {
		digest.update(in, off, len);
	}

	void a_2(byte[] out, int off) {
		digest.doFinal(out, off);
	}
}
