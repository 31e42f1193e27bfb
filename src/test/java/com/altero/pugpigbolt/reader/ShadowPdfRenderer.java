package com.altero.pugpigbolt.reader;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the device's PDF renderer (android.graphics.pdf.PdfRenderer, pdfium underneath),
 * which Robolectric's runtime lacks: Apache PDFBox reads the file and draws its pages into the
 * app's bitmap.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /**
     * The real renderer is passed on to each Page, and ShadowPage reads this shadow's document
     * back from it.
     */
    @RealObject
    private PdfRenderer realRenderer;
    private PDDocument document;

    /**
     * Reads the whole file and closes it here: ParcelFileDescriptor.close fails on this JVM (java.io
     * is not opened to Robolectric), so the stream over its descriptor is closed instead.
     */
    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            // The whole file is held in memory. The document stays open until close.
            document = Loader.loadPDF(in.readAllBytes());
        }
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // This runs the Page constructor, which ShadowPage replaces, so the page opens on this
        // renderer's document.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument document;
        private int index;
        private PDRectangle box;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
            this.index = index;
            // The crop box gives the page size, in PDF points.
            box = document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth() {
            // Sizes are truncated. For example, a 595.28 pt wide page reports 595.
            return (int) box.getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box.getHeight();
        }

        /**
         * With no clip and no transform (all the app passes) the page is scaled to fill the
         * bitmap, drawn over what the bitmap already holds.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            int w = destination.getWidth();
            int h = destination.getHeight();
            // The bitmap's current pixels go into the AWT image first, so PDFBox draws over them.
            // For w and h of 1000 each, that is one million ints.
            int[] pixels = new int[w * h];
            destination.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, w, h, pixels, 0, w);
            Graphics2D g = image.createGraphics();
            // Each axis is scaled separately to fill the bitmap. For example, 1190 px over 595 pt
            // gives 2.0, and an off-ratio bitmap stretches the page.
            new PDFRenderer(document).renderPageToGraphics(index, g, w / box.getWidth(), h / box.getHeight());
            g.dispose();
            image.getRGB(0, 0, w, h, pixels, 0, w);
            // Only this write-back changes the app's bitmap.
            destination.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
        }
    }
}
