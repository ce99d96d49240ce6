/*
 * Draws a villager at a game table from vanilla villager textures, with an optional speech bubble
 * above it. Four static models, seated and standing, each with and without a hat, are baked
 * together on the first submit call and then shared by every later draw. submit stacks base skin,
 * biome type and profession textures on one pose. bubble animates a wrapped text box whose size
 * and alpha follow its age, drawing every shape from one white atlas patch tinted by vertex
 * colour.
 */
package dev.jalsatro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.jalsatro.block.OkeyTableBlockEntity;
import dev.jalsatro.client.okey.OkeyTableRenderer;
import dev.jalsatro.client.okey.SeatedVillagerModel;
import dev.jalsatro.client.okey.VillagerSkin;

import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshTransformer;
import net.minecraft.client.model.npc.VillagerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * Masadaki koylu: vanilla koylu modeli ve dokulariyla oturan ya da ayakta cizilir;
 * ustunde konusma balonu gosterebilir.
 */
public final class TableVillager {
	// Bu mesleklerde biyom tipi katmani sapkasiz modelle cizilir.
	private static final Set<String> HAT_PROFESSIONS = Set.of(
			"farmer", "fisherman", "librarian", "shepherd", "butcher", "fletcher");

	/**
	 * Packed lightmap value with block and sky light both at maximum, so bubble quads and text
	 * ignore world light.
	 */
	private static final int FULL_BRIGHT = 0x00F000F0;
	private static final float A = 1024f;
	// Atlastaki beyaz opak bolge = (770,514)-(830,574) px.
	private static final float[] UV_WHITE = {770f / A, 514f / A, 830f / A, 574f / A};
	private static SeatedVillagerModel seated;
	private static SeatedVillagerModel seatedNoHat;
	// Ayakta pozlu govde.
	private static SeatedVillagerModel standing;
	private static SeatedVillagerModel standingNoHat;

	private TableVillager() {
	}

	/** Modelleri ilk kullanimda kurar: oturan ve ayakta, sapkali ve sapkasiz. */
	private static void bake() {
		if (seated != null) {
			return;
		}
		MeshTransformer scale = MeshTransformer.scaling(0.9375f);
		// The boolean is true for the pair picked when sit is set and false for the standing pair.
		seated = new SeatedVillagerModel(LayerDefinition
				.create(VillagerModel.createBodyModel(), 64, 64).apply(scale)
				.bakeRoot(), true);
		seatedNoHat = new SeatedVillagerModel(LayerDefinition
				.create(VillagerModel.createNoHatModel(), 64, 64).apply(scale)
				.bakeRoot(), true);
		standing = new SeatedVillagerModel(LayerDefinition
				.create(VillagerModel.createBodyModel(), 64, 64).apply(scale)
				.bakeRoot(), false);
		standingNoHat = new SeatedVillagerModel(LayerDefinition
				.create(VillagerModel.createNoHatModel(), 64, 64).apply(scale)
				.bakeRoot(), false);
	}

	/**
	 * Koyluyu cizer: meslek ve biyom {@code look} degerinden secilir;
	 * {@code sit} ise oturan model kullanilir.
	 */
	public static void submit(PoseStack pose, SubmitNodeCollector out, VillagerRenderState st,
			int look, boolean sit, float scale, int light) {
		bake();
		// look packs two indices: look / 8 picks the profession and look % 8 the biome, each
		// wrapped by its array length; look 19 gives profession slot 2 and biome slot 3.
		String prof = OkeyTableBlockEntity.PROFESSIONS[(look / 8) % OkeyTableBlockEntity.PROFESSIONS.length];
		String biome = OkeyTableBlockEntity.BIOMES[(look % 8) % OkeyTableBlockEntity.BIOMES.length];
		SeatedVillagerModel body = sit ? seated : standing;
		SeatedVillagerModel noHat = sit ? seatedNoHat : standingNoHat;

		pose.pushPose();
		// Modeli ters cevir ve olcekle.
		pose.scale(-scale, -scale, scale);
		pose.translate(0f, -1.501f, 0f);
		// Katmanlar: govde → biyom tipi → meslek.
		out.submitModel(body, st, pose, RenderTypes.entityCutout(VillagerSkin.base()),
				light, OverlayTexture.NO_OVERLAY, 0, null);
		Identifier type = Identifier.withDefaultNamespace(
				"textures/entity/villager/type/" + biome + ".png");
		// order(1) and order(2) queue the biome and profession layers after the base body, so each
		// is drawn over the one before it.
		out.order(1).submitModel(HAT_PROFESSIONS.contains(prof) ? noHat : body, st, pose,
				RenderTypes.entityCutout(type), light, OverlayTexture.NO_OVERLAY, 0, null);
		Identifier profTex = Identifier.withDefaultNamespace(
				"textures/entity/villager/profession/" + prof + ".png");
		out.order(2).submitModel(body, st, pose, RenderTypes.entityCutout(profTex),
				light, OverlayTexture.NO_OVERLAY, 0, null);
		pose.popPose();
	}

