// Part of the wedding server stand-in: draws the seeded photos and scales/crops images for the
// image service, as JPEG bytes (java.awt on the JVM).
package standin;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

final class Images {
    private Images() {
    }

    static byte[] drawSeed(int seed, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color a = Color.getHSBColor((seed * 0.17f) % 1f, 0.6f, 0.9f);
        Color b = Color.getHSBColor((seed * 0.17f + 0.5f) % 1f, 0.5f, 0.5f);
        g.setPaint(new GradientPaint(0, 0, a, w, h, b));
        g.fillRect(0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        for (int i = 0; i < seed; i++) {
            int r = h / 8;
            g.fillOval(w / (seed + 1) * (i + 1) - r / 2, h / 2 - r / 2, r, r);
        }
        g.dispose();
        return jpeg(img);
    }

    static BufferedImage decode(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Scales the image to cover w x h, then crops w x h around the center given in percent of the
     * scaled image. A size below 1 keeps the image's own size on that side.
     */
    static byte[] scaleCrop(byte[] bytes, int w, int h, int centerXPercent, int centerYPercent) {
        BufferedImage src = decode(bytes);
        if (w < 1) {
            w = src.getWidth();
        }
        if (h < 1) {
            h = src.getHeight();
        }
        double scale = Math.max((double) w / src.getWidth(), (double) h / src.getHeight());
        int sw = (int) Math.ceil(src.getWidth() * scale);
        int sh = (int) Math.ceil(src.getHeight() * scale);
        int x = Math.max(0, Math.min(sw - w, sw * centerXPercent / 100 - w / 2));
        int y = Math.max(0, Math.min(sh - h, sh * centerYPercent / 100 - h / 2));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, -x, -y, sw, sh, null);
        g.dispose();
        return jpeg(out);
    }

    private static byte[] jpeg(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
