/*
 * JUnit rule that starts a stub content server in a separate Java process before each test and
 * stops it after. Every line the server prints after its start banner is collected in requests.
 * await lets a Robolectric test wait on background work by running the main looper while real time
 * passes.
 */
package com.zalralor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs stubs/server/ContentServer.java on the configured port for one test, and records the
 * requests it prints.
 */
public class StubServer extends ExternalResource {

	/**
	 * The port here must match the one passed to the server process in before().
	 */
	public static final String BASE = "http://127.0.0.1:8540";
	/**
	 * Filled by the reader thread while tests read it, hence a concurrent list.
	 */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private Process process;

	@Override
	public void before() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Runs the .java source file directly with the test JVM's own java binary. stderr is
		// merged into the output, so error lines also end up in requests.
		process = new ProcessBuilder(java, "stubs/server/ContentServer.java", "8540").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String first = out.readLine();
		// Blocks until the first line. Anything other than the banner, or an immediate exit, fails
		// the test at once.
		if (first == null || !first.startsWith("Content server")) {
			throw new IllegalStateException("Content server did not start: " + first);
		}
		// The loop ends when the stream closes once the process is destroyed; read errors just
		// stop collection.
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null; ) {
					requests.add(line);
				}
			} catch (Exception ignored) {
			}
		});
		// A daemon, so a stuck read cannot keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public void after() {
		// Waiting for exit ensures the port is free before the next test starts another server.
		// Tests may also call this mid-test to cut the server off.
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException ignored) {
		}
	}

	/**
	 * Runs the main looper, and its delayed messages, until the condition holds.
	 */
	public static void await(BooleanSupplier condition, int seconds) {
		// Deadline in real time, e.g. 10 seconds is now plus 10000 ms.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out");
			}
			// Advances the main looper by 50 ms, so posted and delayed callbacks run. The 20 ms
			// real sleep below gives background threads time to progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
