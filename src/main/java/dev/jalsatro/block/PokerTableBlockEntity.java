package dev.jalsatro.block;

import dev.jalsatro.JalsatroBlocks;
import dev.jalsatro.JalsatroSounds;
import dev.jalsatro.entity.SeatEntity;
import dev.jalsatro.net.PokerNet;
import dev.jalsatro.poker.Blackjack;
import dev.jalsatro.poker.BlackjackBot;
import dev.jalsatro.poker.Cards;
import dev.jalsatro.poker.Chips;
import dev.jalsatro.poker.HandEval;
import dev.jalsatro.poker.PokerBot;
import dev.jalsatro.poker.PokerGame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Poker / blackjack table: seats, villager bots, clocks, dealer talk and payouts.
 * Poker / blackjack masası: koltuklar, köylü botlar, saatler, krupiye sözleri ve ödemeler.
 *
 * All table state is here; {@link PokerGame} and {@link Blackjack} hold the rules.
 */
public class PokerTableBlockEntity extends BlockEntity {

	public static final int SEATS = 6;
	/**
	 * The dealer is speaker index 6, right after the six seats. That is why the talk arrays have
	 * SEATS + 1 entries.
	 */
	public static final int DEALER = 6;

	// --- config / yapılandırma ---

	/** 0 = poker (Texas Hold'em), 1 = blackjack. */
	public static final int MODE_POKER = 0, MODE_BJ = 1;

	/**
	 * Currency: 0 = emerald, 1 = diamond. One choice for the whole table.
	 * Para birimi: 0 = zümrüt, 1 = elmas. Masaya tek seçim.
	 */
	public static final int CUR_EMERALD = 0, CUR_DIAMOND = 1;

	/** Buy-in levels in items (1 item = 10 chips). */
	public static final int[] BUYINS = {5, 10, 16, 20, 32, 64};

	/** Poker blinds, SB/BB pairs. */
	public static final int[][] BLINDS = {{5, 10}, {10, 20}, {25, 50}, {50, 100}};

	/** Blackjack bet minimums; maximum is always 10x. */
	public static final int[] BJ_MINS = {10, 20, 50, 100};

	// --- phases / aşamalar ---

	public static final int LOBBY = 0, PLAYING = 1;

	// play stages / oyun aşamaları

	public static final int ST_IDLE = 0, ST_WAIT = 1, ST_SHUFFLE = 2, ST_DEAL = 3, ST_ACT = 4,
			ST_RUNOUT = 5, ST_SHOW = 6, ST_BET = 10, ST_INSURE = 11, ST_PLAY = 12, ST_DEALER = 13,
			ST_SETTLE = 14;

	/** Timings in ticks. / Süreler tik cinsinden. */
	public static final int GAP = 5, FLY = 8, ACT_TICKS = 600, INSURE_TICKS = 300,
			BET_TICKS = 400, SHUFFLE_TICKS = 34, BJ_SHUFFLE_TICKS = 70, SHOW_HOLD = 80,
			SETTLE_HOLD = 90, RUNOUT_GAP = 26;

	/** Bot delays shrink to a quarter in fast mode. */
	private static int d(int ticks) {
		// In fast mode a delay becomes a quarter, but never less than 1. For example, d(20) = 5
		// and d(3) = 1.
		return FAST ? Math.max(1, ticks / 4) : ticks;
	}

	// --- table talk / masa kültürü ---
	// Talk categories and how many lines each has. / Konuşma kategorileri ve satır sayıları.
	public static final String[] TALK_CATS = {
			"greet", "shuffle", "slow", "bj_stand_low", "bj_stand_16", "bj_hit_high", "bj_bust",
			"bj_blackjack", "bj_dealer_bust", "bj_dealer_bj", "bj_double", "bj_split", "bj_insurance",
			"bj_house", "bj_push", "bj_high_bust", "pk_allin", "pk_bigpot", "pk_weak_win",
			"pk_fold_again", "pk_bad_beat", "bot_bust", "bot_win", "bot_lose", "bot_raise", "bot_fold",
			"bot_bluff", "bot_bj_bust", "bot_takeover", "bj_stand_17"
	};
	/**
	 * TALK_COUNT runs parallel to TALK_CATS, and the T_ constants are indices into both. The three
	 * must stay aligned.
	 */
	public static final int[] TALK_COUNT = {
			4, 4, 8, 5, 6, 5, 5, 4, 4, 3, 4, 3, 3, 4, 3, 4, 4, 3, 3, 3, 3, 4, 4, 4, 4, 3, 3, 3, 3, 4
	};
	public static final int T_GREET = 0, T_SHUFFLE = 1, T_SLOW = 2, T_BJ_STAND_LOW = 3, T_BJ_STAND_16 = 4,
			T_BJ_HIT_HIGH = 5, T_BJ_BUST = 6, T_BJ_BLACKJACK = 7, T_BJ_DEALER_BUST = 8,
			T_BJ_DEALER_BJ = 9, T_BJ_DOUBLE = 10, T_BJ_SPLIT = 11, T_BJ_INSURANCE = 12,
			T_BJ_HOUSE = 13, T_BJ_PUSH = 14, T_BJ_HIGH_BUST = 15, T_PK_ALLIN = 16, T_PK_BIGPOT = 17,
			T_PK_WEAK_WIN = 18, T_PK_FOLD_AGAIN = 19, T_PK_BAD_BEAT = 20, T_BOT_BUST = 21,
			T_BOT_WIN = 22, T_BOT_LOSE = 23, T_BOT_RAISE = 24, T_BOT_FOLD = 25, T_BOT_BLUFF = 26,
			T_BOT_BJ_BUST = 27, T_BOT_TAKEOVER = 28, T_BJ_STAND_17 = 29;
	public static final int TALK_TICKS = 80;
	private static final boolean AUTO = Boolean.getBoolean("jalsatro.tavlaauto");

	// --- setup (lobby) / hazırlık ---
	private int mode = MODE_POKER, currency = CUR_EMERALD, buyInIdx = 1, blindIdx = 0, bjMinIdx = 0;

	/** Bit i set ⇒ seat i is filled with a villager bot when empty.
	 *  / Bit set ise o koltuğa köylü botu oturtulur. */
	private int botMask = 0b111111;

	/** All six bots wanted / Hepsi bot istiyor. */
	public static final int ALL_BOTS = 0b111111;

	// --- live / canlı ---
	private int phase = LOBBY;
	private int stage = ST_IDLE;
	private long stageStart;
	private long actStart; // when the current seat's clock runs from / sıra saati bundan sayar
	private long readyAt;     // animation synchronization / animasyon senkronu
	private long payAt;
	private int boardShown;   // public cards to show: 0,3,4,5 / görünür açık kart sayısı

	// --- seats / koltuklar ---
	private final UUID[] humans = new UUID[SEATS];
	private final String[] names = {"", "", "", "", "", ""};
	private final boolean[] bots = new boolean[SEATS];
	private final int[] botName  = new int[SEATS];  // index into BOT_NAMES
	private final int[] botLook  = new int[SEATS];
	private final int[] botStyle = new int[SEATS];            // 0-99
	private final int[] botCooldown = new int[SEATS];
	private final int[] chips = new int[SEATS];               // integer chips / tam chip
	private final boolean[] bought = new boolean[SEATS];       // bought in / oyuna girdi
	private final boolean[] ready = new boolean[SEATS];        // betting round / bahis turu
	private final int[] rebet = new int[SEATS];               // last bet / önceki bahis
	private final int[] foldStreak = new int[SEATS];           // poker
	private int host = -1;
	// currency owed to offline players, paid when they are back / çevrimdışı oyunculara borç
	private final Map<UUID, int[]> pending = new HashMap<>();

	// --- engines / motorlar ---
	private final PokerGame poker = new PokerGame(chips);
	private final Blackjack bj = new Blackjack(chips);

	// --- speech / konuşma ---
	private final int[] talkLine = {-1, -1, -1, -1, -1, -1, -1};
	private final long[] talkStart = new long[SEATS + 1];
	private final List<long[]> pendingTalk = new ArrayList<>();
	// last line per category across ALL speakers / kategori başına son satır
	private final int[] lastLineOf = new int[TALK_CATS.length];
	private final int[] talkArg = new int[SEATS + 1]; // numeric facts / sayı argümanı (%1)
	private long lastTalk = -1000, lastDealerTalk = -1000;
	private int slowTaunts;
	private Random rng = new Random();
	private static final boolean FAST = Boolean.getBoolean("jalsatro.fastbots");
	private long botWake;
	private long emptySince = -1;
	private long firstBetTick = -1;
	private long resetConfirmUntil = -1;  // window for the confirming second press / onay için ikinci basma penceresi
	private boolean resetPending;         // reset seçildi, el bitince uygulanacak / queued until hand ends
	private final UUID[] holeOwner = new UUID[SEATS];        // who this hand's hole cards were dealt to
	// Per-seat action flood budget, refilled by one every 2 ticks. / Akıtma sınırı.
	private final int[] actionBudget = {30, 30, 30, 30, 30, 30};
	private final int[] sentHole = {-1, -1, -1, -1, -1, -1}; // last handNo sent per seat / sync tag

	/** True while the table is being saved to disk; secrets are written only then. */
	private boolean writingDisk;

	/** "Waiting for players" is said once per wait, not per tick. */
	private boolean waitAnnounced;
	private final boolean[] brokeWarned = new boolean[SEATS];
	private final int[] shownChips = new int[SEATS];

	public PokerTableBlockEntity(BlockPos pos, BlockState state) {
		super(JalsatroBlocks.POKER_TABLE_ENTITY, pos, state);
		Arrays.fill(lastLineOf, -1);
	}

	// =========================================================================
	// Accessors / Erişimciler
	// =========================================================================

	public int mode() { return mode; }
	public int currency() { return currency; }
	public int buyIn() { return BUYINS[buyInIdx]; }
	public int buyInIdx() { return buyInIdx; }
	public int blindIdx() { return blindIdx; }
	public int bjMinIdx() { return bjMinIdx; }
	public int botMask() { return botMask; }
	public boolean botWanted(int s) { return (botMask >> s & 1) != 0; }
	/** Any villager seats wanted / Köylü var mı. */
	public boolean villagers() { return botMask != 0; }
	public int phase() { return phase; }
	public int stage() { return stage; }
	public long betStart() { return firstBetTick; }
	public long stageStart() { return stageStart; }
	public long actStart() { return actStart; }
	public long readyAt() { return readyAt; }
	public long payAt() { return payAt; }
	public int boardShown() { return boardShown; }
	public PokerGame poker() { return poker; }
	public Blackjack bj() { return bj; }
	public int host() { return host; }
	public @Nullable UUID human(int s) { return humans[s]; }
	public boolean bot(int s) { return bots[s]; }
	public int botLook(int s) { return botLook[s]; }
	public boolean bought(int s) { return bought[s]; }
	public boolean ready(int s) { return ready[s]; }
	public int rebet(int s) { return rebet[s]; }
	/**
	 * Chip count to show: on the client the synced copy (winnings held back
	 * until paid out), on the server the real count.
	 * Gösterilecek fiş sayısı: istemcide eşitlenen kopya, sunucuda gerçek sayı.
	 */
	public int chipsShown(int s) {
		// On the client, shownChips holds the synced count, which may be lower than the real one
		// while a payout is hidden.
		return level != null && level.isClientSide() ? shownChips[s] : chips[s];
	}
	public String name(int s) {
		return bots[s] ? OkeyTableBlockEntity.BOT_NAMES[botName[s] % OkeyTableBlockEntity.BOT_NAMES.length] : names[s];
	}
	public int talkLine(int i) { return talkLine[i]; }
	public long talkStart(int i) { return talkStart[i]; }
	public int talkArg(int i) { return talkArg[i]; }

	public int seatOf(@Nullable UUID id) {
		if (id == null) return -1;
		for (int s = 0; s < SEATS; s++) if (id.equals(humans[s])) return s;
		return -1;
	}
	public boolean participant(int s) { return bots[s] || (humans[s] != null && bought[s]); }

	public Direction facing() {
		return getBlockState().getValue(PokerTableBlock.FACING);
	}

