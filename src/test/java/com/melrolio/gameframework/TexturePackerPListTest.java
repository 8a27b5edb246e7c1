/*
 * Writes small atlases into a temporary directory, a binary one packed byte by byte and XML
 * plists, and loads them with TexturePackerPList. Each frame is checked by recording the source
 * and destination rectangles it hands to drawBitmap. Every image is a blank PNG from ImageIO,
 * since only the geometry is compared. One test runs with no atlas image, only a file per frame.
 */
package com.melrolio.gameframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import com.melrolio.example.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * An atlas of two frames: f1.png, the whole 2x2 left half of a 4x2 image, and f2.png, the right
 * half trimmed out of a 4x4 source whose offset {1,-1} puts it at (2,2).
 */
@RunWith(RobolectricTestRunner.class)
public class TexturePackerPListTest {

    /**
     * The 2x2 region at x 2 of the atlas goes to 20..40 on both axes: the 4x4 source fills 40x40
     * at 10 pixels each, and the trimmed part at (2,2) lands at 20.
     */
    private static final String F2_DRAWN = "[2,0][4,2] [20.0,20.0][40.0,40.0]";

    private File dir;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupActivity(GameActivity.class);
        dir = Files.createTempDirectory("atlas").toFile();
    }

    private void png(String name, int width, int height) throws Exception {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, name));
    }

    private static void name(ByteBuffer bb, String name, int width) {
        byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
        // The skipped bytes stay zero from allocate, so the name is NUL-padded to the full width;
        // "f1.png" in 48 gives 6 bytes and 42 zeros.
        bb.put(bytes).position(bb.position() + width - bytes.length);
    }

    private static void frame(ByteBuffer bb, String name, int width, float x, float ox, float oy, float size) {
        // Six floats: x, y 0, width 2, height 2, offset x and offset y.
        bb.putFloat(x).putFloat(0).putFloat(2).putFloat(2).putFloat(ox).putFloat(oy);
        // Source width and height, one byte written as 0, then 7 bytes of padding, which makes a
        // 40-byte record before the name.
        bb.putFloat(size).putFloat(size).put((byte) 0).position(bb.position() + 7);
        name(bb, name, width);
    }

    private String binaryAtlas(int nameWidth, int format) throws Exception {
        // A 20-byte header, the texture name, then two frame records: 20 + 48 + 2 × (40 + 48) =
        // 244 bytes when the width is 48; all values are little-endian.
        ByteBuffer bb = ByteBuffer.allocate(20 + nameWidth + 2 * (40 + nameWidth)).order(ByteOrder.LITTLE_ENDIAN);
        // A 4-byte int, the frame count 2, the format, then 8 zero bytes.
        bb.putInt(0x01020304).putInt(2).putInt(format).putLong(0);
        name(bb, "atlas.png", nameWidth);
        frame(bb, "f1.png", nameWidth, 0, 0, 0, 2);
        frame(bb, "f2.png", nameWidth, 2, 1, -1, 4);
        File file = new File(dir, "atlas.bin");
        Files.write(file.toPath(), bb.array());
        return file.getPath();
    }

    /** Format 1 files have no rotated entry. */
    private String xmlAtlas(int format) throws Exception {
        // The %d slots take frame x, offset x and y, sourceColorRect x and y, and source width and
        // height. f2's offset of 9,9 disagrees with its rect at (2,2), yet it is expected to draw
        // as F2_DRAWN, so XML frames are placed by sourceColorRect.
        String frame = "<key>%s</key><dict><key>frame</key><string>{{%d,0},{2,2}}</string>"
                + "<key>offset</key><string>{%d,%d}</string>" + (format == 2 ? "<key>rotated</key><false/>" : "")
                + "<key>sourceColorRect</key><string>{{%d,%d},{2,2}}</string>"
                + "<key>sourceSize</key><string>{%d,%d}</string></dict>";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\"><dict><key>frames</key><dict>\n"
                + String.format(frame, "f1.png", 0, 0, 0, 0, 0, 2, 2)
                + String.format(frame, "f2.png", 2, 9, 9, 2, 2, 4, 4)
                + "</dict>\n<key>metadata</key><dict><key>format</key><integer>" + format + "</integer>"
                + "<key>realTextureFileName</key><string>atlas.png</string>"
                + "<key>scale</key><real>1.5</real></dict></dict></plist>";
        File file = new File(dir, "atlas.plist");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** Draws into 40x40 bounds and tells what was drawn: source and destination rectangles. */
    private static String draw(Drawable frame) {
        StringBuilder drawn = new StringBuilder();
        frame.setBounds(0, 0, 40, 40);
        // Only the drawBitmap(Bitmap, Rect, RectF, Paint) overload is recorded; a draw through any
        // other overload would leave the string empty.
        frame.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                drawn.append(src.toShortString()).append(' ').append(dst.toShortString());
            }
        });
        return drawn.toString();
    }

    @Test
    public void drawsFramesOfABinaryAtlas() throws Exception {
        png("atlas.png", 4, 2);
        TexturePackerPList atlas = new TexturePackerPList();
        // A name width of 48 matches the class setting that readsOtherNameWidths restores.
        atlas.load(binaryAtlas(48, 1));
        // An untrimmed frame fills the bounds whole.
        assertEquals("[0,0][2,2] [0.0,0.0][40.0,40.0]", draw(atlas.createFrame("f1.png")));
        assertEquals(F2_DRAWN, draw(atlas.createFrame("f2.png")));

        // A name list, a List, and a pattern with the range 1..2 that gives f1.png and f2.png must
        // all make the same two 80 ms frames.
        for (AnimationDrawable animation : List.of(
                atlas.createFrameAnimation(80, "f1.png", "f2.png"),
                atlas.createFrameAnimation(80, List.of("f1.png", "f2.png")),
                atlas.createFrameAnimation(80, "f%d.png", 1, 2))) {
            assertEquals(2, animation.getNumberOfFrames());
            assertEquals(80, animation.getDuration(1));
            assertEquals(F2_DRAWN, draw(animation.getFrame(1)));
        }

        // Other formats are untrimmed: each frame is its own source.
        atlas.load(binaryAtlas(48, 0));
        assertEquals("[0,0][2,2] [0.0,0.0][40.0,40.0]", draw(atlas.createFrame("f1.png")));
    }

    @Test
    public void readsOtherNameWidths() throws Exception {
        png("atlas.png", 4, 2);
        // The setting is static, so finally puts 48 back or later tests would read 32-byte names.
        TexturePackerPList.setCppStringLength(32);
        try {
            TexturePackerPList atlas = new TexturePackerPList();
            atlas.load(binaryAtlas(32, 1));
            assertEquals(F2_DRAWN, draw(atlas.createFrame("f2.png")));
        } finally {
            TexturePackerPList.setCppStringLength(48);
        }
    }

    @Test
    public void drawsFramesOfAnXmlAtlas() throws Exception {
        png("atlas.png", 4, 2);
        TexturePackerPList atlas = new TexturePackerPList();
        atlas.load(xmlAtlas(2));
        // The plist's scale is parsed as a Double.
        assertEquals(1.5, ((HashMap<?, ?>) atlas.getDict().get("metadata")).get("scale"));
        assertEquals(F2_DRAWN, draw(atlas.createFrame("f2.png")));
        // Format 1 has no rotated key, yet it draws the same.
        atlas.load(xmlAtlas(1));
        assertEquals(F2_DRAWN, draw(atlas.createFrame("f2.png")));
    }

    @Test
    public void loadsEachFrameFromItsOwnFileWithoutTheAtlas() throws Exception {
        // Only f2.png exists, with no atlas.png. f2 is drawn from its own 2x2 file, whole, at
        // [0,0][2,2], yet still placed at 20..40; f1 has no file, and createFrame throws.
        png("f2.png", 2, 2);
        TexturePackerPList atlas = new TexturePackerPList();
        atlas.load(xmlAtlas(2));
        assertEquals("[0,0][2,2] [20.0,20.0][40.0,40.0]", draw(atlas.createFrame("f2.png")));
        assertThrows(RuntimeException.class, () -> atlas.createFrame("f1.png"));
    }
}
