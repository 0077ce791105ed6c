package in.quasafen.conversations.utils;

import android.os.Build;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * The SecureRandom of Android 4.1 to 4.3 (API 16 to 18) can hand out weak numbers. There,
 * apply() puts a provider first whose SecureRandom reads the system's /dev/urandom, so every
 * new SecureRandom of the app comes from it. Every other version is left alone.
 */
public final class PRNGFixes {

	private static final String URANDOM = "/dev/urandom";

	private PRNGFixes() {
	}

	public static void apply() {
		if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT > 18) {
			return;
		}
		// A second call finds the provider in place and changes nothing.
		Security.insertProviderAt(new UrandomProvider(), 1);
	}

	private static class UrandomProvider extends Provider {
		private static final long serialVersionUID = 1L;

		UrandomProvider() {
			super("QuasafenUrandom", 1.0, "SecureRandom read from " + URANDOM);
			put("SecureRandom.SHA1PRNG", UrandomSecureRandom.class.getName());
		}
	}

	/** Built by the provider through its name, so it stays public with a public constructor. */
	public static class UrandomSecureRandom extends SecureRandomSpi {
		private static final long serialVersionUID = 1L;
		private static DataInputStream sUrandom;

		@Override
		protected void engineSetSeed(byte[] seed) {
			// the kernel seeds its own pool: a caller's seed is not needed
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			synchronized (UrandomSecureRandom.class) {
				try {
					if (sUrandom == null) {
						sUrandom = new DataInputStream(new FileInputStream(URANDOM));
					}
					sUrandom.readFully(bytes);
				} catch (IOException e) {
					throw new SecurityException("Could not read " + URANDOM, e);
				}
			}
		}

		@Override
		protected byte[] engineGenerateSeed(int size) {
			byte[] seed = new byte[size];
			engineNextBytes(seed);
			return seed;
		}
	}
}
