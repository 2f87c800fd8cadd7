/*
 * Decodes every page, sums the heights and takes the widest width. It then paints the pages onto
 * one white RGB canvas at increasing y offsets and encodes that canvas as JPEG.
 */
package com.cyralor.onerx.service.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Joins page images into one JPEG, pages stacked top to bottom in list order.
 */
public final class JpegCombiner {

    private JpegCombiner() {
    }

    /**
     * The result is as wide as the widest page and as tall as all pages together; narrower pages
     * sit on the left on a white background. A single page is returned as it is, without
     * re-encoding.
     *
     * @param pages encoded page images (JPEG, or any format ImageIO reads)
     * @throws IOException when there is no page, a page cannot be read, or the JPEG cannot be written
     */
    public static byte[] combineJpegsVertically(final List<byte[]> pages) throws IOException {
        if (null == pages || pages.isEmpty()) {
            throw new IOException("No page to combine");
        }
        if (pages.size() == 1) {
            // The same array is returned, not a copy, and it is never decoded, so a single page
            // that is not an image still passes.
            return pages.get(0);
        }
        List<BufferedImage> images = new ArrayList<>(pages.size());
        int width = 0;
        // height is a long so the sum cannot wrap. Two pages 1,200,000,000 pixels tall total
        // 2,400,000,000, which is above Integer.MAX_VALUE and is rejected below.
        long height = 0;
        for (int i = 0; i < pages.size(); i++) {
            // ImageIO.read returns null when no reader knows the bytes, so null pages and unknown
            // formats get the same error, counted from 1.
            BufferedImage image = null == pages.get(i) ? null : ImageIO.read(new ByteArrayInputStream(pages.get(i)));
            if (null == image) {
                throw new IOException("Page " + (i + 1) + " is not a readable image");
            }
            images.add(image);
            width = Math.max(width, image.getWidth());
            height += image.getHeight();
        }
        if (height > Integer.MAX_VALUE) {
            throw new IOException("Combined image too tall: " + height + " pixels");
        }

        // JPEG has no alpha channel, so the canvas is plain RGB.
        BufferedImage combined = new BufferedImage(width, (int) height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = combined.createGraphics();
        try {
            graphics.setColor(Color.WHITE);
            // Without this fill, the area to the right of narrower pages would stay black, the
            // canvas's zero value.
            graphics.fillRect(0, 0, width, (int) height);
            int y = 0;
            for (BufferedImage image : images) {
                graphics.drawImage(image, 0, y, null);
                y += image.getHeight();
            }
        } finally {
            // Disposed in finally so the graphics context is released even when drawing throws.
            graphics.dispose();
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false, rather than throwing, when no writer exists for the format.
        if (!ImageIO.write(combined, "jpeg", out)) {
            throw new IOException("No JPEG writer available");
        }
        return out.toByteArray();
    }
}