	public BlockPos chairPos(int s) {
		return PokerTableBlock.chairPos(worldPosition, facing(), s);
	}

	/**
	 * The seat index of a chair block of this table, or -1 if it belongs to no seat.
	 * Bu masanın sandalyesi değilse -1.
	 */
	public int seatForChair(BlockPos chair) {
		for (int s = 0; s < SEATS; s++) if (chairPos(s).equals(chair)) return s;
		return -1;
	}

	/**
	 * Walks from a chair to its table's block entity, if the chair is one of its seats.
	 * Sandalyeden masaya.
	 */
	public static @Nullable PokerTableBlockEntity forChair(Level level, BlockPos chair) {
		BlockState cs = level.getBlockState(chair);
		if (!cs.is(JalsatroBlocks.CHAIR)) return null;
		// The table is the block the chair faces. masterPos finds the table's main block, and
		// seatForChair rejects a chair that belongs to no seat of that table.
		BlockPos t = chair.relative(cs.getValue(ChairBlock.FACING));
		BlockState ts = level.getBlockState(t);
		if (!(ts.getBlock() instanceof PokerTableBlock)) return null;
		BlockPos master = PokerTableBlock.masterPos(t, ts);
		if (level.getBlockEntity(master) instanceof PokerTableBlockEntity be
				&& be.seatForChair(chair) >= 0) return be;
		return null;
	}

	/** The item the table plays for. */
	public Item currencyItem() {
		return currency == CUR_DIAMOND ? Items.DIAMOND : Items.EMERALD;
	}

	// =========================================================================
	// Sitting / Oturma
	// =========================================================================

	/** Sits the player on the nearest free chair, preferring empty seats over bot seats. */
	public void sitNearest(ServerLevel level, Player player) {
		int best = -1;
		double bestD = Double.MAX_VALUE;
		for (int s = 0; s < SEATS; s++) {
			if (!seatFree(level, s)) continue;
			BlockPos c = chairPos(s);
			double dd = player.distanceToSqr(c.getX() + 0.5, c.getY(), c.getZ() + 0.5);
			// Adding 1000 to the squared distance puts a bot chair behind any empty chair within
			// about 31 blocks.
			if (bots[s]) dd += 1000.0;   // empty seat beats a bot chair / boş koltuk bot koltuğuna üstün
			if (dd < bestD) { bestD = dd; best = s; }
		}
		if (best < 0) {
			player.sendOverlayMessage(Component.translatable("jalsatro.poker.msg.no_free_seat"));
			return;
		}
		trySit(level, player, best);
	}

	private boolean seatFree(ServerLevel level, int s) {
		BlockPos c = chairPos(s);
		if (!level.getBlockState(c).is(JalsatroBlocks.CHAIR)) return false;
		return occupant(level, s) == null;
	}

	private @Nullable Entity occupant(ServerLevel level, int s) {
		for (SeatEntity e : level.getEntitiesOfClass(SeatEntity.class, new AABB(chairPos(s)))) {
			Entity p = e.getFirstPassenger();
			if (p != null) return p;
		}
		return null;
	}

	/** Mounts the player on an invisible seat entity at this chair. */
	public void trySit(ServerLevel level, Player player, int s) {
		if (s < 0) return;
		BlockPos c = chairPos(s);
		BlockState st = level.getBlockState(c);
		if (!st.is(JalsatroBlocks.CHAIR)) return;
		if (player.getVehicle() instanceof SeatEntity) return; // already sitting / zaten oturuyor
		if (occupant(level, s) != null) {
			player.sendOverlayMessage(Component.translatable("jalsatro.poker.msg.seat_taken"));
			return;
		}
		SeatEntity seat = SeatEntity.create(level, c, st.getValue(ChairBlock.FACING));
		level.addFreshEntity(seat);
		player.startRiding(seat, true, true);
	}

	/** Compares who sits on each chair with the seat records and handles joins and leaves. */
	private void scanSeats(ServerLevel level) {
		// Whoever rides the chair's seat entity decides the seat. A leave is handled before a
		// join, so a swap resolves in one tick.
		for (int s = 0; s < SEATS; s++) {
			Entity occ = occupant(level, s);
			UUID now = occ instanceof ServerPlayer p ? p.getUUID() : null;
			if (Objects.equals(now, humans[s])) continue;
			if (humans[s] != null) onLeave(level, s);
			if (now != null) onJoin(level, s, (ServerPlayer) occ);
		}
	}

	private void onJoin(ServerLevel level, int s, ServerPlayer p) {
		humans[s] = p.getUUID();
		names[s] = p.getPlainTextName();
		bought[s] = false;
		chips[s] = 0;
		ready[s] = false;
		rebet[s] = 0;
		foldStreak[s] = 0;
		brokeWarned[s] = false;
		sentHole[s] = -1;
		emptySince = -1;
		if (host < 0) host = s;
		payPending(level, p);
		if (bots[s]) { // a human sat on the bot's chair / bir insan botun koltuğuna oturdu
			// The bot's name must be read before removeBot. After it, name(s) returns the human's
			// name.
			String old = name(s);
			removeBot(level, s);
			tellTable(level, Component.translatable("jalsatro.poker.msg.took_seat", names[s], old)
					.withStyle(ChatFormatting.YELLOW), false);
		}
		if (phase == LOBBY) {
			p.sendOverlayMessage(Component.translatable(host == s
					? "jalsatro.poker.msg.sat_host" : "jalsatro.poker.msg.sat").withStyle(ChatFormatting.GREEN));
		} else {
			// joining a running game buys in right away / oyun sürerken oturan hemen alım yapar
			buyIn(level, p, s);
		}
		sync();
	}

	/** Player left the seat: cash out and free it. */
	private void onLeave(ServerLevel level, int s) {
		UUID id = humans[s];
		String who = names[s];
		if (phase == PLAYING) {
			// The engine is told of the leave before the seat's chips are cashed out and zeroed.
			if (mode == MODE_POKER) poker.leave(s, rng);
			else bj.leave(s);
		}
		cashOut(level, s, id, who);
		humans[s] = null;
		names[s] = "";
		bought[s] = false;
		ready[s] = false;
		if (host == s) {
			host = -1;
			// The host moves to the lowest occupied seat, or -1 if the table is empty.
			for (int i = 0; i < SEATS; i++) if (humans[i] != null && host < 0) host = i;
		}
		if (phase == PLAYING) {
			tellTable(level, Component.translatable("jalsatro.poker.msg.left", who)
					.withStyle(ChatFormatting.GRAY), false);
			afterSeatVacated(level);
		}
		sync();
	}

	private void removeBot(ServerLevel level, int s) {
		if (!bots[s]) return;
		if (phase == PLAYING) {
			if (mode == MODE_POKER) poker.leave(s, rng);
			else bj.leave(s);
		}
		bots[s] = false; chips[s] = 0; talkLine[s] = -1; puff(level, s);
		if (phase == PLAYING) afterSeatVacated(level);
	}

	/** Moves the table clocks on after a seat left during a hand. */
	private void afterSeatVacated(ServerLevel level) {
		long now = level.getGameTime();

		if (mode == MODE_POKER) {
			if (poker.street == PokerGame.SHOWDOWN) {
				// the leave ended the hand / ayrılış eli bitirdi
				if (stage == ST_ACT || stage == ST_DEAL) pokerHandResolved(level);
			} else if (stage == ST_ACT) {
				// catch the display up with the board and hand the turn on
				// / görünen kartları yetiştir, sırayı devret
				if (poker.boardCount != boardShown) {
					int added = poker.boardCount - boardShown;
					boardShown = poker.boardCount;
					// This uses the same delay rule as afterPokerMove, so a leave that opens new
					// board cards waits for them too.
					readyAt = now + 18 + added * 5L + 8;
				} else {
					readyAt = Math.max(readyAt, now + 4);
				}
				actStart = readyAt;
				slowTaunts = 0;
				botWake = readyAt + d(20 + rng.nextInt(20));
				notifyTurn(level);
			}
		} else {
			if (stage == ST_PLAY) {
				bjAfterMove(level, -1, 0, false);
			} else if (stage == ST_INSURE) {
				bjAfterInsurance(level);
			}
		}
	}

	private void puff(ServerLevel level, int s) {
		BlockPos c = chairPos(s);
		level.sendParticles(ParticleTypes.POOF,
				c.getX() + 0.5, c.getY() + 1.1, c.getZ() + 0.5, 8, 0.2, 0.3, 0.2, 0.01);
	}

	// =========================================================================
	// Bots / Botlar
	// =========================================================================

	private int pickBotName() {
		// The code tries 30 times for a name no other bot uses, then accepts a duplicate.
		for (int tries = 0; tries < 30; tries++) {
			int n = rng.nextInt(OkeyTableBlockEntity.BOT_NAMES.length);
			boolean used = false;
			for (int s = 0; s < SEATS; s++) if (bots[s] && botName[s] == n) used = true;
			if (!used) return n;
		}
		return rng.nextInt(OkeyTableBlockEntity.BOT_NAMES.length);
	}

	/** Seats a bot on every wanted, empty chair whose cooldown has run out. */
	private void fillBots(ServerLevel level) {
		for (int s = 0; s < SEATS; s++) {
			if (humans[s] != null || bots[s] || !botWanted(s)) continue;
			if (botCooldown[s] > 0) {
				botCooldown[s]--;
			} else if (level.getBlockState(chairPos(s)).is(JalsatroBlocks.CHAIR) && occupant(level, s) == null) {
				bots[s] = true;
				botName[s] = pickBotName();
				// The look is packed as profession index × 8 + biome index.
				botLook[s] = rng.nextInt(OkeyTableBlockEntity.PROFESSIONS.length) * 8
						+ rng.nextInt(OkeyTableBlockEntity.BIOMES.length);
				botStyle[s] = rng.nextInt(100);
				// A new bot brings the table's buy-in in chips, for example 10 items = 100 chips.
				chips[s] = buyIn() * 10;
				foldStreak[s] = 0;
				puff(level, s);
			}
		}
	}

	private static int countItem(Inventory inv, Item item) {
		int n = 0;
		for (int i = 0; i < inv.getContainerSize(); i++) {
			ItemStack st = inv.getItem(i);
			if (st.is(item)) n += st.getCount();
		}
		return n;
	}

	private static void removeItem(Inventory inv, Item item, int amount) {
		for (int i = 0; i < inv.getContainerSize() && amount > 0; i++) {
			ItemStack st = inv.getItem(i);
			if (st.is(item)) {
				int take = Math.min(amount, st.getCount());
				st.shrink(take);
				amount -= take;
			}
		}
		inv.setChanged();
	}

	// =========================================================================
	// Money / Ekonomi
	// =========================================================================

	private Component currencyName(int n) {
		return Component.translatable(currency == CUR_DIAMOND
				? "jalsatro.poker.ui.diamond_n" : "jalsatro.poker.ui.emerald_n", n);
	}

	private boolean buyIn(ServerLevel level, ServerPlayer p, int s) {
		int cost = buyIn();
		Inventory inv = p.getInventory();
		if (!p.isCreative() && countItem(inv, currencyItem()) < cost) {
			p.sendSystemMessage(Component.translatable("jalsatro.poker.msg.need_money", currencyName(cost))
					.withStyle(ChatFormatting.RED));
			return false;
		}
		if (!p.isCreative()) removeItem(inv, currencyItem(), cost);
		// Each item is worth 10 chips. Creative players get chips without paying.
		chips[s] += cost * 10;
		bought[s] = true;
		brokeWarned[s] = false;
		p.sendSystemMessage(Component.translatable("jalsatro.poker.msg.bought",
				currencyName(cost), chips[s]).withStyle(ChatFormatting.GREEN));
		level.playSound(null, chairPos(s), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, .6f, .8f);
		return true;
	}

