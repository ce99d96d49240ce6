package host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the launcher in a child JVM on some commands, as a user would from the README: for the job tests. */
public final class Launch {
	private Launch() {
	}

	/** Starts the game (fresh game dir, seed 1, fast bots), types these command lines and returns all it printed. */
	public static String run(String... commandLines) {
		try {
			return run(Files.createTempDirectory("jalsatro-game"), commandLines);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The same on this game dir (config and all kept), e.g. a second start of the same game. */
	public static String run(Path dir, String... commandLines) {
		return run(dir, List.of(), commandLines);
	}

	/** The same with extra JVM options, e.g. {@code -Djalsatro.tavlaauto=true}. */
	public static String run(List<String> jvmOptions, String... commandLines) {
		try {
			return run(Files.createTempDirectory("jalsatro-game"), jvmOptions, commandLines);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static String run(Path dir, List<String> jvmOptions, String... commandLines) {
		try {
			Path log = dir.resolve("output.txt");
			List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
					"-cp", System.getProperty("java.class.path"), "-Dhost.gameDir=" + dir, "-Dhost.seed=1", "-Djalsatro.fastbots=true"));
			command.addAll(jvmOptions);
			command.add("host.Launcher");
			Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
			try (OutputStream in = p.getOutputStream()) {
				in.write((String.join("\n", commandLines) + "\n").getBytes(StandardCharsets.UTF_8));
			}
			boolean ended = p.waitFor(120, TimeUnit.SECONDS);
			if (!ended) p.destroyForcibly().waitFor();
			String out = Files.readString(log, StandardCharsets.UTF_8);
			if (!ended) throw new AssertionError("the launcher did not end within 120 s:\n" + out);
			return out;
		} catch (IOException | InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs these commands (one a line) and fails on any [error] line or stack trace. */
	public static String runClean(String commands) {
		String out = run(commands.split("\n"));
		assertFalse(out.contains("[error]") || out.contains("\tat "), out);
		return out;
	}

	/** Each part is found after the one before it. */
	public static void inOrder(String out, String... parts) {
		int at = 0;
		for (String p : parts) {
			int i = out.indexOf(p, at);
			assertTrue(i >= 0, "missing, or out of order: " + p + "\n" + out);
			at = i + p.length();
		}
	}

	/** Each line is in the output. */
	public static void has(String out, String... lines) {
		for (String l : lines) assertTrue(out.contains(l), "missing <" + l + ">:\n" + out);
	}
}
