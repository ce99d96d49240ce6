package dev.jalsatro.client.okey;

import com.mojang.blaze3d.platform.NativeImage;

import dev.jalsatro.Jalsatro;

import java.io.InputStream;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * Köylü dokusunda göz yoksa yüze kaş, göz ve ağız çizilip sonuç dinamik bir doku olarak
 * kaydedilir. Karar kaynak pakete göre önbelleklenir: paket değişince yeniden hesaplanır,
 * gerçek gözlü dokular yamanmaz.
 */
public final class VillagerSkin {
    public static final Identifier BASE = Identifier.withDefaultNamespace("textures/entity/villager/villager.png");
    private static final Identifier PATCHED = Identifier.fromNamespaceAndPath("jalsatro", "dynamic/villager_face");

    private static String checkedPack; // son değerlendirmenin yapıldığı kaynak paket
    private static Identifier current = BASE;
    private static long lastCheck;

    private VillagerSkin() {
    }

    /** Şu anda kullanılacak köylü dokusu (özgün ya da yüzü çizilmiş). */
    public static Identifier base() {
        // Dokuyu her karede yoklamamak için en fazla iki saniyede bir bakılır.
        long now = System.currentTimeMillis();
        // lastCheck starts at zero, so the first call always evaluates. Within two seconds the
        // cached choice is returned even if packs have changed in the meantime.
        if (now - lastCheck < 2_000) {
            return current;
        }
        lastCheck = now;

        Minecraft mc = Minecraft.getInstance();
        Optional<Resource> res = mc.getResourceManager().getResource(BASE);
        if (res.isEmpty()) {
            return current = BASE;
        }
        // CEM (Optifine/EMF .jem modeli) varsa göz denetimi atlanır ve yüz her durumda çizilir.
        boolean customModel = mc.getResourceManager().getResource(Identifier.withDefaultNamespace("optifine/cem/villager.jem")).isPresent()
                || mc.getResourceManager().getResource(Identifier.withDefaultNamespace("emf/cem/villager.jem")).isPresent();
        // Appending "+cem" makes adding or removing a custom model count as a different pack, so
        // the decision is made again.
        String pack = res.get().sourcePackId() + (customModel ? "+cem" : "");
        if (pack.equals(checkedPack)) {
            return current; // aynı pakettesin, önceki kararı aynen uygula
        }
        // This is recorded before the image is read, so a failed read or a rejected texture is not
        // retried until the pack key changes.
        checkedPack = pack;

        NativeImage img = null;
        try (InputStream in = res.get().open()) {
            img = NativeImage.read(in);
            // A 64-wide texture gives scale 1 and a 128-wide one gives 2. Anything narrower than
            // 64 yields 0 and is rejected below, as is any non-square image.
            int scale = img.getWidth() / 64;
            if (scale < 1 || img.getHeight() != img.getWidth() || (!customModel && hasEyes(img, scale))) {
                // Uygun olmayan ya da gerçek gözlü doku: yamamaya gerek yok
                img.close();
                return current = BASE;
            }
            paintFace(img, scale);
            mc.getTextureManager().register(PATCHED, new DynamicTexture(() -> "jalsatro villager face", img));
            img = null; // artık doku sahipleniyor, catch'te kapatma
            Jalsatro.LOGGER.info("Köylü dokusunda göz yok (kaynak paketi: {}), yüz çizgileri eklendi.", pack);
            return current = PATCHED;
        } catch (Exception e) {
            if (img != null) {
                img.close();
            }
            Jalsatro.LOGGER.warn("Köylü dokusu okunamadı: {}", e.toString());
            return current = BASE;
        }
    }

    /**
     * Yüzde bir gözün olup olmadığına dair sinyal: göz satırındaki dört pikselden biri beyaz,
     * çok koyu ya da yeşil/mavi ağırlıklı mı.
     */
    private static boolean hasEyes(NativeImage img, int scale) {
        // These are the same four texels that paintFace fills on row 14, so a texture with
        // anything eye-like there is left as it is.
        for (int x : new int[]{9, 10, 13, 14}) {
            if (eyeLike(px(img, scale, x, 14))) {
                return true;
            }
        }
        return false;
    }

    /** Göz piksellerine özgü renk mi? */
    private static boolean eyeLike(int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        boolean white = r > 200 && g > 200 && b > 200;
        boolean dark = r + g + b < 150;             // çok koyu
        // The margin of 8 keeps warm skin tones, where red dominates, from counting. The painted
        // iris 0xFF009611 (r 0, g 150) does count.
        boolean chromatic = g > r + 8 || b > r + 8; // yeşil/mavi ağırlıklı
        return white || dark || chromatic;
    }

    /** Yüze kaş hattı, gözler ve ağız çizer. */
    private static void paintFace(NativeImage img, int scale) {
        // This is sampled before anything is painted, from the top-left texel of the scaled cell.
        int skin = px(img, scale, 11, 11);          // yüzden alınan deri tonu
        // A skin tone of (200,150,100) gives brows of (72,54,36) and a mouth of (124,93,62). The
        // result is always fully opaque, whatever the skin's alpha.
        int brow = shade(skin, 0.36F);              // kaşlar
        int mouth = shade(skin, 0.62F);

        for (int x = 9; x <= 14; x++) {             // kaş hattı
            put(img, scale, x, 13, brow);
        }
        put(img, scale, 9, 14, 0xFFFFFFFF);         // sol göz: beyaz + yeşil iris
        put(img, scale, 10, 14, 0xFF009611);
        put(img, scale, 13, 14, 0xFF009611);        // sağ göz: yeşil iris + beyaz
        put(img, scale, 14, 14, 0xFFFFFFFF);
        for (int x = 10; x <= 13; x++) {            // ağız çizgisi
            put(img, scale, x, 16, mouth);
        }
    }

    /** 64 tabanlı (x,y) koordinatını ölçekle çarparak pikseli okur. */
    private static int px(NativeImage img, int scale, int x, int y) {
        return img.getPixel(x * scale, y * scale);
    }

    /**
     * One 64-based texel becomes a scale×scale block, so the face covers the same area at any
     * resolution.
     */
    private static void put(NativeImage img, int scale, int x, int y, int argb) {
        for (int dx = 0; dx < scale; dx++) {
            for (int dy = 0; dy < scale; dy++) {
                img.setPixel(x * scale + dx, y * scale + dy, argb);
            }
        }
    }

    private static int shade(int color, float factor) {
        int r = (int) (((color >> 16) & 0xFF) * factor);
        int g = (int) (((color >> 8) & 0xFF) * factor);
        int b = (int) ((color & 0xFF) * factor);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