	private void cashOut(ServerLevel level, int s, @Nullable UUID id, String who) {
		int c = chips[s];
		// Chips are zeroed before the early return, so a seat with no known owner just loses them.
		chips[s] = 0;
		if (id == null || c <= 0) return;
		// Ten chips buy back one item, and the remainder stays at the table as a tip. For example,
		// 137 chips pay 13 items with a tip of 7.
		int units = c / 10;
		int tip = c % 10;
		ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
		if (units > 0) giveItems(level, id, currency, units);
		if (p != null) {
			if (units > 0) p.sendSystemMessage(Component.translatable("jalsatro.poker.msg.cashed",
					c, currencyName(units)).withStyle(ChatFormatting.GREEN));
			if (tip > 0) p.sendSystemMessage(Component.translatable("jalsatro.poker.msg.tip", tip)
					.withStyle(ChatFormatting.GRAY));
		}
	}

	private void giveItems(ServerLevel level, UUID id, int cur, int units) {
		ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
		if (p == null) {
			// An offline player's winnings are kept per currency: index 0 for emerald, 1 for
			// diamond. setChanged makes sure the debt is saved.
			int[] owed = pending.computeIfAbsent(id, k -> new int[2]);
			owed[cur] += units;
			setChanged();
			return;
		}
		Item item = cur == CUR_DIAMOND ? Items.DIAMOND : Items.EMERALD;
		while (units > 0) {
			// Items are handed over in stacks of at most 64.
			int n = Math.min(64, units);
			p.getInventory().placeItemBackInInventory(new ItemStack(item, n));
			units -= n;
		}
	}

	private void payPending(ServerLevel level, ServerPlayer p) {
		// The entry is removed before paying, so a debt is paid only once.
		int[] owed = pending.remove(p.getUUID());
		if (owed == null) return;
		for (int cur = 0; cur < 2; cur++) {
			if (owed[cur] <= 0) continue;
			int n = owed[cur];
			Item item = cur == CUR_DIAMOND ? Items.DIAMOND : Items.EMERALD;
			while (n > 0) {
				int k = Math.min(64, n);
				p.getInventory().placeItemBackInInventory(new ItemStack(item, k));
				n -= k;
			}
			p.sendSystemMessage(Component.translatable("jalsatro.poker.msg.owed",
					Component.translatable(cur == CUR_DIAMOND ? "jalsatro.poker.ui.diamond_n" : "jalsatro.poker.ui.emerald_n", owed[cur]))
					.withStyle(ChatFormatting.GREEN));
		}
		setChanged();
	}

	// =========================================================================
	// Packet intake — validate, dispatch / Paket girişi.
	// =========================================================================

	public void handleAction(ServerPlayer player, int action, int a, int b) {
		if (!(level instanceof ServerLevel sl)) return;
		int seat = seatOf(player.getUUID());
		if (seat < 0) {
			// not seated at this table: only standing up is allowed / oturmayan yalnızca kalkabilir
			if (action == PokerNet.LEAVE && player.getVehicle() instanceof SeatEntity) {
				player.stopRiding();
			} else {
				player.sendOverlayMessage(Component.translatable("jalsatro.poker.msg.sit_first"));
			}
			return;
		}
		// The budget is only spent by seated players. Unseated ones were turned away above.
		if (actionBudget[seat] <= 0) return;
		actionBudget[seat]--;
		long now = sl.getGameTime();

		switch (action) {
			// ---- lobby / lobi ----
			case PokerNet.CFG_MODE, PokerNet.CFG_CURRENCY, PokerNet.CFG_BUYIN, PokerNet.CFG_BLINDS,
					PokerNet.CFG_BJMIN, PokerNet.CFG_BOTS, PokerNet.START -> {
				if (phase != LOBBY) return;
				if (seat != host) {
					player.sendOverlayMessage(Component.translatable("jalsatro.poker.msg.host_only",
							host >= 0 ? names[host] : "?"));
					return;
				}
				switch (action) {
					case PokerNet.CFG_MODE -> mode = a == 1 ? MODE_BJ : MODE_POKER;
					// Any value but 1 means emeralds. The same applies to mode on the line above.
					case PokerNet.CFG_CURRENCY -> currency = a == 1 ? CUR_DIAMOND : CUR_EMERALD;
					case PokerNet.CFG_BUYIN -> buyInIdx = Math.max(0, Math.min(BUYINS.length - 1, a));
					case PokerNet.CFG_BLINDS -> blindIdx = Math.max(0, Math.min(BLINDS.length - 1, a));
					case PokerNet.CFG_BJMIN -> bjMinIdx = Math.max(0, Math.min(BJ_MINS.length - 1, a));
					case PokerNet.CFG_BOTS -> {
						// An index from 0 to 5 toggles one seat. 6 turns on all bots, and any
						// other value turns them all off.
						if (a >= 0 && a < SEATS) botMask ^= 1 << a;
						else botMask = a == 6 ? ALL_BOTS : 0;
					}
					default -> startGame(sl, player);                                            // start
				}
				click(sl);
				sync();
			}
			// ---- stand up / kalk ----
			case PokerNet.LEAVE -> player.stopRiding();
			// ---- reset / sıfırla ----
			case PokerNet.RESET -> {
				if (phase == LOBBY) return;
				if (seat != host) {
					player.sendOverlayMessage(Component.translatable("jalsatro.poker.msg.host_only",
							host >= 0 ? names[host] : "?"));
					return;
				}
				// the first press only arms the reset / ilk basış yalnızca onay ister
				if (now > resetConfirmUntil) {
					// 100 ticks is the confirmation window. A second press after it expires only
					// arms the reset again.
					resetConfirmUntil = now + 100; // 5 sn
					player.sendOverlayMessage(Component.translatable("jalsatro.poker.msg.reset_confirm")
							.withStyle(ChatFormatting.GOLD));
					return;
				}
				resetConfirmUntil = -1;
				// A reset during a live hand is queued, and the next beginPokerHand or
				// beginBjRound applies it.
				if (handLive()) {
					// applied once the hand is over / el bitince uygulanır
					resetPending = true;
					tellTable(sl, Component.translatable("jalsatro.poker.msg.reset_later",
							names[seat]).withStyle(ChatFormatting.YELLOW), true);
				} else {
					tellTable(sl, Component.translatable("jalsatro.poker.msg.reset_done",
							names[seat]).withStyle(ChatFormatting.YELLOW), true);
					toLobby(sl);
				}
			}
			// ---- rebuy / yeniden alım ----
			case PokerNet.REBUY -> {
				if (phase != PLAYING) return;
				// not during a hand the seat takes part in / katıldığı el sürerken olmaz
				boolean inHand = mode == MODE_POKER
						? (poker.live(seat) && poker.street != PokerGame.SHOWDOWN)
						: (bj.inRound(seat) || bj.bet[seat] > 0);
				if (inHand) {
					player.sendOverlayMessage(Component.translatable("jalsatro.poker.msg.rebuy_later")
							.withStyle(ChatFormatting.GOLD));
					return;
				}
				buyIn(sl, player, seat);
				sync();
			}
			// ---- play / oyun ----
			default -> {
				if (phase != PLAYING) return;
				if (mode == MODE_POKER) pokerAction(sl, player, seat, action, a, now);
				else bjAction(sl, player, seat, action, a, now);
			}
		}
	}

	/** Is a hand in progress, so a reset has to wait until it is over? */
	private boolean handLive() {
		if (phase != PLAYING) return false;
		if (mode == MODE_POKER) {
			// Streets 1 to 4 are live betting. A finished hand is still live during its runout and
			// show.
			return poker.street >= PokerGame.PREFLOP && poker.street <= PokerGame.RIVER
					|| stage == ST_RUNOUT || stage == ST_SHOW;
		}
		return stage == ST_DEAL || stage == ST_INSURE || stage == ST_PLAY
				|| stage == ST_DEALER || stage == ST_SETTLE;
	}

	/**
	 * Applies a reset queued during a hand; returns true if it did.
	 * Elde iken ertelenmiş sıfırlamayı uygula, masayı lobiye indir.
	 */
	private boolean doPendingReset(ServerLevel level) {
		if (!resetPending) return false;
		resetPending = false;
		tellTable(level, Component.translatable("jalsatro.poker.msg.reset_done",
				host >= 0 ? names[host] : "?").withStyle(ChatFormatting.YELLOW), true);
		toLobby(level);
		return true;
	}

	private void startGame(ServerLevel level, ServerPlayer starter) {
		int seated = 0;
		for (UUID u : humans) if (u != null) seated++;
		if (seated == 0) return;
		int chairs = 0;
		for (int s = 0; s < SEATS; s++) if (level.getBlockState(chairPos(s)).is(JalsatroBlocks.CHAIR)) chairs++;
		// bot seats count only where there is a chair / bot yalnızca sandalye varsa sayılır
		int wanted = 0;
		for (int s = 0; s < SEATS; s++) {
			if (humans[s] == null && botWanted(s) && level.getBlockState(chairPos(s)).is(JalsatroBlocks.CHAIR)) wanted++;
		}
		// Before anyone pays, the humans plus wanted bot chairs must make two. After paying, the
		// check is repeated with those who actually paid.
		if (mode == MODE_POKER && seated + wanted < 2) {
			starter.sendOverlayMessage(Component.translatable("jalsatro.poker.msg.need_two")
					.withStyle(ChatFormatting.RED));
			return;
		}

		// Chairs are placed for all six seats before the game begins.
		for (int s = 0; s < SEATS; s++) PokerTableBlock.placeChair(level, worldPosition, facing(), s);

		// Each game gets a fresh rng seeded from the level's random.
		rng = new Random(level.getRandom().nextLong());
		poker.sb = BLINDS[blindIdx][0];
		poker.bb = BLINDS[blindIdx][1];
		bj.minBet = BJ_MINS[bjMinIdx];
		bj.maxBet = BJ_MINS[bjMinIdx] * 10;

		int paid = 0;
		for (int s = 0; s < SEATS; s++) {
			// Lobby bots are cleared here and seated again by fillBots once the game is confirmed.
			bots[s] = false;
			botCooldown[s] = 0;
			if (humans[s] == null) continue;
			ServerPlayer p = online(level, s);
			if (p != null && buyIn(level, p, s)) paid++;
		}
		if (paid == 0) {
			tellTable(level, Component.translatable("jalsatro.poker.msg.nobody_paid")
					.withStyle(ChatFormatting.RED), false);
			return;
		}
		// Poker needs at least two at the table. / Masada en az iki kişi gerek.
		if (mode == MODE_POKER && paid + wanted < 2) {
			// Everyone who paid is refunded. Seats that did not pay have zero chips, so cashOut
			// does nothing for them.
			for (int s = 0; s < SEATS; s++) if (humans[s] != null) cashOut(level, s, humans[s], names[s]);
			Arrays.fill(bought, false);
			tellTable(level, Component.translatable("jalsatro.poker.msg.need_two")
					.withStyle(ChatFormatting.RED), false);
			return;
		}
		phase = PLAYING;
		resetPending = false;
		firstBetTick = -1;
		pendingTalk.clear();
		Arrays.fill(talkLine, -1);
		fillBots(level);
		tellTable(level, Component.translatable(mode == MODE_POKER
				? "jalsatro.poker.msg.started_poker" : "jalsatro.poker.msg.started_bj",
				currencyName(buyIn()), mode == MODE_POKER
				? (poker.sb + "/" + poker.bb) : (bj.minBet + "-" + bj.maxBet)).withStyle(ChatFormatting.GOLD), true);
		talk(level, DEALER, T_GREET, 20);

		if (mode == MODE_POKER) {
			poker.street = PokerGame.IDLE;
			poker.button = -1;
			setStage(level, ST_SHUFFLE);
		} else {
			bj.nextRound();
			bj.shuffle(rng);
			setStage(level, ST_SHUFFLE);
		}
	}

	private void toLobby(ServerLevel level) {
		if (mode == MODE_POKER) poker.abortHand();
		else bj.abortRound();
		for (int s = 0; s < SEATS; s++) {
			if (humans[s] != null) cashOut(level, s, humans[s], names[s]);
			if (bots[s]) puff(level, s);
			bots[s] = false; bought[s] = false; ready[s] = false; chips[s] = 0;
		}
		phase = LOBBY;
		setStage(level, ST_IDLE);
		boardShown = 0;
		resetPending = false;
		firstBetTick = -1;
		pendingTalk.clear();
		Arrays.fill(talkLine, -1);
		host = -1;
		for (int s = 0; s < SEATS; s++) if (humans[s] != null && host < 0) host = s;
		emptySince = -1;
		sync();
	}

