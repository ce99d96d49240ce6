/*
 * Poker table spread over a 4×2 grid of cells, each storing the shared facing and its own PART
 * index, with part 0 as the master that alone holds the block entity and server ticker. Placing
 * the item makes the clicked cell part 1, then setPlacedBy fills the other seven cells and sets
 * six chairs around the grid. Each cell checks its in-grid horizontal neighbours and turns to air
 * when one stops matching, so breaking any cell clears the rest. Clicks on any cell reach the
 * master through masterPos.
 */
package dev.jalsatro.block;

import com.mojang.serialization.MapCodec;

import dev.jalsatro.JalsatroBlocks;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Poker masası — çok-parçalı: 4×2 ızgaranın ince üst tablası + dört köşesinde
 * birer ayak. Masanın çevresine 6 sandalye yerleştirilir
 * ({@link #SEAT_COL}/{@link #SEAT_ROW}).
 */
public class PokerTableBlock extends BaseEntityBlock {
    public static final MapCodec<PokerTableBlock> CODEC = simpleCodec(PokerTableBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    /** 0..7 = row*4+col. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 7);

    /**
     * Grid size; the cell at column c and row r has PART r*COLS+c, e.g. column 2 of row 1 is part
     * 6.
     */
    public static final int COLS = 4;
    public static final int ROWS = 2;
    /** koltuk → (col, row): 0 sağ uçta (col 4), 1..4 ön sırada (row -1) sağdan sola,
     *  5 sol uçta (col -1). */
    public static final int[] SEAT_COL = {4, 3, 2, 1, 0, -1};
    /**
     * Rows grow along the facing, so row -1 is the strip one step behind row 0, on the placer's
     * side; e.g. seat 2 sits at column 2 of that strip.
     */
    public static final int[] SEAT_ROW = { 0, -1, -1, -1, -1, 0};

    // üst tabla 12→15 yüksekliğinde ince bir plaka
    private static final VoxelShape TOP = Block.box(0, 12, 0, 16, 15, 16);
    /**
     * Each corner variant joins the plate with one leg post and is pre-rotated for every facing,
     * since where the leg stands depends on direction.
     */
    private static final Map<Direction, VoxelShape> LEG_FL =
            Shapes.rotateHorizontal(Shapes.or(TOP, Block.box(3,  0, 10, 6,  12, 13)));
    private static final Map<Direction, VoxelShape> LEG_FR =
            Shapes.rotateHorizontal(Shapes.or(TOP, Block.box(10, 0, 10, 13, 12, 13)));
    private static final Map<Direction, VoxelShape> LEG_BL =
            Shapes.rotateHorizontal(Shapes.or(TOP, Block.box(3,  0, 3,  6,  12, 6)));
    private static final Map<Direction, VoxelShape> LEG_BR =
            Shapes.rotateHorizontal(Shapes.or(TOP, Block.box(10, 0, 3,  13, 12, 6)));

    public PokerTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(PART, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    // ---------------- geometri: hücre yerleşimi ----------------

    /** sütunların arttığı yön (bakış yönünün saat yönünde bir adım döndürülmüşü). */
    public static Direction right(Direction facing) {
        // For example, a table facing NORTH lays its columns toward EAST.
        return facing.getClockWise();
    }

    /**
     * Steps col cells along right(facing) and row cells along facing; e.g. facing NORTH with right
     * EAST, col 2 and row 1 give master plus (2, 0, -1).
     */
    public static BlockPos cell(BlockPos master, Direction facing, int col, int row) {
        Direction r = right(facing);
        return master.offset(
                r.getStepX() * col + facing.getStepX() * row, 0,
                r.getStepZ() * col + facing.getStepZ() * row);
    }

    /**
     * Walks back by the cell's own column and row; e.g. part 6 is column 2, row 1, so the master
     * is cell(pos, facing, -2, -1).
     */
    public static BlockPos masterPos(BlockPos pos, BlockState state) {
        int part = state.getValue(PART);
        return cell(pos, state.getValue(FACING), -(part % COLS), -(part / COLS));
    }

    /**
     * seat must be 0..5, the length of SEAT_COL and SEAT_ROW.
     */
    public static BlockPos chairPos(BlockPos master, Direction facing, int seat) {
        return cell(master, facing, SEAT_COL[seat], SEAT_ROW[seat]);
    }

    /** uçtaki koltuklar (0 ve 5) masaya yandan, diğerleri önden bakar. */
    public static Direction chairFacing(Direction facing, int seat) {
        // Each chair faces the table: seat 0 at column 4 looks left, seat 5 at column -1 looks
        // right, and front seats at row -1 look along the facing toward row 0.
        if (seat == 0) return right(facing).getOpposite();
        if (seat == 5) return right(facing);
        return facing;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The table takes the player's horizontal look direction, so rows extend away from the
        // player and the front seats land on the player's side.
        Direction facing = context.getHorizontalDirection();
        Level level = context.getLevel();
        // The master is one column left of the clicked block, making the clicked block column 1 of
        // row 0.
        BlockPos master = cell(context.getClickedPos(), facing, -1, 0);
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                BlockPos p = cell(master, facing, col, row);
                // All eight cells must be replaceable and inside the world border, or nothing is
                // placed; chair spots are not checked here.
                if (!level.getBlockState(p).canBeReplaced(context)
                        || !level.getWorldBorder().isWithinBounds(p)) {
                    if (!level.isClientSide() && context.getPlayer() != null) {
                        context.getPlayer().sendOverlayMessage(
                                Component.translatable("jalsatro.poker.msg.no_room"));
                    }
                    return null;
                }
            }
        }
        return defaultBlockState().setValue(FACING, facing).setValue(PART, 1); // (col=1,row=0)
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity by, ItemStack itemStack) {
        super.setPlacedBy(level, pos, state, by, itemStack);
        // Only the server fills the grid and sets chairs.
        if (level.isClientSide()) return;
        Direction facing = state.getValue(FACING);
        BlockPos master = masterPos(pos, state);
        for (int part = 0; part < COLS * ROWS; part++) {
            BlockPos p = cell(master, facing, part % COLS, part / COLS);
            if (p.equals(pos)) continue;
            // Cells are filled in part order with the same facing, so an already placed neighbour
            // sees the part it expects and its updateShape check keeps it.
            level.setBlock(p, state.setValue(PART, part), Block.UPDATE_ALL);
        }
        for (int seat = 0; seat < PokerTableBlockEntity.SEATS; seat++) {
            // The result of placeChair is ignored, so a chair spot taken by a non-replaceable
            // block is simply skipped.
            placeChair(level, master, facing, seat);
        }
        // Marks the master's block entity as changed so the chunk holding it gets saved.
        if (level.getBlockEntity(master) instanceof PokerTableBlockEntity be) be.setChanged();
    }

    /**
     * Returns true if the spot ends up holding a chair, reorienting an existing chair only when
     * its facing differs, and false when a non-replaceable block is in the way.
     */
    public static boolean placeChair(Level level, BlockPos master, Direction facing, int seat) {
        BlockPos p = chairPos(master, facing, seat);
        BlockState cur = level.getBlockState(p);
        BlockState chair = JalsatroBlocks.CHAIR.defaultBlockState()
                .setValue(ChairBlock.FACING, chairFacing(facing, seat));
        if (cur.is(JalsatroBlocks.CHAIR)) {
            if (cur.getValue(ChairBlock.FACING) != chairFacing(facing, seat))
                level.setBlockAndUpdate(p, chair);
            return true;
        }
        if (!cur.canBeReplaced()) return false;
        level.setBlockAndUpdate(p, chair);
        return true;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction dir, BlockPos neighbourPos, BlockState neighbourState,
            RandomSource random) {
        if (dir.getAxis().isHorizontal()) {
            Direction facing = state.getValue(FACING);
            int part = state.getValue(PART);
            int col = part % COLS, row = part / COLS;
            Direction r = right(facing);
            // Turns the world direction into a grid step; e.g. facing NORTH with right EAST, the
            // EAST neighbour of part 2 (column 2, row 0) must be part 3.
            int dc = dir == r ? 1 : (dir == r.getOpposite() ? -1 : 0);
            int dr = dir == facing ? 1 : (dir == facing.getOpposite() ? -1 : 0);
            int nc = col + dc, nr = row + dr;
            // Neighbours outside the grid, such as chairs, are not checked.
            if (nc >= 0 && nc < COLS && nr >= 0 && nr < ROWS) {
                boolean ok = neighbourState.is(this)
                        && neighbourState.getValue(FACING) == facing
                        && neighbourState.getValue(PART) == (nr * COLS + nc);
                // Turning into air notifies this cell's own neighbours in turn, so removing one
                // cell clears the whole table cell by cell.
                if (!ok) return Blocks.AIR.defaultBlockState();
            }
        }
        return super.updateShape(state, level, ticks, pos, dir, neighbourPos, neighbourState, random);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Players whose drops are prevented get nothing; otherwise this one item from the broken
        // cell is the table's whole drop, as the other cells vanish through updateShape.
        if (!level.isClientSide() && !player.preventsBlockDrops()) {
            Block.popResource(level, pos, new ItemStack(JalsatroBlocks.POKER_TABLE_ITEM));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int part = state.getValue(PART);
        Direction f = state.getValue(FACING);
        // The four corners, parts 0, 3, 4 and 7, carry a leg; the middle parts are plate only,
        // which needs no rotation.
        return switch (part) {
            case 0 -> LEG_FL.get(f);
            case 3 -> LEG_FR.get(f);
            case 4 -> LEG_BL.get(f);
            case 7 -> LEG_BR.get(f);
            default -> TOP;
        };
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType pathComputationType) {
        return false;
    }

    /** masanın mantığı yalnızca PART=0 parçasının blok varlığında. */
    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Other cells have no block entity; callers reach the master's through masterPos.
        return state.getValue(PART) == 0 ? new PokerTableBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Ticks only on the server and only for the master cell.
        return level.isClientSide() || state.getValue(PART) != 0 ? null
                : createTickerHelper(type, JalsatroBlocks.POKER_TABLE_ENTITY,
                        (l, p, s, be) -> PokerTableBlockEntity.serverTick(l, p, s, be));
    }

    // masanın herhangi bir parçasına sağ tık: oyuncu en yakın koltuğa oturtulur
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        BlockPos master = masterPos(pos, state);
        if (level.getBlockEntity(master) instanceof PokerTableBlockEntity be
                && level instanceof ServerLevel sl) {
            be.sitNearest(sl, player);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand use passes; a main-hand use with any item seats the player just as an empty
        // hand does.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        return useWithoutItem(state, level, pos, player, hit);
    }
}
