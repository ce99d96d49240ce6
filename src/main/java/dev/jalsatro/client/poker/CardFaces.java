/*
 * Builds the poker card sheet by loading the static cards.png, checking that it is 2048×1024, and
 * painting a mob head onto 12 of its cells. Each head is painted at columns 9 to 11 of the first
 * four rows, and also into the cell's upside-down lower half. Head pixels come from vanilla mob
 * textures. The finished image is registered as one dynamic texture. texture() runs the build once
 * and keeps the result in current. If current is still null, it returns the static sheet.
 */
package dev.jalsatro.client.poker;

import com.mojang.blaze3d.platform.NativeImage;

import dev.jalsatro.Jalsatro;

import java.io.InputStream;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.Resource;

/**
 * 12 resim kartının yüzüne vanilla mob dokularından alınan kafalar çizilir ve sonuç tek bir
 * dinamik kart sayfası olarak kaydedilir; çizilemezse sabit kart sayfası kullanılır.
 */
public final class CardFaces {
    public static final Identifier STATIC = Identifier.fromNamespaceAndPath("jalsatro", "textures/poker/cards.png");
    private static final Identifier DYN = Identifier.fromNamespaceAndPath("jalsatro", "dynamic/poker_cards");

    /**
     * A card cell is CW×CH pixels: column c starts at x = c*CW and row r at y = r*CH, so column
     * 10, row 2 starts at (1280, 360).
     */
    public static final int CW = 128, CH = 180, TEX_W = 2048, TEX_H = 1024;
    /**
     * Sizes here are card pixels or source pixels, with one source pixel drawn as a P×P block. The
     * frame covers GW×GH source pixels from (IX, IY), so x 31..96 and y 12..86 in the card. NECK
     * is the source row that a face's bottom edge rests on.
     */
    private static final int IX = 31, IY = 12, P = 3, GW = 22, GH = 25, NECK = 14;

    /** Vanilla mob doku sayfasından bir parça: (u,v) köşe + kırpma boyutu + hedef ofset. */
    private record Part(int u, int v, int w, int h, int dx, int dy, String tex) {
    }

    /** Bir kartın yüzüne giden kaynak bileşenler. */
    private record Face(String tex, int baseW, int w, int h, Part... parts) {
    }

    /** Köylü biçimli kafa (8×10) ve burun; hood ise başlık katmanı da eklenir. */
    private static Face villagerLike(String tex, int baseW, boolean hood) {
        // The nose part is listed last, so it is drawn over the head at offset (3, 7).
        return hood
                ? new Face(tex, baseW, 8, 10,
                new Part(8, 8, 8, 10, 0, 0, null), // kafa
                new Part(40, 8, 8, 10, 0, 0, null), // başlık/saç katmanı
                new Part(26, 2, 2, 4, 3, 7, null)) // burun
                : new Face(tex, baseW, 8, 10,
                new Part(8, 8, 8, 10, 0, 0, null),
                new Part(26, 2, 2, 4, 3, 7, null));
    }

    /** Düz kafa küpü; katmanlar aynı (8,8) karesinin üstüne (ör. enderman gözleri). */
    private static Face cube(String tex, int baseW, Part... extra) {
        // The head goes at index 0 and any extras follow, so later layers overwrite the head's
        // pixels.
        Part[] p = new Part[1 + extra.length];
        p[0] = new Part(8, 8, 8, 8, 0, 0, null);
        System.arraycopy(extra, 0, p, 1, extra.length);
        return new Face(tex, baseW, 8, 8, p);
    }

    /** Piglin kafası (10×8), burun ve iki küçük parça. */
    private static Face piglin(String tex) {
        return new Face(tex, 64, 10, 8,
                new Part(8, 8, 10, 8, 0, 0, null),
                new Part(32, 2, 4, 4, 3, 4, null),
                new Part(3, 5, 1, 2, 7, 6, null),
                new Part(3, 1, 1, 2, 2, 6, null));
    }

    // Her satır bir renk; her satırdaki üç yüz sayfanın 9., 10. ve 11. sütunlarına çizilir.
    private static final Face[][] FACES = {
            {cube("skeleton/skeleton.png", 64),
                    villagerLike("witch/witch.png", 64, false),
                    cube("wither/wither.png", 64)},
            {villagerLike("villager/villager.png", 64, false),
                    villagerLike("wandering_trader/wandering_trader.png", 64, true),
                    villagerLike("iron_golem/iron_golem.png", 128, false)},
            {piglin("piglin/piglin.png"),
                    piglin("piglin/zombified_piglin.png"),
                    cube("blaze/blaze.png", 64)},
            {cube("creeper/creeper.png", 64),
                    cube("enderman/enderman.png", 64,
                            new Part(8, 8, 8, 8, 0, 0, "enderman/enderman_eyes.png")),
                    villagerLike("illager/pillager.png", 64, false)}};

    /**
     * current stays null until build() reaches registration. tried is never reset here, so a
     * failed build is not retried and texture() falls back to STATIC.
     */
    private static Identifier current;
    private static boolean tried;

    private CardFaces() {
    }