	private void setStage(ServerLevel level, int st) {
		stage = st;
		stageStart = level.getGameTime();
	}

	// =========================================================================
	// POKER — live play / Canlı poker.
	// =========================================================================

	private void pokerAction(ServerLevel level, ServerPlayer player, int seat, int action, int a, long now) {
		if (stage != ST_ACT || poker.current != seat) {
			player.sendOverlayMessage(Component.translatable("jalsatro.poker.msg.not_your_turn")
					.withStyle(ChatFormatting.GRAY));
			return;
		}
		// A move sent during the card animation is ignored without any message.
		if (now < readyAt) return; // during dealer animation / kart animasyonundayken hareket edilmez
		PokerGame.Res res;
		switch (action) {
			// Fold turns into a check when checking costs nothing.
			case PokerNet.FOLD -> res = poker.canCheck(seat) ? poker.checkCall(seat, rng) : poker.fold(seat, rng); // fold (checks if free)
			case PokerNet.CALL -> res = poker.checkCall(seat, rng);                                               // check / call
			// Raises are rounded down to a multiple of 5. For example, 137 becomes 135.
			case PokerNet.RAISE -> res = poker.raiseTo(seat, a - a % 5, rng);                                     // raise
			case PokerNet.ALLIN -> res = poker.allInNow(seat, rng);                                               // all-in
			default -> { return; }
		}
		if (res != PokerGame.Res.OK) {
			player.sendOverlayMessage(Component.translatable("jalsatro.poker.msg.illegal")
					.withStyle(ChatFormatting.RED));
			return;
		}
		afterPokerMove(level, seat);
	}

	/** Starts the next hand, or waits if fewer than two can play. */
	private void beginPokerHand(ServerLevel level) {
		if (doPendingReset(level)) return;
		// broke bots leave and their seat waits a while / fişi biten bot kalkar
		for (int s = 0; s < SEATS; s++) if (bots[s] && chips[s] <= 0) {
			removeBot(level, s);
			// The freed seat skips the next two fillBots passes before a new bot sits.
			botCooldown[s] = 2;
		}
		fillBots(level);
		boolean[] eligible = new boolean[SEATS];
		int n = 0;
		for (int s = 0; s < SEATS; s++) {
			eligible[s] = participant(s) && chips[s] > 0;
			if (eligible[s]) n++;
			if (humans[s] != null && bought[s] && chips[s] <= 0 && !brokeWarned[s]) {
				brokeWarned[s] = true;
				ServerPlayer p = online(level, s);
				if (p != null) p.sendSystemMessage(Component.translatable("jalsatro.poker.msg.broke")
						.withStyle(ChatFormatting.GOLD));
			}
		}
		poker.sb = BLINDS[blindIdx][0];
		poker.bb = BLINDS[blindIdx][1];

		// A hand needs two seats with chips, and startHand may still refuse. Either way the table
		// falls through to the wait stage.
		if (n >= 2 && poker.startHand(eligible, rng)) {
			waitAnnounced = false;
			boardShown = 0;
			// The reset makes every seat receive the new hand's hole cards.
			Arrays.fill(sentHole, -1);
			for (int s = 0; s < SEATS; s++)
				holeOwner[s] = poker.inHand[s] ? humans[s] : null;
			sendHoles(level);
			setStage(level, ST_DEAL);
			// Deal animation: two cards per player.
			readyAt = level.getGameTime() + 2L * n * 5 + 8 + 6;
			// All but one player may already be all-in at the deal. This class treats street 5 as
			// a finished hand.
			if (poker.street == PokerGame.SHOWDOWN) pokerHandResolved(level); // hand already decided / el baştan bitti
			sync();
			return;
		}
		setStage(level, ST_WAIT);
		// The wait stage retries every 40 ticks, so this flag keeps the message to once per wait.
		if (!waitAnnounced) {   // one line, not one per tick
			waitAnnounced = true;
			tellTable(level, Component.translatable("jalsatro.poker.msg.waiting_players")
					.withStyle(ChatFormatting.GRAY), false);
		}
		sync();
	}

	/** Each player receives their own holes privately. / Her oyuncu kartını ayrı alır. */
	private void sendHoles(ServerLevel level) {
		for (int s = 0; s < SEATS; s++) {
			ServerPlayer p = online(level, s);
			if (p == null) continue;
			boolean in = poker.inHand[s] && poker.street != PokerGame.IDLE
					&& humans[s] != null && humans[s].equals(holeOwner[s]);
			// -2 means "no cards" and is distinct from the -1 reset value. This way a cleared hand
			// is still sent once, and each state only once per seat.
			int key = in ? poker.handNo : -2;
			// sync calls this on every update. The tag check keeps it to one packet per change.
			if (sentHole[s] == key) continue;
			sentHole[s] = key;
			ServerPlayNetworking.send(p, new PokerNet.HolePayload(worldPosition, s, poker.handNo,
					in ? poker.hole[s][0] : -1, in ? poker.hole[s][1] : -1));
		}
	}

	/** Talk and clock bookkeeping after every betting move, human or bot. */
	private void afterPokerMove(ServerLevel level, int seat) {
		long now = level.getGameTime();
		int act = poker.lastAction[seat];

		switch (act) {
			case PokerGame.A_FOLD -> {
				foldStreak[seat]++;
				if (bots[seat] && rng.nextInt(10) == 0)
					maybeTalk(level, seat, T_BOT_FOLD, 1f, 6);
			}
			case PokerGame.A_CHECK -> {
				level.playSound(null, chairPos(seat), SoundEvents.WOODEN_BUTTON_CLICK_ON, SoundSource.BLOCKS, .5f, .7f);
			}
			case PokerGame.A_BET, PokerGame.A_RAISE -> {
				if (bots[seat] && rng.nextInt(6) == 0)
					maybeTalk(level, seat, T_BOT_RAISE, 1f, 6);
			}
			case PokerGame.A_ALLIN -> {
				tellTable(level, Component.translatable("jalsatro.poker.msg.allin", name(seat))
						.withStyle(ChatFormatting.LIGHT_PURPLE), false);
				maybeTalk(level, DEALER, T_PK_ALLIN, .45f, 8);
			}
			default -> {}
		}
		// Any move other than a fold breaks the streak. After four folds in a row on street 1, a
		// human draws a dealer remark and the count starts over.
		if (act != PokerGame.A_FOLD) foldStreak[seat] = 0;
		else if (humans[seat] != null && foldStreak[seat] >= 4 && poker.street == PokerGame.PREFLOP) {
			foldStreak[seat] = 0;
			maybeTalk(level, DEALER, T_PK_FOLD_AGAIN, .8f, 10);
		}
		if (poker.street == PokerGame.SHOWDOWN) {
			pokerHandResolved(level);
		} else if (poker.boardCount != boardShown) {
			// new board cards: wait for them to be dealt / yeni kartlar açılana dek bekle
			int added = poker.boardCount - boardShown;
			boardShown = poker.boardCount;
			// Five ticks per new board card, plus a 26-tick lead. A flop (three cards) delays the
			// next turn by 41 ticks. The turn clock starts only once the cards have landed.
			readyAt = now + 18 + added * 5L + 8;
			actStart = readyAt;
			slowTaunts = 0;
		} else {
			readyAt = now + 4;
			actStart = now;
			slowTaunts = 0;
		}
		// The bot waits 18 to 51 ticks (a quarter of that in fast mode) after the board animation.
		botWake = Math.max(readyAt, now) + d(18 + rng.nextInt(34));
		notifyTurn(level);
		sync();
	}

	/**
	 * Hand closed: a fold win goes straight to payout, otherwise the board runs out first.
	 * El bitti: pas ile kazanılan ele ödeme, yoksa önce kartlar açılır.
	 */
	private void pokerHandResolved(ServerLevel level) {
		long now = level.getGameTime();
		if (poker.wonByFold) {
			setStage(level, ST_SHOW);
			payAt = now + 20;
		} else {
			setStage(level, ST_RUNOUT);
			readyAt = now + 20;
		}
		sync();
	}

	private void pokerTick(ServerLevel level, long now) {
		long t = now - stageStart;
		switch (stage) {
			case ST_WAIT -> {
				if (t % 40 == 0) beginPokerHand(level);
			}
			case ST_SHUFFLE -> {
				if (t == 1) shuffleSound(level);
				if (t >= SHUFFLE_TICKS) beginPokerHand(level);
			}
			case ST_DEAL -> {
				if (now >= readyAt && poker.street != PokerGame.SHOWDOWN) {
					setStage(level, ST_ACT);
					actStart = now;
					slowTaunts = 0;
					botWake = now + d(20 + rng.nextInt(30));
					notifyTurn(level);
					sync();
				}
			}
			case ST_ACT -> {
				int s = poker.current;
				if (s < 0) return;
				if (now < readyAt) return;
				// In auto mode, human seats are played by the bot logic.
				boolean botTurn = bots[s] || (AUTO && humans[s] != null);
				if (botTurn) {
					if (now >= botWake) pokerBotMove(level, s);
					return;
				}
				long waited = now - actStart;
				// The first taunt comes after 240 ticks and the second after 420. The hurry notice
				// comes at exactly 400, and the move is forced after ACT_TICKS (600).
				if (slowTaunts == 0 && waited > 240 || slowTaunts == 1 && waited > 420) {
					slowTaunts++;
					// sometimes a bot teases instead of the dealer / bazen krupiye yerine bot takılır
					int speaker = rng.nextInt(3) == 0 ? randomBot(s) : DEALER;
					talk(level, speaker < 0 ? DEALER : speaker, T_SLOW, 1);
				}
				if (waited == 400L) {
					ServerPlayer p = online(level, s);
					if (p != null) p.sendOverlayMessage(Component.translatable("jalsatro.poker.msg.hurry")
							.withStyle(ChatFormatting.GOLD));
				}
				if (waited > ACT_TICKS) {
					tellTable(level, Component.translatable("jalsatro.poker.msg.timeout", name(s))
							.withStyle(ChatFormatting.GRAY), false);
					// On timeout the seat checks if that is free, otherwise it folds.
					if (poker.canCheck(s)) poker.checkCall(s, rng); else poker.fold(s, rng);
					afterPokerMove(level, s);
				}
			}
			case ST_RUNOUT -> {
				if (now < readyAt) return;
				// The runout turns the board 0 → 3 → 4 → 5. The flop gets an extra 10 ticks: 36
				// ticks, then 26 each for turn and river.
				if (boardShown < 5 && poker.boardCount >= 5) {
					boardShown += boardShown == 0 ? 3 : 1;
					readyAt = now + RUNOUT_GAP + (boardShown == 3 ? 10 : 0);
					sync();
				} else {
					setStage(level, ST_SHOW);
					payAt = now + 30;      // players get time to see the cards / kartlar görülsün
					sync();
				}
			}
			case ST_SHOW -> {
				// The equality fires on exactly one tick. That tick's sync is the first one where
				// hidePayout is false, so clients see the winnings together with the
				// announcements.
				if (now == payAt) pokerPayout(level);
				// After the payout the result stays on the table for SHOW_HOLD (80) ticks, and
				// then the next shuffle starts.
				if (now >= payAt + SHOW_HOLD) { setStage(level, ST_SHUFFLE); sync(); }
			}
			default -> {}
		}
	}

	private int countIn() {
		int n = 0;
		for (int s = 0; s < SEATS; s++) if (poker.inHand[s]) n++;
		return n;
	}

	private void pokerBotMove(ServerLevel level, int s) {
		// A human in auto mode plays with a middle style of 50.
		PokerBot.Decision d = PokerBot.decide(poker, s, bots[s] ? botStyle[s] : 50, rng);
		PokerGame.Res res = switch (d.kind()) {
			case PokerBot.FOLD -> poker.canCheck(s) ? poker.checkCall(s, rng) : poker.fold(s, rng);
			case PokerBot.RAISE -> poker.raiseTo(s, d.raiseTo(), rng);
			default -> poker.checkCall(s, rng);
		};
		// If the bot's choice is refused, it falls back to check/call, and then to fold.
		if (res != PokerGame.Res.OK) res = poker.checkCall(s, rng);   // last resort / son çare
		if (res != PokerGame.Res.OK) poker.fold(s, rng);
		afterPokerMove(level, s);
	}

