// Stand-in for the game's DamageSource (net.minecraft.world.damagesource): the cause of a hurt.
package net.minecraft.world.damagesource;

public class DamageSource {
}
