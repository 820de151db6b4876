package com.obdelia.j2me.safesecret;

import java.security.SecureRandom;

/** The shared source of the salts SecretStore puts in its records. */
final class e {
	private static final e instance = new e();

	private SecureRandom random = new SecureRandom();

	static e a() {
		return instance;
	}

	void a(byte[] b) {
		random.nextBytes(b);
	}
}