	private void pokerPayout(ServerLevel level) {
		int total = 0;
		for (PokerGame.Pot p : poker.pots) total += p.amount();
		List<Integer> winners = new ArrayList<>();
		for (int s = 0; s < SEATS; s++) if (poker.won[s] > 0) winners.add(s);

		for (int i = 0; i < poker.pots.size(); i++) {
			PokerGame.Pot pot = poker.pots.get(i);
			MutableComponent ws = Component.empty();
			for (int k = 0; k < pot.winners().length; k++) {
				if (k > 0) ws.append(", ");
				ws.append(name(pot.winners()[k]));
			}
			String key = poker.wonByFold ? "jalsatro.poker.msg.won_fold"
					: i == 0 ? "jalsatro.poker.msg.won_main" : "jalsatro.poker.msg.won_side";
			MutableComponent msg = poker.wonByFold
					? Component.translatable(key, ws, pot.amount())
					: Component.translatable(key, ws, pot.amount(), Component.translatable(
					"jalsatro.poker.hand." + HandEval.CATEGORY_KEYS[HandEval.category(pot.score())]));
			tellTable(level, msg.withStyle(ChatFormatting.GOLD), true);
		}
		for (int w : winners) {
			ServerPlayer p = online(level, w);
			if (p != null) p.connection.send(new ClientboundSoundPacket(
					SoundEvents.NOTE_BLOCK_CHIME, SoundSource.BLOCKS, p.getX(), p.getY(), p.getZ(),
					.7f, 1.2f, rng.nextLong()));
		}

		// Winner and dealer comments / Kazanan ve krupiye yorumları
		boolean bigPot = total >= poker.bb * 30;
		if (!poker.wonByFold && !winners.isEmpty()) {
			int w0 = winners.get(0);
			int cat = HandEval.category(poker.handScore[w0]);
			if (bots[w0] && cat <= HandEval.PAIR && rng.nextInt(3) == 0)
				talk(level, w0, T_BOT_BLUFF, 14);
			else if (bots[w0] && rng.nextBoolean())
				talk(level, w0, T_BOT_WIN, 14);
			else if (cat <= HandEval.PAIR && rng.nextInt(3) == 0)
				talk(level, DEALER, T_PK_WEAK_WIN, 20);
			else if (bigPot && rng.nextBoolean())
				talk(level, DEALER, T_PK_BIGPOT, 20);
			// one losing bot that showed its cards may grumble / kartını gösteren bir kaybeden bot söylenebilir
			for (int s = 0; s < SEATS; s++) if (bots[s] && poker.shown[s] && poker.won[s] == 0
					&& chips[s] > 0 && rng.nextInt(3) == 0) {
				talk(level, s, HandEval.category(poker.handScore[s]) >= HandEval.TWO_PAIR
						? T_PK_BAD_BEAT : T_BOT_LOSE, 34 + rng.nextInt(20));
				break;
			}
		} else if (!winners.isEmpty() && bots[winners.get(0)] && rng.nextInt(3) == 0) {
			talk(level, winners.get(0), T_BOT_WIN, 10);
		}

		// Busted bots announce it / Fişi biten botlar
		for (int s = 0; s < SEATS; s++) {
			// Busted bots speak here. The seat is freed at the next beginPokerHand, with a
			// cooldown of two bot fills.
			if (bots[s] && chips[s] <= 0 && poker.inHand[s]) {
				talk(level, s, T_BOT_BUST, 26);
				tellTable(level, Component.translatable("jalsatro.poker.msg.bot_bust", name(s))
						.withStyle(ChatFormatting.GRAY), false);
			}
		}
		sync();
	}

	// =========================================================================
	// BLACKJACK — live play / Canlı blackjack.
	// =========================================================================

	private void bjAction(ServerLevel level, ServerPlayer player, int seat, int action, int a, long now) {
		switch (action) {
			case PokerNet.BET_ADD, PokerNet.BET_CLEAR, PokerNet.REBET, PokerNet.READY -> {
				if (stage != ST_BET) { player.sendOverlayMessage(Component.translatable("jalsatro.poker.msg.not_betting")
						.withStyle(ChatFormatting.GRAY)); return; }
				if (!bought[seat]) {
					player.sendOverlayMessage(Component.translatable("jalsatro.poker.msg.buy_first")
							.withStyle(ChatFormatting.GOLD)); return;
				}
				switch (action) {
					case PokerNet.BET_ADD -> { // add a chip / fiş ekle
						// changing the bet takes back the ready / bahis değişince hazır geri alınır
						if (ready[seat]) ready[seat] = false;
						boolean okChip = false;
						// Only chip values from Chips.VALUES are accepted.
						for (int v : Chips.VALUES) if (v == a) okChip = true;
						if (!okChip) return;
						if (bj.addBet(seat, a) != Blackjack.Res.OK) {
							player.sendOverlayMessage(Component.translatable(
									bj.bet[seat] + a > bj.maxBet ? "jalsatro.poker.msg.max_bet" : "jalsatro.poker.msg.no_chips",
									bj.maxBet).withStyle(ChatFormatting.RED));
							return;
						}
					}
					case PokerNet.BET_CLEAR -> { bj.clearBet(seat); ready[seat] = false; }
					case PokerNet.REBET -> { // repeat the last bet / son bahsi tekrarla
						int want = rebet[seat];
						if (want <= 0) return;
						bj.clearBet(seat);
						// shrink to what the wallet holds / cüzdana sığacak kadar
						if (want > chips[seat]) want = chips[seat] - chips[seat] % 5;
						if (want >= bj.minBet) bj.addBet(seat, want);
					}
					default -> { // ready / hazır
						// Ready with no bet is allowed and sits the seat out of the round.
						if (bj.bet[seat] > 0 && !bj.betValid(seat)) {
							player.sendOverlayMessage(Component.translatable("jalsatro.poker.msg.min_bet",
									bj.minBet).withStyle(ChatFormatting.RED));
							return;
						}
						ready[seat] = true;
						if (bj.bet[seat] > 0) rebet[seat] = bj.bet[seat];
						if (allHumansReady()) bjDeal(level);
					}
				}
				sync();
			}
			case PokerNet.INSURE -> { // insurance answer / sigorta cevabı
				if (stage != ST_INSURE) return;
				Blackjack.Res r = bj.insure(seat, a == 1);
				if (r == Blackjack.Res.OK && a == 1) maybeTalk(level, DEALER, T_BJ_INSURANCE, .6f, 8);
				if (r == Blackjack.Res.ILLEGAL) player.sendOverlayMessage(Component.translatable("jalsatro.poker.msg.no_chips")
						.withStyle(ChatFormatting.RED));
				bjAfterInsurance(level);
				sync();
			}
			case PokerNet.HIT, PokerNet.STAND, PokerNet.DOUBLE, PokerNet.SPLIT -> {
				if (stage != ST_PLAY || bj.current != seat) {
					player.sendOverlayMessage(Component.translatable("jalsatro.poker.msg.not_your_turn")
							.withStyle(ChatFormatting.GRAY));
					return;
				}
				if (now < readyAt) return;
				bjMove(level, seat, action, player);
			}
			default -> {}
		}
	}

	private boolean allHumansReady() {
		boolean any = false;
		for (int s = 0; s < SEATS; s++) {
			if (humans[s] == null || !bought[s]) continue;
			// seats that cannot cover the minimum sit out / minimumu karşılayamayan sayılmaz
			if (chips[s] + bj.bet[s] < bj.minBet) continue;
			if (!ready[s]) return false;
			any = true;
		}
		return any;
	}

	private boolean anyBet() {
		for (int s = 0; s < SEATS; s++) if (bj.bet[s] > 0) return true;
		return false;
	}

	/** No human has bought in / Alım yapan insan yok. */
	private boolean noHumansPlaying() {
		for (int s = 0; s < SEATS; s++) if (humans[s] != null && bought[s]) return false;
		return true;
	}

	/** At least one HUMAN holds a bet / En az bir insan bahis koymuş. */
	private boolean anyHumanBet() {
		for (int s = 0; s < SEATS; s++) if (humans[s] != null && bj.bet[s] > 0) return true;
		return false;
	}

	private void beginBjRound(ServerLevel level) {
		if (doPendingReset(level)) return;
		bj.nextRound();
		for (int s = 0; s < SEATS; s++) {
			// Bots that cannot cover the minimum leave / Minimumu karşılayamayan botlar kalkar.
			if (bots[s] && chips[s] < bj.minBet) {
				talk(level, s, T_BOT_BUST, 4);
				tellTable(level, Component.translatable("jalsatro.poker.msg.bot_bust", name(s))
						.withStyle(ChatFormatting.GRAY), false);
				removeBot(level, s);
				botCooldown[s] = 2;
			}
			// penniless humans are warned once / fişsiz insan bir kez uyarılır
			if (humans[s] != null && bought[s] && chips[s] < bj.minBet && !brokeWarned[s]) {
				brokeWarned[s] = true;
				ServerPlayer p = online(level, s);
				if (p != null) p.sendSystemMessage(Component.translatable("jalsatro.poker.msg.broke")
						.withStyle(ChatFormatting.GOLD));
			}
		}
		fillBots(level);
		Arrays.fill(ready, false);
		firstBetTick = -1;
		if (bj.needsShuffle()) {
			bj.shuffle(rng);
			setStage(level, ST_SHUFFLE);
			maybeTalk(level, DEALER, T_SHUFFLE, .7f, 10);
		} else {
			setStage(level, ST_BET);
			botWake = level.getGameTime() + d(16 + rng.nextInt(20));
			firstBetTick = level.getGameTime();
		}
		sync();
	}

	private void bjDeal(ServerLevel level) {
		bj.setRandom(rng);
		// bets on empty seats are dropped / boş koltuktaki bahis kalkar
		for (int s = 0; s < SEATS; s++) if (humans[s] == null && !bots[s]) bj.clearBet(s);
		if (!bj.deal(rng)) {
			setStage(level, ST_BET);
			firstBetTick = level.getGameTime();
			sync();
			return;
		}
		// two cards a seat plus the dealer's two / koltuk başına iki kart, krupiyeye iki
		int cards = 2;
		for (int s = 0; s < SEATS; s++) if (bj.inRound(s)) cards += 2;
		setStage(level, ST_DEAL);
		// Five ticks per card plus 14 ticks. Three seats in the round deal 2 + 6 = 8 cards, which
		// waits 54 ticks.
		readyAt = level.getGameTime() + cards * 5L + 8 + 6;
		sync();
	}