    /** Kart sayfası; sorun varsa sade kartlar. */
    public static Identifier texture() {
        if (!tried) {
            tried = true;
            try {
                build();
            } catch (Exception e) {
                Jalsatro.LOGGER.warn("Kart yüzleri çizilemedi, sade kartlar kullanılacak: {}", e.toString());
                current = null;
            }
        }
        return current != null ? current : STATIC;
    }

    private static void build() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        Optional<Resource> res = mc.getResourceManager().getResource(STATIC);
        // Returning here leaves current null, so texture() serves STATIC.
        if (res.isEmpty()) {
            return; // STATIC'in kendisi yoksa zaten fallback çalışıyor
        }
        NativeImage base;
        try (InputStream in = res.get().open()) {
            base = NativeImage.read(in);
        }
        // base is closed on this path because it is never handed to a texture.
        if (base.getWidth() != TEX_W || base.getHeight() != TEX_H) {
            base.close();
            return; // sayfa beklenen 2048×1024 boyutunda değil
        }
        int done = 0;
        for (int suit = 0; suit < 4; suit++) {
            for (int k = 0; k < 3; k++) {
                // Each face has its own try, so a missing mob texture only skips that card, and
                // done counts the successes.
                try {
                    // For example, suit 1 with k 2 paints the cell at cx = 11*128 = 1408, cy =
                    // 180.
                    paint(mc, base, FACES[suit][k], (9 + k) * CW, suit * CH);
                    done++;
                } catch (Exception e) {
                    Jalsatro.LOGGER.warn("Kart yüzü atlandı ({}): {}", FACES[suit][k].tex, e.toString());
                }
            }
        }
        // base is handed to the DynamicTexture and is not closed here.
        mc.getTextureManager().register(DYN, new DynamicTexture(() -> "jalsatro poker cards", base));
        current = DYN;
        Jalsatro.LOGGER.info("Kart yüzleri hazır ({} / 12).", done);
    }

    /** Vanilla paketten bir mob dokusu (ör. "skeleton/skeleton.png") okur; yoksa hata fırlatır. */
    private static NativeImage vanilla(Minecraft mc, String path) throws Exception {
        // The vanilla pack is read directly, so resource packs do not change these heads.
        IoSupplier<InputStream> supplier = mc.getVanillaPackResources().getResource(PackType.CLIENT_RESOURCES,
                Identifier.withDefaultNamespace("textures/entity/" + path));
        // A null supplier becomes an exception, which build() catches per face.
        if (supplier == null) {
            throw new IllegalStateException("yok: " + path);
        }
        try (InputStream in = supplier.get()) {
            return NativeImage.read(in);
        }
    }

    private static void paint(Minecraft mc, NativeImage dst, Face f, int cx, int cy) throws Exception {
        // Yüz çerçevede yatayda ortalanır; dikeyde alt kenarı NECK satırına yaslanır.
        NativeImage main = vanilla(mc, f.tex);
        try {
            // For an 8-wide villager head, ox = 31 + 7*3 = 52. For a 10-wide piglin head, ox = 31
            // + 6*3 = 49.
            int ox = IX + ((GW - f.w) / 2) * P;
            // For a 10-high head, oy = 12 + 4*3 = 24. For an 8-high cube, oy = 12 + 6*3 = 30.
            int oy = IY + (NECK - f.h) * P;
            for (Part p : f.parts) {
                // A part with its own texture is loaded separately and closed in the inner
                // finally. main is closed only after all parts are drawn.
                NativeImage src = p.tex == null ? main : vanilla(mc, p.tex);
                try {
                    // For example, a 128-wide villager texture with baseW 64 gives scale 2, and
                    // only the top-left pixel of each 2×2 block is sampled.
                    int scale = Math.max(1, src.getWidth() / f.baseW); // daha büyük çözünürlüklü dokular için ölçek
                    for (int y = 0; y < p.h; y++) {
                        for (int x = 0; x < p.w; x++) {
                            int sx = (p.u + x) * scale;
                            int sy = (p.v + y) * scale;
                            if (sx >= src.getWidth() || sy >= src.getHeight()) {
                                continue;
                            }
                            int c = src.getPixel(sx, sy);
                            // Pixels with alpha under 128 are skipped, and the rest are forced
                            // fully opaque below.
                            if ((c >>> 24 & 0xFF) < 128) {
                                continue; // saydam pikseller atlanır
                            }
                            int col = c | 0xFF000000;
                            for (int a = 0; a < P; a++) {
                                for (int b = 0; b < P; b++) {
                                    int lx = ox + (p.dx + x) * P + a;
                                    int ly = oy + (p.dy + y) * P + b;
                                    // Blocks are clipped to the frame, so lx must be in [31, 97)
                                    // and ly in [12, 87).
                                    if (lx < IX || lx >= IX + GW * P || ly < IY || ly >= IY + GH * P) {
                                        continue;
                                    }
                                    dst.setPixel(cx + lx, cy + ly, col);
                                    // The mirrored point rotates the face 180° about the card
                                    // centre: lx 52, ly 24 maps to 75, 155 inside the cell.
                                    dst.setPixel(cx + CW - 1 - lx, cy + CH - 1 - ly, col); // ters çevrilmiş alt yarı
                                }
                            }
                        }
                    }
                } finally {
                    if (src != main) {
                        src.close();
                    }
                }
            }
        } finally {
            main.close();
        }
    }
}
