package dev.jalsatro.client.okey;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.npc.VillagerModel;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.util.Mth;

/**
 * A villager model whose head follows the render state's yaw and pitch and, when sitting,
 * whose legs fold forward into a seated pose.
 */
public class SeatedVillagerModel extends VillagerModel {

    private final ModelPart head;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;
    private final boolean sit;

    public SeatedVillagerModel(ModelPart root) {
        // Sitting is the default.
        this(root, true);
    }

    public SeatedVillagerModel(ModelPart root, boolean sit) {
        super(root);
        this.sit = sit;
        // the head part is optional
        this.head = root.hasChild("head") ? root.getChild("head") : null;
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    @Override
    public void setupAnim(VillagerRenderState state) {
        // Starting from the default pose keeps the leg rotations from sticking when sit is false.
        resetPose();
        if (head != null) {
            // degrees -> radians
            head.yRot = state.yRot * Mth.DEG_TO_RAD;
            head.xRot = state.xRot * Mth.DEG_TO_RAD;
            head.zRot = state.isUnhappy ? 0.12f : 0f;
        }
        if (!sit) return;
        // thighs folded forward, slightly splayed
        rightLeg.xRot = -1.45f;
        leftLeg.xRot = -1.45f;
        rightLeg.yRot = 0.14f;
        leftLeg.yRot = -0.14f;
    }
}
