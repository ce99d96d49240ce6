/*
 * Wooden chair block that stores only a horizontal facing, which both rotates its
 * seat-and-backrest shape and points toward the table it serves. A right-click on the server first
 * looks for an Okey table directly in front and seats the player there; otherwise it asks for a
 * poker table that claims this chair position and seats the player at that chair's seat.
 */
package dev.jalsatro.block;

import com.mojang.serialization.MapCodec;

import dev.jalsatro.okey.OkeySeats;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Oturulabilir ahşap sandalye. Sağ tıklanınca baktığı yöndeki okey masasına
 * ya da ait olduğu poker masasının koltuğuna oturulur.
 */
public class ChairBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<ChairBlock> CODEC = simpleCodec(ChairBlock::new);

    /**
     * The base shape is built once and rotateHorizontal yields one copy per direction; the
     * backrest rises to 20.5 pixels, so the outline reaches above the block's top.
     */
    private static final Map<Direction, VoxelShape> SHAPES = Shapes.rotateHorizontal(Shapes.or(
            Block.box(2.5, 7, 2.5, 13.5, 8.5, 14.5), // oturma yüzeyi
            Block.box(3, 0, 3, 4.5, 7, 4.5),         // ayaklar
            Block.box(11.5, 0, 3, 13, 7, 4.5),
            Block.box(3, 0, 13, 4.5, 7, 14.5),
            Block.box(11.5, 0, 13, 13, 7, 14.5),
            Block.box(2.5, 8.5, 12.8, 13.5, 20.5, 14.7))); // sırtlık

    public ChairBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType pathComputationType) {
        return false;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The client only reports success; seating is decided on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        Direction facing = state.getValue(FACING);
        // The facing points toward the table, so the table cell is the block one step in that
        // direction.
        BlockPos table = pos.relative(facing);
        if (level.getBlockEntity(table) instanceof OkeyTableBlockEntity be && level instanceof ServerLevel sl) {
            // The seat index comes from the side the chair sits on as seen from the table, which
            // is the opposite of the chair's facing.
            be.trySit(sl, player, OkeySeats.seatOf(facing.getOpposite()));
        } else if (level instanceof ServerLevel sl) {
            // bu sandalye bir poker masasının bir koltuğuysa oraya otur
            var poker = PokerTableBlockEntity.forChair(level, pos);
            // forChair gives null when no poker table claims this position; seatForChair maps the
            // position to that table's seat index.
            if (poker != null) poker.trySit(sl, player, poker.seatForChair(pos));
            // (ne okey ne poker masasına ait değilse sandalye sadece bir dekorasyondur)
        }
        return InteractionResult.SUCCESS;
    }
}
