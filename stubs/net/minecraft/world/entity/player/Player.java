// Stand-in for the game's Player (net.minecraft.world.entity.player): name, inventory, creative flags, messages.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import host.Out;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
	private final String name;
	private final Inventory inventory = new Inventory(this);
	public final InventoryMenu inventoryMenu = new InventoryMenu();
	/** Stand-in: creative mode (infinite materials, no block drops). */
	public boolean creative;

	/** The UUID is the offline-mode one for the name, so the server and client copies share it. */
	protected Player(Level level, String name) {
		super(EntityType.PLAYER, level);
		this.name = name;
		setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public String getPlainTextName() {
		return name;
	}

	public Inventory getInventory() {
		return inventory;
	}

	public ItemStack getMainHandItem() {
		return inventory.getSelectedItem();
	}

	public boolean isCreative() {
		return creative;
	}

	public boolean hasInfiniteMaterials() {
		return creative;
	}

	public boolean preventsBlockDrops() {
		return creative;
	}

	public void sendSystemMessage(Component message) {
		Out.message("chat", name, message.getString());
	}

	public void sendOverlayMessage(Component message) {
		Out.message("overlay", name, message.getString());
	}
}