	/** Konusma balonu: kameraya donuk, pop-in + fade-out. */
	public static void bubble(PoseStack pose, SubmitNodeCollector out, Font font, Component text,
			float age, int totalTicks, CameraRenderState camera) {
		// pop-in (ease-out), sonra kisa fade-out; iniste hafif suzulme
		float pop = Math.min(1f, age / 5f);
		// Ease-out of the 5-tick pop: age 2.5 gives raw 0.5 and eased 1 - 0.5² = 0.75; from age 5
		// on it stays 1.
		pop = 1f - (1f - pop) * (1f - pop);
		// fade falls linearly over the last 10 ticks, e.g. 0.5 with 5 ticks left; with under half
		// a tick left it is 0.05 or less and nothing is drawn.
		float fade = Math.min(1f, (totalTicks - age) / 10f);
		if (fade <= 0.05f) {
			return;
		}
		List<FormattedCharSequence> lines = font.split(text, 112);
		int w = 0;
		for (FormattedCharSequence l : lines) {
			w = Math.max(w, font.width(l));
		}
		int h = lines.size() * 10;
		pose.pushPose();
		pose.translate(0f, 0.05f * (1f - pop), 0f); // ustten hafifce insin
		pose.mulPose(camera.orientation);
		// Scale grows from 55% to 100% of 0.0082 as pop reaches 1; the negative y flips font space
		// so text reads upright.
		float sc = 0.0082f * (0.55f + 0.45f * pop); // pop
		pose.scale(sc, -sc, sc);
		int alpha = (int) (235f * fade);
		int bg = (alpha << 24) | 0xFFFBEF;
		int edge = (alpha << 24) | 0x3A2A1A;
		// The box pads the widest line by 4 units each side and spans y from -h-5 to 0, so it sits
		// above the origin and the tail hangs below it.
		float x0 = -w / 2f - 4, x1 = w / 2f + 4, y0 = -h - 5, y1 = 0;
		out.submitCustomGeometry(pose, RenderTypes.entityTranslucent(OkeyTableRenderer.ATLAS),
				(p, buf) -> {
					// The border pass is 1 unit larger than the fill and uses a different depth,
					// leaving a 1-unit edge visible around the fill and tail.
					rect(buf, p, x0 - 1, y0 - 1, x1 + 1, y1 + 1, -0.6f, edge);
					tri(buf, p, -5.5f, 0, 5.5f, 0, 0, 6.5f, -0.6f, edge);
					rect(buf, p, x0, y0, x1, y1, -0.3f, bg);
					tri(buf, p, -4, y1 - 0.5f, 4, y1 - 0.5f, 0, 5, -0.3f, bg);
				});
		int tc = (Math.max(8, (int) (255f * fade)) << 24) | 0x2A2218; // solma + yazı rengi
		for (int i = 0; i < lines.size(); i++) {
			FormattedCharSequence l = lines.get(i);
			out.submitText(pose, -font.width(l) / 2f, y0 + 3 + i * 10, l, false,
					Font.DisplayMode.POLYGON_OFFSET, FULL_BRIGHT, tc, 0, 0);
		}
		pose.popPose();
	}

	private static void v(VertexConsumer buf, PoseStack.Pose p,
			float x, float y, float z, float u, float vTex, int color) {
		buf.addVertex(p, x, y, z).setColor(color).setUv(u, vTex).setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(FULL_BRIGHT).setNormal(p, 0f, -1f, 0f);
	}

	/**
	 * Corners map onto the white patch's UV corners, so every texel sampled is opaque white and
	 * the vertex colour alone sets the shade.
	 */
	private static void rect(VertexConsumer buf, PoseStack.Pose p,
			float x0, float y0, float x1, float y1, float z, int color) {
		v(buf, p, x0, y1, z, UV_WHITE[0], UV_WHITE[3], color);
		v(buf, p, x1, y1, z, UV_WHITE[2], UV_WHITE[3], color);
		v(buf, p, x1, y0, z, UV_WHITE[2], UV_WHITE[1], color);
		v(buf, p, x0, y0, z, UV_WHITE[0], UV_WHITE[1], color);
	}

	private static void tri(VertexConsumer buf, PoseStack.Pose p,
			float ax, float ay, float bx, float by, float cx, float cy, float z, int color) {
		// The triangle is sent as a quad with b repeated, giving four vertices per shape like
		// rect.
		v(buf, p, ax, ay, z, UV_WHITE[0], UV_WHITE[3], color);
		v(buf, p, cx, cy, z, UV_WHITE[2], UV_WHITE[3], color);
		v(buf, p, bx, by, z, UV_WHITE[2], UV_WHITE[1], color);
		v(buf, p, bx, by, z, UV_WHITE[0], UV_WHITE[1], color);
	}
}