	private void bjTick(ServerLevel level, long now) {
		long t = now - stageStart;
		switch (stage) {
			case ST_SHUFFLE -> {
				if (t == 1 || t == 36) shuffleSound(level); // two cuts / iki kesim
				if (t >= BJ_SHUFFLE_TICKS) {
					setStage(level, ST_BET);
					botWake = now + d(16 + rng.nextInt(20));
					firstBetTick = now;
					sync();
				}
			}
			case ST_DEAL -> {
				if (now >= readyAt) {
					if (bj.phase == Blackjack.INSURANCE) { // insurance is offered / sigorta teklif edilir
						setStage(level, ST_INSURE);
						for (int s = 0; s < SEATS; s++) {
							// Bots always decline insurance, and in auto mode humans do too.
							if (bots[s] && bj.inRound(s)) bj.insure(s, false);
						}
						if (AUTO) {
							for (int s = 0; s < SEATS; s++) {
								if (humans[s] != null && bj.inRound(s)) bj.insure(s, false);
							}
						}
						tellTable(level, Component.translatable("jalsatro.poker.msg.insurance_offer")
								.withStyle(ChatFormatting.AQUA), false);
						bjAfterInsurance(level);
					} else {
						bjAfterDeal(level);
					}
					sync();
				}
			}
			case ST_BET -> {
				if (firstBetTick < 0) firstBetTick = now;
				// Bots bet on the exact botWake tick. If botWake was set before this stage began,
				// they bet at tick 20 instead.
				if (now == botWake || (botWake < stageStart && t == 20)) {
					for (int s = 0; s < SEATS; s++) {
						if (bots[s] && bj.bet[s] <= 0) {
							int amt = BlackjackBot.bet(bj.minBet, bj.maxBet, chips[s], rng);
							if (amt > 0) bj.addBet(s, amt);
						}
					}
					if (AUTO) {
						// auto mode bets for the humans too / otomatik modda insanlar için de bahis
						for (int s = 0; s < SEATS; s++) {
							if (humans[s] != null && bought[s] && bj.bet[s] <= 0) {
								int amt = BlackjackBot.bet(bj.minBet, bj.maxBet, chips[s], rng);
								if (amt > 0) bj.addBet(s, amt);
								ready[s] = true; rebet[s] = amt;
							}
						}
					}
					sync();
					// In fast mode, a table with only bots deals as soon as the bots have bet.
					if (allHumansReady() || (FAST && noHumansPlaying())) bjDeal(level);
				}
				if (t % 10 == 5 && anyHumanBet() && allHumansReady()) { bjDeal(level); return; }
				// betting closes after BET_TICKS; with no bet at all the window restarts
				// / bahis süresi dolunca kapanır; hiç bahis yoksa süre yeniden başlar
				if (firstBetTick >= 0 && now - firstBetTick > BET_TICKS) {
					if (anyBet()) {
						tellTable(level, Component.translatable("jalsatro.poker.msg.bets_closed")
								.withStyle(ChatFormatting.GRAY), false);
						bjDeal(level);
					} else {
						firstBetTick = now;
						sync();
					}
				}
				// The warning goes out once, 100 ticks before betting closes.
				if (firstBetTick >= 0 && now - firstBetTick == 300) {
					for (int s = 0; s < SEATS; s++) {
						ServerPlayer p = online(level, s);
						if (p != null && !ready[s]) p.sendOverlayMessage(Component.translatable("jalsatro.poker.msg.bets_closing")
								.withStyle(ChatFormatting.GOLD));
					}
				}
			}
			case ST_INSURE -> {
				if (t > INSURE_TICKS) { bj.closeInsurance(); bjAfterInsurance(level); sync(); }
			}
			case ST_PLAY -> {
				int s = bj.current;
				if (s < 0 || now < readyAt) return;
				boolean botTurn = bots[s] || (AUTO && humans[s] != null);
				if (!botTurn) {
					long waited = now - actStart;
					if (slowTaunts == 0 && waited > 240 || slowTaunts == 1 && waited > 420) {
						slowTaunts++;
						talk(level, DEALER, T_SLOW, 1);
					}
					if (waited > ACT_TICKS) {
						tellTable(level, Component.translatable("jalsatro.poker.msg.timeout_stand", name(s))
								.withStyle(ChatFormatting.GRAY), false);
						bjMove(level, s, PokerNet.STAND, null); // timed out: stand / süre doldu: dur
					}
					return;
				}
				if (now < botWake) return;
				Blackjack.Hand h = bj.hand();
				int choice = BlackjackBot.decide(h, bj.dealerUp(), bj.canDouble(s), bj.canSplit(s), rng);
				int action = switch (choice) {
					case BlackjackBot.HIT -> PokerNet.HIT;
					case BlackjackBot.DOUBLE -> PokerNet.DOUBLE;
					case BlackjackBot.SPLIT -> PokerNet.SPLIT;
					default -> PokerNet.STAND;
				};
				bjMove(level, s, action, null);
			}
			case ST_DEALER -> {
				// The dealer draws every 20 ticks, starting 20 ticks into the stage. Once no card
				// is drawn, the round settles.
				if (t >= 20 && (t - 20) % 20 == 0) {
					int before = bj.dealerN;
					boolean drew = bj.dealerStep(rng);
					if (!drew) bjSettle(level);
					if (bj.dealerN != before || !drew) sync();
				}
			}
			case ST_SETTLE -> { if (t >= SETTLE_HOLD) beginBjRound(level); }
			default -> {}
		}
	}

	private void bjAfterInsurance(ServerLevel level) {
		if (bj.phase == Blackjack.INSURANCE) return; // insurance still open / sigorta hâlâ açık
		bjAfterDeal(level);
	}

	private void bjAfterDeal(ServerLevel level) {
		long now = level.getGameTime();
		switch (bj.phase) {
			case Blackjack.DEALER -> { // dealer plays / krupiye oynar
				setStage(level, ST_DEALER);
				bjBlackjackTalk(level);
			}
			case Blackjack.DONE -> { // dealer blackjack: settle at once / krupiye blackjack: hemen hesaplaş
				talk(level, DEALER, T_BJ_DEALER_BJ, 10);
				tellTable(level, Component.translatable("jalsatro.poker.msg.dealer_bj")
						.withStyle(ChatFormatting.RED), false);
				bjSettle(level);
			}
			default -> {   // player turn starts / oyuncu sırası başlıyor
				setStage(level, ST_PLAY);
				actStart = now;
				readyAt = now + 6;
				slowTaunts = 0;
				botWake = now + d(18 + rng.nextInt(20));
				bjBlackjackTalk(level);
				notifyTurn(level);
			}
		}
	}

	private void bjBlackjackTalk(ServerLevel level) {
		for (int s = 0; s < SEATS; s++) {
			if (bj.inRound(s) && bj.hands[s].get(0).blackjack()) {
				tellTable(level, Component.translatable("jalsatro.poker.msg.player_bj", name(s))
						.withStyle(ChatFormatting.GOLD), false);
				maybeTalk(level, DEALER, T_BJ_BLACKJACK, humans[s] != null ? .8f : .4f, 12);
			}
		}
	}

	private void bjMove(ServerLevel level, int s, int action, @Nullable ServerPlayer actor) {
		Blackjack.Hand h = bj.hand();
		if (h == null) return;
		int before = h.total();
		boolean softBefore = h.soft();
		int upVal = Cards.bjValue(bj.dealerUp());
		Blackjack.Res res = switch (action) {
			case PokerNet.HIT -> bj.hit(s, rng);
			case PokerNet.DOUBLE -> bj.doubleDown(s, rng);
			case PokerNet.SPLIT -> bj.split(s, rng);
			default -> bj.stand(s);
		};
		// A human's illegal move changes nothing and only shows a message. For a bot or a timeout,
		// the hand is stood instead and play goes on.
		if (res != Blackjack.Res.OK) {
			if (actor != null) actor.sendOverlayMessage(Component.translatable("jalsatro.poker.msg.illegal")
					.withStyle(ChatFormatting.RED));
			else bj.stand(s);
			if (actor != null) return;
		}
		// Dealer remarks, more likely for human players / Krupiye yorumları, insanlara daha sık
		float human = humans[s] != null ? 1f : .4f;
		switch (action) {
			case PokerNet.HIT -> {
				// "High" means a hard 17 or more before the hit.
				boolean high = before >= 17 && !softBefore;
				if (h.busted()) {
					tellTable(level, Component.translatable("jalsatro.poker.msg.bust", name(s), h.total())
							.withStyle(ChatFormatting.RED), false);
					if (high) {
						maybeTalk(level, DEALER, T_BJ_HIGH_BUST, .8f * human, 8, before);
					} else if (bots[s] && rng.nextInt(3) == 0) {
						talk(level, s, T_BOT_BJ_BUST, 8);
					} else {
						maybeTalk(level, DEALER, T_BJ_BUST, .5f * human, 10, h.total());
					}
				} else if (high) {
					maybeTalk(level, DEALER, T_BJ_HIT_HIGH, .6f * human, 4, before);
				}
			}
			case PokerNet.DOUBLE -> {
				maybeTalk(level, DEALER, T_BJ_DOUBLE, .35f * human, 8);
				if (h.busted()) {
					tellTable(level, Component.translatable("jalsatro.poker.msg.bust", name(s), h.total())
							.withStyle(ChatFormatting.RED), false);
					maybeTalk(level, DEALER, T_BJ_BUST, .5f * human, 12, h.total());
				}
			}
			case PokerNet.SPLIT -> {
				maybeTalk(level, DEALER, T_BJ_SPLIT, .3f * human, 8);
			}
			default -> {
				level.playSound(null, chairPos(s), SoundEvents.WOODEN_BUTTON_CLICK_ON, SoundSource.BLOCKS, .4f, .8f);
				// Remarks cover standing on a hard 11 or less, standing on a hard 12–16 against a
				// dealer 7 or higher, and standing on exactly 17.
				if (before <= 11 && !softBefore) {
					maybeTalk(level, DEALER, T_BJ_STAND_LOW, .75f * human, 4, before);
				} else if (before >= 12 && before <= 16 && !softBefore && upVal >= 7) {
					maybeTalk(level, DEALER, T_BJ_STAND_16, .55f * human, 4, before);
				} else if (before == 17) {
					maybeTalk(level, DEALER, T_BJ_STAND_17, .3f * human, 4, before);
				}
			}
		}
		bjAfterMove(level, s, action, true);
	}

	private void bjAfterMove(ServerLevel level, int s, int action, boolean moved) {
		long now = level.getGameTime();
		if (bj.phase == Blackjack.DEALER) {
			setStage(level, ST_DEALER);
		} else if (bj.phase == Blackjack.DONE) {
			bjSettle(level);
		} else {
			boolean newSeat = bj.current != s;
			// The next move waits 4 ticks after a stand, 10 after a hit or double, and 15 after a
			// split.
			readyAt = now + (action == PokerNet.STAND ? 4 : 8 + (action == PokerNet.SPLIT ? 7 : 2));
			// Hitting keeps the seat's clock running. Any other move, or a turn passing to another
			// seat, restarts it.
			if (newSeat || action != PokerNet.HIT) { actStart = readyAt; slowTaunts = 0; }
			botWake = readyAt + d(14 + rng.nextInt(22));
			notifyTurn(level);
		}
		sync();
	}

	/**
	 * Round over: reports each seat's result and lets the dealer and bots comment.
	 * El bitti: her koltuğa sonucunu bildirir, krupiye ve botlar yorum yapar.
	 */
	private void bjSettle(ServerLevel level) {
		setStage(level, ST_SETTLE);
		int d = bj.dealerTotal();
		if (d > 21) {
			tellTable(level, Component.translatable("jalsatro.poker.msg.dealer_bust", d)
					.withStyle(ChatFormatting.GREEN), false);
			talk(level, DEALER, T_BJ_DEALER_BUST, 6);
		}
		boolean anyWin = false, anyPlayed = false, anyPush = false;
		for (int s = 0; s < SEATS; s++) {
			if (!bj.inRound(s)) continue;
			// Net counts insurance on both sides. A 20 bet with 10 insurance that pays 40 gives 40
			// − 30 = +10.
			int bet = 0, paid = bj.insurancePaid[s];
			// results 1 and 4 are wins, 3 a push / 1 ve 4 kazanç, 3 berabere
			for (Blackjack.Hand h : bj.hands[s]) { bet += h.bet; paid += h.paid; if (h.result == Blackjack.R_WIN || h.result == Blackjack.R_BJ) anyWin = true; if (h.result == Blackjack.R_PUSH) anyPush = true; anyPlayed = true; }
			bet += bj.insurance[s];
			int net = paid - bet;
			if (bots[s]) {
				if (net > 0 && rng.nextInt(4) == 0) talk(level, s, T_BOT_WIN, 20 + rng.nextInt(20));
				else if (net < 0 && rng.nextInt(5) == 0) talk(level, s, T_BOT_LOSE, 24 + rng.nextInt(20));
			}
			ServerPlayer p = online(level, s);
			if (p != null) {
				String key = net > 0 ? "jalsatro.poker.msg.bj_won" : net < 0 ? "jalsatro.poker.msg.bj_lost" : "jalsatro.poker.msg.bj_push";
				p.sendOverlayMessage(Component.translatable(key, Math.abs(net), chips[s])
						.withStyle(net > 0 ? ChatFormatting.GREEN : net < 0 ? ChatFormatting.RED : ChatFormatting.YELLOW));
				if (net > 0) p.connection.send(new ClientboundSoundPacket(
						SoundEvents.NOTE_BLOCK_CHIME, SoundSource.BLOCKS, p.getX(), p.getY(), p.getZ(),
						.7f, 1.2f, rng.nextLong()));
			}
		}
		// The house remark needs played hands, no win, no push and no dealer bust.
		if (anyPlayed && !anyWin && d <= 21 && !anyPush) maybeTalk(level, DEALER, T_BJ_HOUSE, .5f, 24);
		else if (anyPlayed && !anyWin && anyPush) maybeTalk(level, DEALER, T_BJ_PUSH, .4f, 24);
		sync();
	}

