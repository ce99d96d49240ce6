// Stand-in for the game's ServerLevel (net.minecraft.server.level): the server's level, with particles printed.
package net.minecraft.server.level;

import host.Out;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
	private final MinecraftServer server;

	public ServerLevel(MinecraftServer server) {
		super(false);
		this.server = server;
	}

	public MinecraftServer getServer() {
		return server;
	}

	public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
			double dx, double dy, double dz, double speed) {
		// Only prints the id and returns count; the game's sendParticles returns how many players
		// it reached.
		Out.line("particle", type.toString());
		return count;
	}
}
