// Stand-in for the game's CollisionContext (net.minecraft.world.phys.shapes): who asks for a shape.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
	static CollisionContext empty() {
		return new CollisionContext() {
		};
	}
}