	// =========================================================================
	// Turn notice / Sıra bildirimi
	// =========================================================================

	/** Tells the human whose turn it is, via actionbar and a sound / Sırası gelen insana bildirir. */
	private void notifyTurn(ServerLevel level) {
		int s = mode == MODE_POKER ? stage == ST_ACT ? poker.current : -1
				: stage == ST_PLAY ? bj.current : -1;
		if (s < 0 || bots[s]) return;
		ServerPlayer p = online(level, s);
		if (p == null) return;
		String key = mode == MODE_POKER ? "jalsatro.poker.msg.your_turn" : "jalsatro.poker.msg.your_turn_bj";
		p.sendOverlayMessage(Component.translatable(key).withStyle(ChatFormatting.YELLOW));
		p.connection.send(new ClientboundSoundPacket(
				SoundEvents.NOTE_BLOCK_PLING, SoundSource.BLOCKS, p.getX(), p.getY(), p.getZ(),
				.4f, 1.8f, rng.nextLong()));
	}

	// =========================================================================
	// Tick driver / Tick sürücüsü
	// =========================================================================

	public static void serverTick(Level level, BlockPos pos, BlockState state, PokerTableBlockEntity be) {
		if (level instanceof ServerLevel sl) be.tick(sl);
	}

	private void tick(ServerLevel level) {
		long now = level.getGameTime();
		for (int s = 0; s < SEATS; s++) {
			// Each seat may send at most 30 actions in a burst, refilled by one every 2 ticks,
			// which is 10 per second sustained. Actions beyond that are ignored silently.
			if (actionBudget[s] < 30 && now % 2 == 0) actionBudget[s]++;
		}
		scanSeats(level);

		if (phase == PLAYING) {
			if (mode == MODE_POKER) pokerTick(level, now);
			else bjTick(level, now);
			boolean anyone = false;
			for (UUID u : humans) if (u != null) anyone = true;
			if (anyone) emptySince = -1;
			else if (emptySince < 0) emptySince = now;
			// back to the lobby once nobody has been seated for a while / kimse oturmayınca lobiye dön
			if (emptySince >= 0 && now - emptySince > (FAST ? 24_000 : 30 * 20)) toLobby(level);
		}
		talkTick(level, now);
		// Debts are retried every 40 ticks for players who are back online but have not sat down.
		if (!pending.isEmpty() && now % 40 == 0) {
			for (UUID id : new ArrayList<>(pending.keySet())) {
				ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
				if (p != null) payPending(level, p);
			}
		}
	}

	// =========================================================================
	// Speech / Konuşma
	// =========================================================================

	private void talk(ServerLevel level, int speaker, int cat, int delay) { talk(level, speaker, cat, delay, 0); }

	private void talk(ServerLevel level, int speaker, int cat, int delay, int arg) {
		// Only the dealer (index 6) and seats holding a bot may speak. Human seats never get a
		// line.
		if (speaker < 0 || (speaker < DEALER && !bots[speaker])) return;
		// A speaker with a line already queued drops the new one.
		for (long[] p : pendingTalk) if (p[1] == speaker) return; // one thought at a time / bir seferde tek söz
		// A pending talk entry is {due tick, speaker, category, arg}. The delay is at least one
		// tick, so a line is never shown on the tick it was queued.
		pendingTalk.add(new long[]{level.getGameTime() + Math.max(1, delay), speaker, cat, arg});
	}

	/** Talks with the given chance, unless someone spoke only just now. */
	private void maybeTalk(ServerLevel level, int speaker, int cat, float chance, int delay) {
		maybeTalk(level, speaker, cat, chance, delay, 0);
	}

	/** As above, with a numeric argument for the line / Satır için sayı argümanıyla. */
	private void maybeTalk(ServerLevel level, int speaker, int cat, float chance, int delay, int arg) {
		if (rng.nextFloat() >= chance) return;
		long now = level.getGameTime();
		// There is a global gap of 60 ticks after any line, and 200 ticks between dealer lines.
		if (now - lastTalk < 60) return;
		if (speaker == DEALER && now - lastDealerTalk < 200) return;
		talk(level, speaker, cat, delay, arg);
	}

	/** A random other bot, or -1 / Rastgele başka bir bot ya da -1. */
	private int randomBot(int except) {
		int[] c = new int[SEATS];
		int n = 0;
		for (int s = 0; s < SEATS; s++) if (bots[s] && s != except) c[n++] = s;
		return n == 0 ? -1 : c[rng.nextInt(n)];
	}

