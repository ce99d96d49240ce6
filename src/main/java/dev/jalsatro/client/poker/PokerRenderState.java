/*
 * Holds everything the table renderer draws in one frame. Cards, chips, texts and felt rings are
 * kept as lists of small records, alongside per-seat villager render states, look values and bot
 * flags. The lists and arrays are final, so they are allocated once for each state object. The
 * constructor fills every villager slot.
 */
package dev.jalsatro.client.poker;

import dev.jalsatro.block.PokerTableBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/** Everything the table renderer draws for one frame. */
public class PokerRenderState extends BlockEntityRenderState {
    /** A card's transform and id. */
    public record CardDraw(Matrix4f m, int id) {}
    /**
     * A chip at a point in the table frame, with its denomination. The top and bottom flags are
     * carried through for the renderer.
     */
    public record ChipDraw(float x, float y, float z, int denom,
                           boolean top, boolean bottom) {}
    /**
     * A text placed by a full transform, with its colour, a scale and a brightness flag.
     */
    public record TextDraw(Matrix4f m, Component text, int color, boolean bright,
                           float scale) {}
    /**
     * A ring on the felt, given only by x, z, a radius and a colour, with no height.
     */
    public record Ring(float x, float z, float r, int color) {}

    public Direction facing = Direction.NORTH;
    public float time;
    public int mode;
    public boolean playing;
    /**
     * This defaults to the static card face texture.
     */
    public Identifier cardTex = CardFaces.STATIC;
    public final List<CardDraw> cards = new ArrayList<>();
    public final List<ChipDraw> chips = new ArrayList<>();
    public final List<TextDraw> texts = new ArrayList<>();
    public final List<Ring> rings = new ArrayList<>();
    public int deck;
    /** Which seat holds the dealer button. */
    public int buttonSeat = -1;

    /**
     * The default of -1 is not a seat index.
     */
    public int viewer = -1;
    public boolean dealer;
    public int dealerLook;
    public final VillagerRenderState dealerState = new VillagerRenderState();
    /**
     * The per-seat arrays are sized by the table's seat count and are indexed by seat.
     */
    public final boolean[] bot = new boolean[PokerTableBlockEntity.SEATS];
    public final int[] look = new int[PokerTableBlockEntity.SEATS];
    public final VillagerRenderState[] villager = new VillagerRenderState[PokerTableBlockEntity.SEATS];

    // speech bubbles and name tags, seven slots
    public final @Nullable Component[] talk = new Component[7];
    /**
     * The age of each speech bubble, indexed like talk.
     */
    public final float[] talkAge = new float[7];
    public final @Nullable Component[] tag = new Component[7];

    /**
     * Fills every seat's villager slot so that none of them is null. The dealer keeps its own
     * separate state in dealerState.
     */
    public PokerRenderState() {
        for (int i = 0; i < PokerTableBlockEntity.SEATS; i++) villager[i] = new VillagerRenderState();
    }
}
