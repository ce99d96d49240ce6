/*
 * Carries the okey table's traffic between client and server. init must run at startup to register
 * both payload types and the server receiver. Each ActionPayload from a client is run through
 * handle on the server's task loop. handle drops it if the player is too far from the targeted
 * block or that block is not an OkeyTableBlockEntity, and otherwise passes action, a and b to the
 * block entity. HandPayload goes the other way and carries one seat's slot array.
 */
package dev.jalsatro.net;

import dev.jalsatro.block.OkeyTableBlockEntity;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * İnteraktif okey masasının ağ protokolü.
 *
 * İstemci eylemleri ActionPayload ile gönderir; sunucu oyuncunun masaya
 * yakınlığını denetleyip eylemi masanın BlockEntity'sine iletir.
 * El bilgisi sunucudan istemciye HandPayload ile gider.
 */
public final class OkeyNet {
    /**
     * The class holds only constants and static methods, so it is never instantiated.
     */
    private OkeyNet() { }

    // Eylem kodları
    public static final int MOVE = 1;
    public static final int DRAW = 2;
    public static final int TAKE_SIDE = 3;
    public static final int DISCARD = 4;
    public static final int FINISH = 5;
    public static final int INDICATOR = 6;
    public static final int SORT_RUNS = 7;
    public static final int SORT_PAIRS = 8;
    public static final int OPEN = 9;
    public static final int OPEN_PAIRS = 10;
    public static final int ISLE = 11;
    public static final int ISLE_ALL = 12;
    /**
     * Codes 20 to 26 form a separate group from the play codes 1 to 12. Every code reaches
     * handleAction unchanged as the action value, and this class does not check it.
     */
    public static final int CFG_MODE = 20;
    public static final int CFG_OKEY_START = 21;
    public static final int CFG_HANDS = 22;
    public static final int CFG_KATLA = 23;
    public static final int START = 24;
    public static final int STAND = 25;
    public static final int RESET = 26;

    public static void init() {
        PayloadTypeRegistry.clientboundPlay().register(HandPayload.TYPE, HandPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ActionPayload.TYPE, ActionPayload.CODEC);
        // Handling goes through server().execute, so the block entity is reached from the server's
        // own task loop rather than from the networking callback.
        ServerPlayNetworking.registerGlobalReceiver(ActionPayload.TYPE, (payload, ctx) ->
                ctx.server().execute(() -> handle(ctx.player(), payload)));
    }

    private static void handle(ServerPlayer player, ActionPayload p) {
        if (player.level() == null) return;
        // The squared distance from the block's centre is compared with 64, so a player more than
        // 8 blocks away is ignored, while one at exactly 8 still gets through.
        if (player.distanceToSqr(p.pos().getX() + 0.5, p.pos().getY() + 0.5,
                p.pos().getZ() + 0.5) > 64) return;
        if (player.level().getBlockEntity(p.pos()) instanceof OkeyTableBlockEntity be) {
            be.handleAction(player, p.action(), p.a(), p.b());
        }
    }

    /** Sunucu → istemci: oyuncunun el güncellemesi. */
    public record HandPayload(BlockPos pos, int seat, int[] slots)
            implements CustomPacketPayload {
        public static final Type<HandPayload> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("jalsatro", "okey_hand"));
        /**
         * Position, seat and slots are written in that order and read back in the same order.
         * Reading refuses a slot array longer than 64 entries.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, HandPayload> CODEC =
                StreamCodec.of((buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeVarInt(p.seat);
                    buf.writeVarIntArray(p.slots);
                }, buf -> new HandPayload(buf.readBlockPos(), buf.readVarInt(),
                        buf.readVarIntArray(64)));

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** İstemci → sunucu: tüm oyuncu eylemleri. */
    public record ActionPayload(BlockPos pos, int action, int a, int b)
            implements CustomPacketPayload {
        public static final Type<ActionPayload> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("jalsatro", "okey_action"));
        /**
         * a and b are plain integers whose meaning depends on the action code, and all four fields
         * after the position are varints.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ActionPayload> CODEC =
                StreamCodec.of((buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeVarInt(p.action);
                    buf.writeVarInt(p.a);
                    buf.writeVarInt(p.b);
                }, buf -> new ActionPayload(buf.readBlockPos(), buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