	private void talkTick(ServerLevel level, long now) {
		boolean changed = false;
		var it = pendingTalk.iterator();
		while (it.hasNext()) {
			long[] p = it.next();
			if (p[0] > now) continue;
			it.remove();
			int sp = (int) p[1];
			int cat = (int) p[2];
			// The speaker is checked again when the line comes due, because a bot may have left or
			// the table may have returned to the lobby in the meantime.
			if (phase == LOBBY || (sp < DEALER && !bots[sp])) continue; // speaker gone / konuşan kalkmış
			int n = TALK_COUNT[cat];
			// some categories favour their first line / bazı kategoriler ilk satırı sever
			float fav = cat == T_SLOW ? .45f : cat == T_BJ_BUST ? .5f : cat == T_BJ_HIGH_BUST ? .4f : 0f;
			int line;
			// The favoured first line is skipped when it was the last one said, so the bias never
			// repeats it twice in a row.
			if (fav > 0 && lastLineOf[cat] != 0 && rng.nextFloat() < fav) {
				line = 0;
			} else {
				line = rng.nextInt(n);
				// This rerolls to a different line, chosen evenly among the other n − 1. With n =
				// 4 and last = 2, (2 + 1 + r) % 4 for r in 0..2 gives 3, 0 or 1.
				if (line == lastLineOf[cat] && n > 1) line = (line + 1 + rng.nextInt(n - 1)) % n;
			}
			lastLineOf[cat] = line;
			// The shown line is packed as category × 100 + line. Every TALK_COUNT entry must stay
			// below 100. For example, category 4, line 2 gives 402.
			talkLine[sp] = cat * 100 + line;
			talkStart[sp] = now;
			talkArg[sp] = p.length > 3 ? (int) p[3] : 0;
			lastTalk = now;
			if (sp == DEALER) lastDealerTalk = now;
			talkSound(level, sp, cat);
			// slow-play taunts also go to chat / yavaşlık lafları sohbete de yazılır
			if (cat == T_SLOW) {
				String who = sp == DEALER ? Component.translatable("jalsatro.poker.ui.dealer").getString() : name(sp);
				tellTable(level, Component.literal(who + ": ").withStyle(ChatFormatting.GRAY)
						.append(Component.translatable("jalsatro.poker.talk." + TALK_CATS[cat] + "." + line)
								.withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC)), true);
			}
			changed = true;
		}
		// A shown line expires TALK_TICKS (80) ticks after it started.
		for (int i = 0; i < talkLine.length; i++) if (talkLine[i] >= 0 && now - talkStart[i] > TALK_TICKS) talkLine[i] = -1;
		if (changed) sync();
	}

	/** Where the speaker's head is / Konuşanın başının yeri. */
	public Vec3 speakerPos(int sp) {
		if (sp == DEALER) {
			Direction f = facing();
			BlockPos c = PokerTableBlock.cell(worldPosition, f, 1, 2);
			Direction r = PokerTableBlock.right(f);
			return Vec3.atBottomCenterOf(c)
					.add(r.getStepX() * .5, 1.5, r.getStepZ() * .5);
		}
		return Vec3.atBottomCenterOf(chairPos(sp)).add(0, 1.2, 0);
	}

	/** Villager voice for a talk category / Konuşma kategorisine köylü sesi. */
	private void talkSound(ServerLevel level, int sp, int cat) {
		Vec3 p = speakerPos(sp);
		float pitch = 0.85f + rng.nextFloat() * 0.35f;
		SoundEvent e = switch (cat) {
			case T_GREET, T_BJ_DOUBLE, T_BJ_SPLIT, T_PK_BIGPOT, T_BOT_RAISE -> SoundEvents.VILLAGER_YES;
			case T_SHUFFLE, T_BJ_INSURANCE, T_BOT_BLUFF -> SoundEvents.VILLAGER_TRADE;
			case T_BJ_HIT_HIGH, T_PK_ALLIN -> SoundEvents.VILLAGER_AMBIENT;
			case T_BJ_BLACKJACK, T_BJ_DEALER_BUST, T_BOT_WIN -> SoundEvents.VILLAGER_CELEBRATE;
			default -> SoundEvents.VILLAGER_NO;
		};
		level.playSound(null, p.x, p.y, p.z, e, SoundSource.NEUTRAL, .9f, cat == T_BJ_HIT_HIGH ? 1.35f : pitch);
		if (cat == T_BOT_BUST || cat == T_BOT_LOSE || cat == T_BJ_HIGH_BUST) {
			level.playSound(null, p.x, p.y, p.z, SoundEvents.VILLAGER_AMBIENT, SoundSource.NEUTRAL, .7f, .55f);
		}
	}

	// =========================================================================
	// Sounds / Sesler
	// =========================================================================

	private void shuffleSound(ServerLevel level) {
		BlockPos c = tableCenter();
		level.playSound(null, c.getX() + .5, c.getY() + .9, c.getZ() + .5,
				JalsatroSounds.SHUFFLE, SoundSource.BLOCKS, .7f, .95f + rng.nextFloat() * .1f);
	}

	private void click(ServerLevel level) {
		level.playSound(null, worldPosition, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, .3f, 1.4f);
	}

	/** Center cell of the table / Masanın orta hücresi. */
	public BlockPos tableCenter() {
		return PokerTableBlock.cell(worldPosition, facing(), 1, 0);
	}

	private @Nullable ServerPlayer online(ServerLevel level, int s) {
		UUID id = humans[s];
		if (id == null) return null;
		return level.getServer().getPlayerList().getPlayer(id);
	}

	private void tellTable(ServerLevel level, Component msg, boolean chat) {
		for (int s = 0; s < SEATS; s++) {
			ServerPlayer p = online(level, s);
			if (p == null) continue;
			if (chat) p.sendSystemMessage(msg);
			else p.sendOverlayMessage(msg);
		}
	}

	// =========================================================================
	// Save / Sync / Unload / Kayıt
	// =========================================================================

	/** Marks the table changed and sends its state to clients. / Durumu istemcilere yollar. */
	public void sync() {
		setChanged();
		if (level instanceof ServerLevel sl) {
			// hole cards go privately alongside every public update / kapalı kartlar ayrı yollanır
			if (mode == MODE_POKER && phase == PLAYING) sendHoles(sl);
			BlockState s = getBlockState();
			// Flag 2 sends the block update to clients.
			level.sendBlockUpdated(worldPosition, s, s, Block.UPDATE_CLIENTS);
		}
	}

	/**
	 * Table removed: cash players out, drop owed currency and remove the chairs.
	 * Masa kalkınca oyuncular ödenir, borçlar düşürülür, sandalyeler kalkar.
	 */
	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		super.preRemoveSideEffects(pos, state);
		if (!(level instanceof ServerLevel sl)) return;
		if (phase == PLAYING) {
			if (mode == MODE_POKER) poker.abortHand(); else bj.abortRound();
		}
		Direction f = state.getValue(PokerTableBlock.FACING);
		// Players are cashed out first, so an offline player's cash-out joins the owed currency below.
		for (int s = 0; s < SEATS; s++) if (humans[s] != null) cashOut(sl, s, humans[s], names[s]);
		// When the table is removed, owed currency drops as items above the table instead of
		// waiting for the owner.
		for (int[] owed : pending.values()) for (int cur = 0; cur < 2; cur++) {
			int n = owed[cur];
			while (n > 0) {
				int k = Math.min(64, n);
				Block.popResource(sl, pos.above(),
						new ItemStack(cur == CUR_DIAMOND ? Items.DIAMOND : Items.EMERALD, k));
				n -= k;
			}
		}
		pending.clear();
		for (int s = 0; s < SEATS; s++) {
			// only this table's own chairs are removed / yalnızca bu masanın sandalyeleri kalkar
			BlockPos c = PokerTableBlock.chairPos(pos, f, s);
			BlockState cs = sl.getBlockState(c);
			// A chair counts as this table's only if it faces the way this seat's chair should. A
			// neighbouring table's chair on the same spot is left in place.
			if (cs.is(JalsatroBlocks.CHAIR) && cs.getValue(ChairBlock.FACING) == PokerTableBlock.chairFacing(f, s)) {
				for (SeatEntity e : sl.getEntitiesOfClass(SeatEntity.class,
						new AABB(c))) {
					e.ejectPassengers();
					e.discard();
				}
				// Flag 3 updates neighbours and clients.
				sl.setBlock(c, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
			}
		}
	}

	/**
	 * While the poker result is being shown and not yet paid, the client must
	 * not see the winnings. / Ödeme yapılana dek kazançlar istemciye gösterilmez.
	 */
	private boolean hidePayout() {
		// Winnings are already in chips once the engine resolves the hand. They stay hidden during
		// the runout, during the show stage before payAt, and when the hand is decided during the
		// deal.
		if (mode != MODE_POKER || phase != PLAYING || level == null) return false;
		return stage == ST_RUNOUT
				|| (stage == ST_SHOW && level.getGameTime() < payAt)
				|| (stage == ST_DEAL && poker.street == PokerGame.SHOWDOWN);
	}

	@Override
	protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out);
		// The bot mask is stored plus 100. This lets loadAdditional tell a mask from a plain 0/1
		// value, which it reads as all bots on or off. For example, mask 0b000101 is saved as 105,
		// and an empty mask as 100.
		out.putIntArray("cfg", new int[]{mode, currency, buyInIdx, blindIdx, bjMinIdx, 100 + botMask});
		int bots = 0, ready = 0, bought = 0;
		for (int s = 0; s < SEATS; s++) {
			if (this.bots[s]) bots |= 1 << s;
			if (this.ready[s]) ready |= 1 << s;
			if (this.bought[s]) bought |= 1 << s;
		}
		out.putIntArray("tbl", new int[]{phase, stage, host, bots, ready, bought, boardShown});
		out.putLong("ss", stageStart);
		out.putLong("as", actStart);
		out.putLong("ra", readyAt);
		out.putLong("pa", payAt);
		out.putLong("fb", firstBetTick);
		for (int s = 0; s < SEATS; s++) {
			if (humans[s] != null) {
				out.putString("u" + s, humans[s].toString());
				out.putString("n" + s, names[s]);
			}
		}
		out.putIntArray("bn", botName.clone());
		out.putIntArray("bl", botLook.clone());
		out.putIntArray("bs", botStyle.clone());
		out.putIntArray("rb", rebet.clone());
		// Every hiding rule below applies only when the tag is going to clients. A disk save
		// always stores the true chips and cards.
		boolean hide = !writingDisk && hidePayout();
		int[] shown = chips.clone();
		int[] pk = poker.encodePublic();
		if (hide) {
			for (int s = 0; s < SEATS; s++) shown[s] -= poker.won[s];
			// The encoded public poker state has nine ints per seat, starting at index 16. While
			// the payout is held back, fields 5 and 6 of each seat block are zeroed, alongside the
			// chips lowered by poker.won.
			for (int s = 0; s < SEATS; s++) { pk[16 + s * 9 + 5] = 0; pk[16 + s * 9 + 6] = 0; }
		}
		// Clients only get the board cards dealt so far / İstemci yalnızca açılmış kartları alır
		if (!writingDisk && mode == MODE_POKER && phase == PLAYING) {
			// pk[10] is capped at boardShown, and board slots pk[70 + i] beyond it are set to -1.
			// This way a client only receives board cards the runout has already turned.
			pk[10] = Math.min(pk[10], boardShown);
			for (int i = boardShown; i < 5; i++) pk[70 + i] = -1;
		}
		// dealer blackjack during the deal: hold back what was already paid / dağıtımda ödenenler gizlenir
		if (!writingDisk && mode == MODE_BJ && stage == ST_DEAL && bj.phase == Blackjack.DONE) {
			for (int s = 0; s < SEATS; s++) {
				int paid = bj.insurancePaid[s];
				for (Blackjack.Hand h : bj.hands[s]) paid += h.paid;
				shown[s] -= paid;
			}
		}
		out.putIntArray("chips", writingDisk ? chips.clone() : shown);
		out.putIntArray("pk", pk);
		// the dealer's hole card stays hidden from clients / krupiyenin kapalı kartı istemciye gitmez
		boolean secret = !writingDisk && (bj.holeHidden || stage == ST_DEAL);
		out.putIntArray("bj", bj.encode(secret));
		out.putIntArray("talk", talkLine.clone());
		out.putIntArray("targ", talkArg.clone());
		for (int i = 0; i < talkStart.length; i++) out.putLong("tk" + i, talkStart[i]);
		if (writingDisk) {
			// Secrets are written only to disk, never to clients.
			out.putIntArray("pks", poker.encodeSecret());
			out.putIntArray("bjs", bj.encodeShoe());
			out.putInt("bjh", bj.holeCard());
			out.putIntArray("bjhid", new int[]{bj.holeHidden ? 1 : 0});
			StringBuilder sb = new StringBuilder();
			for (var e : pending.entrySet())
				sb.append(e.getKey()).append('=').append(e.getValue()[0])
						.append(',').append(e.getValue()[1]).append(';');
			out.putString("pend", sb.toString());
			out.putIntArray("cd", botCooldown.clone());
		}
	}

	@Override
	protected void loadAdditional(ValueInput in) {
		super.loadAdditional(in);
		int[] cfg = in.getIntArray("cfg").orElse(null);
		if (cfg != null && cfg.length >= 6) {
			mode = cfg[0] == MODE_BJ ? MODE_BJ : MODE_POKER;
			currency = cfg[1] == CUR_DIAMOND ? CUR_DIAMOND : CUR_EMERALD;
			buyInIdx = Math.max(0, Math.min(BUYINS.length - 1, cfg[2]));
			blindIdx = Math.max(0, Math.min(BLINDS.length - 1, cfg[3]));
			bjMinIdx = Math.max(0, Math.min(BJ_MINS.length - 1, cfg[4]));
			// values below 100 are an on/off flag for all bots / 100 altı değer tüm botlar için aç/kapa
			botMask = cfg[5] >= 100 ? (cfg[5] - 100) & ALL_BOTS : cfg[5] == 1 ? ALL_BOTS : 0;
		}
		int[] t = in.getIntArray("tbl").orElse(null);
		if (t != null && t.length >= 7) {
			phase = t[0];
			stage = t[1];
			host = t[2];
			for (int s = 0; s < SEATS; s++) {
				bots[s] = (t[3] & (1 << s)) != 0;
				ready[s] = (t[4] & (1 << s)) != 0;
				bought[s] = (t[5] & (1 << s)) != 0;
			}
			boardShown = t[6];
		}
		stageStart = in.getLongOr("ss", 0);
		actStart = in.getLongOr("as", 0);
		readyAt = in.getLongOr("ra", 0);
		payAt = in.getLongOr("pa", 0);
		firstBetTick = in.getLongOr("fb", -1);
		for (int s = 0; s < SEATS; s++) {
			String u = in.getStringOr("u" + s, "");
			UUID id = null;
			// A malformed UUID leaves the seat empty.
			if (!u.isEmpty()) try { id = UUID.fromString(u); } catch (IllegalArgumentException ignored) {}
			humans[s] = id;
			names[s] = id == null ? "" : in.getStringOr("n" + s, "?");
		}
		copy(in.getIntArray("bn").orElse(null), botName);
		copy(in.getIntArray("bl").orElse(null), botLook);
		copy(in.getIntArray("bs").orElse(null), botStyle);
		copy(in.getIntArray("rb").orElse(null), rebet);
		int[] ch = in.getIntArray("chips").orElse(null);
		poker.decodePublic(in.getIntArray("pk").orElse(null));
		bj.decode(in.getIntArray("bj").orElse(null));
		copy(in.getIntArray("targ").orElse(null), talkArg);
		int[] tl = in.getIntArray("talk").orElse(null);
		for (int i = 0; i < talkLine.length; i++) {
			talkLine[i] = tl != null && i < tl.length ? tl[i] : -1;
			talkStart[i] = in.getLongOr("tk" + i, 0);
		}
		// The client keeps only what is shown. / İstemci yalnızca gösterileni tutar.
		if (level != null && level.isClientSide()) {
			copy(ch, shownChips);
			copy(ch, chips);
			return;
		}
		copy(ch, chips);
		// The presence of "pks" shows this was a disk save. Only then can a running game continue.
		// Otherwise the block below returns the table to the lobby.
		boolean secret = in.getIntArray("pks").isPresent();
		in.getIntArray("pks").ifPresent(poker::decodeSecret);
		in.getIntArray("bjs").ifPresent(bj::decodeShoe);
		bj.setHoleCard(in.getIntOr("bjh", -1));
		int[] hid = in.getIntArray("bjhid").orElse(null);
		if (hid != null && hid.length > 0) bj.holeHidden = hid[0] == 1;
		copy(in.getIntArray("cd").orElse(null), botCooldown);
		pending.clear();
		// Owed currency is stored as "uuid=emeralds,diamonds;" entries. An empty string splits to
		// one empty part, which fails the '=' check. Malformed UUIDs or numbers throw
		// IllegalArgumentException, and such entries are skipped.
		for (String part : in.getStringOr("pend", "").split(";")) {
			int eq = part.indexOf('='), comma = part.indexOf(',');
			if (eq <= 0 || comma <= eq) continue;
			try {
				pending.put(UUID.fromString(part.substring(0, eq)),
						new int[]{Integer.parseInt(part.substring(eq + 1, comma)),
								Integer.parseInt(part.substring(comma + 1))});
			} catch (IllegalArgumentException ignored) {}
		}
		// A running game saved without its secrets cannot go on: back to the lobby.
		// Gizli veriler olmadan kaydedilmiş oyun sürdürülemez; lobiye dönülür.
		if (phase == PLAYING && !secret) {
			phase = LOBBY;
			stage = ST_IDLE;
			Arrays.fill(bots, false);
			Arrays.fill(chips, 0);
			Arrays.fill(bought, false);
			Arrays.fill(humans, null);
			Arrays.fill(names, "");
			poker.abortHand();
			bj.nextRound();
			Arrays.fill(bj.bet, 0);
		}
	}

	/**
	 * A missing array leaves the target unchanged, and a length mismatch copies only the overlap.
	 */
	private static void copy(int @Nullable [] src, int[] dst) {
		if (src == null) return;
		System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
	}

	// --- client sync / istemci senkronu ---

	@Override
	public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// The client update tag is built through saveAdditional while writingDisk is false. So
		// clients always get the hidden view.
		return saveCustomOnly(registries);
	}

	// Full saves go to disk: secrets are written and nothing is hidden.
	// Tam kayıt diske gider: gizli veriler yazılır, hiçbir şey saklanmaz.
	@Override
	public void saveWithFullMetadata(ValueOutput output) {
		// This flag is true only while this call runs, and only then does saveAdditional write the
		// secret data (the poker deck, the blackjack shoe, the hole card, owed currency). The
		// finally block clears it even when saving throws, so a later client update can never
		// include the secrets.
		writingDisk = true;
		try {
			super.saveWithFullMetadata(output);
		} finally {
			writingDisk = false;
		}
	}
}
