/*
 * Holds the client-side drawing state of one tavla table: game data, dice, interaction lists,
 * animation progress, and an optional bot villager with a speech bubble. Its lists are final, so
 * their contents can change but the list objects cannot be replaced.
 */
package dev.jalsatro.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Istemcide tavla masasinin cizim durumu: oyun, taslar, zarlar, etkilesimli
 * hamleler, secim ve animasyonlar.
 */
public class TavlaRenderState extends BlockEntityRenderState {
	public Direction facing = Direction.NORTH;

	// oyun
	public int[] board = new int[29];
	public int phase;
	public int current;
	public final List<int[]> dice = new ArrayList<>();
	// etkilesim
	public final List<Integer> selected = new ArrayList<>();
	public final List<Integer> targets = new ArrayList<>();
	public final List<Integer> sources = new ArrayList<>();
	public final List<Integer> last = new ArrayList<>();
	public final List<Component> tagLines = new ArrayList<>();
	public Component frameText;
	public boolean viewerBlack;
	public boolean frameBright;
	/**
	 * rollT and rollSide start at -1 rather than the default 0, as do moveT and hover below.
	 */
	public float rollT = -1f;
	public int rollSide = -1;
	public int rollSeq;
	public boolean ghostDice; // hayali zarlar
	public float time;
	public float moveT = -1f;
	public int animFrom, animTo, animSide;
	public int hover = -1;
	public boolean hoverStrong;
	// Bot koylu + konusma balonu.
	public boolean bot;
	public int botLook; // koylu gorunumu indeksi
	/**
	 * Created once with the table state and never replaced, since the field is final.
	 */
	public final VillagerRenderState villager = new VillagerRenderState();
	public @Nullable Component talk; // konusma balonu metni
	public float talkAge;
}
