package host;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/** Runs the launcher in a child JVM on some commands, as a user would from the README: for the job tests. */
public final class Launch {
	private Launch() {
	}

	/** Starts the game (fresh game dir, seed 1, fast bots), types these command lines and returns all it printed. */
	public static String run(String... commandLines) {
		try {
			Path dir = Files.createTempDirectory("jalsatro-game");
			Path log = dir.resolve("output.txt");
			Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
					"-cp", System.getProperty("java.class.path"), "-Dhost.gameDir=" + dir, "-Dhost.seed=1", "-Djalsatro.fastbots=true",
					"host.Launcher").redirectErrorStream(true).redirectOutput(log.toFile()).start();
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
}
