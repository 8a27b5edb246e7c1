/*
 * Reads a binary sprite-atlas description into the dictionary that PList exposes: metadata plus,
 * per frame name, "frame", "offset", "sourceSize" and "rotated" strings or flags. It then turns
 * frames into Drawables and AnimationDrawables. loadBinaryImpl fills getDict(), and createFrame
 * reads those strings back through the Parser regexes. It fetches pixels through
 * getBitmap/loadBitmap, and the returned Drawable maps the frame geometry onto its bounds. Bitmaps
 * are held only weakly, either as one whole atlas bitmap or as per-frame split bitmaps, and
 * reset() drops both caches.
 */
package com.melrolio.gameframework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import com.melrolio.framework.util.MelrolioLog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TexturePackerPList extends PList {
    private static final String tag = "TexturePackerPList";

    /**
     * WHOLE means one atlas bitmap is shared and src is the frame's rectangle inside it. ORIGINAL
     * means a per-frame bitmap already has the untrimmed source size and is stretched to the
     * bounds. OPTIMIZE means a per-frame bitmap is trimmed and must be placed at its offset.
     * UNKNOWN lasts only until the Drawable's initializer decides.
     */
    private static final int MODE_UNKNOWN = 0;
    private static final int MODE_WHOLE_BITMAP = 1;
    private static final int MODE_ORIGINAL_BITMAP = 2;
    private static final int MODE_OPTIMIZE_BITMAP = 3;

    /**
     * Byte width of every zero-padded name field in the binary data. setCppStringLength changes it
     * for all later loads, and a mismatch with the data shifts every following field.
     */
    private static final int CPP_STRING_LENGTH = 48;
    private static int cpp_string_length = CPP_STRING_LENGTH;

    public static void setCppStringLength(int length) {
        cpp_string_length = length;
    }

    @Override
    void loadBinaryImpl(byte[] data) throws Exception {
        // root.dict.metadata | format
        root.add(new HashMap<String, Object>());

        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The data must start with this marker read little-endian; anything else is rejected
        // before any field is stored.
        if (bb.getInt() != 0x01020304) {
            throw new UnsupportedEncodingException();
        }

        int count = bb.getInt(); // count
        int format = bb.getInt(); // format

        switch (format) {
            case 1: // 带优化.
            case 2:
                break;
            default:
                MelrolioLog.w(tag, "format=" + format);
        }

        // Skips two 4-byte fields so the texture name starts right after the 20-byte header.
        bb.position(bb.position() + 8); // relativeSize
        // metadata = root.dict.metadata
        HashMap<String, Object> metadata = new HashMap<>();
        getDict().put("metadata", metadata);
        String str = readString(bb, cpp_string_length);
        metadata.put("realTextureFileName", str);
        metadata.put("textureFileName", str);
        metadata.put("format", format);

        // root.dict.frames | { frame_plist: dict }
        HashMap<String, Object> frames = new HashMap<>();
        getDict().put("frames", frames);
        for (int i = 0; i < count; ++i) {
            // frame_plist = root.dict
            HashMap<String, Object> dict = new HashMap<>();
            // Coordinates are stored as floats and truncated toward zero, so 12.7 becomes 12.
            int x = (int) bb.getFloat();
            int y = (int) bb.getFloat();
            int w = (int) bb.getFloat();
            int h = (int) bb.getFloat();
            dict.put("frame", format("{{%1$d,%2$d},{%3$d,%4$d}}", x, y, w, h));
            int ox = (int) bb.getFloat();
            int oy = (int) bb.getFloat();
            dict.put("offset", format("{%1$d,%2$d}", ox, oy));
            // mark/reset gives the block after the offset a fixed 16 bytes. Formats 1 and 2 read
            // only 9 of them, but every format rewinds and skips 16. With the default name length,
            // each record is 24 + 16 + 48 = 88 bytes, and the name starts at byte 40.
            bb.mark();
            switch (format) {
                case 1: {
                    int sx = (int) bb.getFloat();
                    int sy = (int) bb.getFloat();
                    boolean rotated = bb.get() != 0;
                    dict.put("sourceSize", format("{%1$d,%2$d}", sx, sy));
                    dict.put("rotated", rotated);
                    break;
                }
                case 2: {
                    int sx = (int) bb.getFloat();
                    int sy = (int) bb.getFloat();
                    boolean rotated = bb.get() != 0;
                    dict.put("sourceSize", format("{%1$d,%2$d}", sx, sy));
                    dict.put("rotated", rotated);
                    break;
                }
                // Other formats are not trimmed: the source is the frame itself.
                default: // 没优化.
                    dict.put("sourceSize", format("{%1$d,%2$d}", w, h));
            }
            bb.reset();
            bb.position(bb.position() + 16);
            frames.put(readString(bb, cpp_string_length), dict);
        }
    }

    /**
     * Always consumes exactly length bytes, then cuts at the first zero, so a field holding "AB"
     * followed by zeros yields "AB". A field with no zero is used whole. Bytes are decoded with
     * the platform default charset.
     */
    private String readString(ByteBuffer bb, int length) {
        byte[] bin = new byte[length];
        bb.get(bin);
        for (int index = 0; index < length; ++index) {
            if (bin[index] == 0) {
                length = index;
                break;
            }
        }
        return new String(bin, 0, length);
    }

    private String format(String format, Object... args) {
        // A fixed English locale keeps the digits ASCII, so Parser's patterns can read them back.
        return String.format(Locale.ENGLISH, format, args);
    }

    @Override
    void reset() {
        // Dropping both references forces the next getBitmap to reload from the source.
        super.reset();
        bitmap = null;
        if (splitBitmaps != null) {
            splitBitmaps.clear();
        }
        splitBitmaps = null;
    }

    //--------------- parser

    private static class Parser {
        /**
         * X and Y also index width and height in the two-element arrays that size() fills.
         */
        static final int X = 0;
        static final int Y = 1;
        static final int W = 2;
        static final int H = 3;

        private static final String INT_PATTERN = "(-?\\d+)";
        /**
         * Matches "{a,b}" with optional minus signs. rectPattern embeds this pattern twice, so
         * "{{x,y},{w,h}}" yields groups 1 to 4.
         */
        static final Pattern /* size = */sizePattern
                = Pattern.compile("\\{" + INT_PATTERN + "," + INT_PATTERN + "\\}");
        // rect = size , size
        static final Pattern rectPattern
                = Pattern.compile("\\{" + sizePattern + "," + sizePattern + "\\}");

        static int[] size(String str, int[] size) {
            Matcher m = sizePattern.matcher(str);
            // The result of find() is not checked; a string that does not match makes group()
            // throw IllegalStateException.
            m.find();
            size[0] = Integer.parseInt(m.group(1));
            size[1] = Integer.parseInt(m.group(2));
            return size;
        }

        static int[] rect(String str, int[] rect) {
            Matcher m = rectPattern.matcher(str);
            m.find();
            rect[0] = Integer.parseInt(m.group(1));
            rect[1] = Integer.parseInt(m.group(2));
            rect[2] = Integer.parseInt(m.group(3));
            rect[3] = Integer.parseInt(m.group(4));
            return rect;
        }
    }

    //--------------- image

    private WeakReference<Bitmap> bitmap;
    private HashMap<String, WeakReference<Bitmap>> splitBitmaps;

    /**
     * The whole-atlas reference takes precedence, and the split cache is consulted only when no
     * atlas was ever stored. A reference whose bitmap was collected falls through to a reload.
     */
    private Bitmap getBitmap(String frame) {
        WeakReference<Bitmap> ref = bitmap;
        if (ref == null && splitBitmaps != null) {
            ref = splitBitmaps.get(frame);
        }
        if (ref != null) {
            Bitmap _bitmap = ref.get();
            if (_bitmap != null) {
                return _bitmap;
            }
        }
        return loadBitmap(frame);
    }

    private Bitmap loadBitmap(String frame) {
        // Only NATIVE sources load; every other source type ends in the IllegalArgumentException
        // below.
        switch (getSourceType()) {
            case NATIVE: {
                // The atlas named in metadata is tried only until split mode has started. Once
                // splitBitmaps exists, every later load goes straight to a file named after the
                // frame.
                if (splitBitmaps == null) {
                    HashMap<String, Object> metadata = (HashMap) getDict().get("metadata");
                    String realTextureFileName = (String) metadata.get("realTextureFileName");
                    Bitmap _bitmap = loadBitmapFromNative(realTextureFileName);
                    if (_bitmap != null) {
                        bitmap = new WeakReference<>(_bitmap);
                        return _bitmap;
                    }
                }
                // 用分解(法)模式
                Bitmap _bitmap = loadBitmapFromNative(frame);
                if (_bitmap == null) {
                    throw new RuntimeException("load failed: " + frame);
                }
                if (splitBitmaps == null) {
                    splitBitmaps = new HashMap<>();
                }
                splitBitmaps.put(frame, new WeakReference<>(_bitmap));
                return _bitmap;
            }

        }

        throw new IllegalArgumentException("unsupport yet~");
    }

    private Bitmap loadBitmapFromNative(String name) {
        // Resolves the name against the source directory, e.g. "sprites" and "hero.png" give
        // "sprites/hero.png". Null is returned for a missing resource, and decodeByteArray also
        // returns null for undecodable bytes.
        byte[] res = GameFramework.loadResource(getSourceDir() + "/" + name);
        if (res == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(res, 0, res.length);
    }


    //--------------- draw

    public Drawable createFrame(final String frame) {
        HashMap<String, Object> metadata = (HashMap)getDict().get("metadata");
        // The format is only checked for a warning; unknown formats are still drawn.
        int format = (int)metadata.get("format");
        switch (format) {
            case 1:
            case 2:
                break;
            default:
                MelrolioLog.w(tag, "format=" + format);
        }

        HashMap<String, Object> frames = (HashMap) getDict().get("frames");
        // An unknown frame name leaves frameData null, and the next line throws
        // NullPointerException.
        final HashMap<String, Object> frameData = (HashMap)frames.get(frame);
        boolean rotated = Boolean.TRUE.equals(frameData.get("rotated"));
        if (rotated) {
            throw new RuntimeException("not implements rotate");
        }

        return new Drawable() {
            private final Bitmap bitmap;
            private int mode;
            private Paint paint;
            private Rect src;
            private PointF dstOffset;
            private int imgWidth;
            private int imgHeight;

            {
                // This runs before the local int[] named frame is declared, so it still receives
                // the frame name.
                bitmap = getBitmap(frame);
                // After getBitmap, a non-null outer bitmap reference means the atlas was loaded,
                // so the frame is drawn out of it.
                mode = TexturePackerPList.this.bitmap != null ? MODE_WHOLE_BITMAP : MODE_UNKNOWN;
                paint = new Paint();
                src = new Rect();
                dstOffset = new PointF();

                // frame, image section at bitmap
                int[] frame = Parser.rect((String) frameData.get("frame"), new int[4]);
                // Converts {x,y,w,h} to edges: {{10,20},{30,40}} becomes left 10, top 20, right
                // 40, bottom 60.
                src.set(frame[Parser.X], frame[Parser.Y],
                        frame[Parser.X] + frame[Parser.W], frame[Parser.Y] + frame[Parser.H]);
                int[] sourceSize = Parser.size((String) frameData.get("sourceSize"), new int[2]);
                imgWidth = sourceSize[Parser.X];
                imgHeight = sourceSize[Parser.Y];

                // loadBinaryImpl never stores sourceColorRect, so binary-loaded frames take the
                // offset branch.
                if (frameData.containsKey("sourceColorRect")) {
                    int[] sourceColorRect = Parser.rect((String) frameData.get("sourceColorRect"), new int[4]);
                    dstOffset.set(sourceColorRect[Parser.X], sourceColorRect[Parser.Y]);
                } else if (frameData.containsKey("offset")) {
                    int[] offset = Parser.size((String) frameData.get("offset"), new int[2]);
                    // The offset is measured from the centre with y pointing up. For a 100x80
                    // source, a 60x40 frame and an offset of {5,3}, the top-left is (100-60)/2+5 =
                    // 25 and (80-40)/2-3 = 17.
                    dstOffset.set((imgWidth - frame[Parser.W]) / 2f + offset[Parser.X],
                            (imgHeight - frame[Parser.H]) / 2f - offset[Parser.Y]);
                } else {
                    throw new RuntimeException("error");
                }

                // A per-frame bitmap holds only this frame, so src becomes the whole bitmap. Its
                // size against sourceSize decides whether it is untrimmed or trimmed.
                if (mode == MODE_UNKNOWN) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    if (imgWidth == width && imgHeight == height) {
                        mode = MODE_ORIGINAL_BITMAP;
                    } else {
                        mode = MODE_OPTIMIZE_BITMAP;
                    }
                    src.set(0, 0, width, height);
                }
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
                // nothing
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.UNKNOWN;
            }

            @Override
            public void draw(Canvas canvas) {
                RectF dst = new RectF(getBounds());

                switch (mode) {
                    case MODE_ORIGINAL_BITMAP:
                        break;
                    case MODE_WHOLE_BITMAP:
                    case MODE_OPTIMIZE_BITMAP:
                        // Scales by bounds over source size. With 200-pixel-wide bounds and a
                        // 100-pixel source, the scale is 2, so a 25 offset moves left by 50 and a
                        // 60-pixel-wide src draws 120 wide. In ORIGINAL mode, dst stays the full
                        // bounds.
                        double xScale = dst.width() / imgWidth;
                        dst.left += dstOffset.x * xScale;
                        dst.right = (float) (dst.left + src.width() * xScale);
                        double yScale = dst.height() / imgHeight;
                        dst.top += dstOffset.y * yScale;
                        dst.bottom = (float) (dst.top + src.height() * yScale);
                        break;
                    default:
                        break;
                }
                canvas.drawBitmap(bitmap, src, dst, paint);
            }
        };
    }

    /**
     * Every frame shares the same duration in milliseconds. Each call builds new Drawables, but
     * the bitmaps come from the shared weak caches.
     */
    public AnimationDrawable createFrameAnimation(int duration, Iterable<String> frames) {
        AnimationDrawable animation = new AnimationDrawable();
        for (String frame: frames) {
            animation.addFrame(createFrame(frame), duration);
        }
        return animation;
    }

    public AnimationDrawable createFrameAnimation(int duration, String ...frames) {
        AnimationDrawable animation = new AnimationDrawable();
        for (String frame: frames) {
            animation.addFrame(createFrame(frame), duration);
        }
        return animation;
    }

    /**
     * The range is inclusive: "run_%02d.png" with 1 to 3 gives run_01.png, run_02.png and
     * run_03.png. If start is greater than end, the animation has no frames.
     */
    public AnimationDrawable createFrameAnimation(int duration, String format, int start, int end) {
        AnimationDrawable animation = new AnimationDrawable();
        for (int i = start; i <= end; ++i) {
            animation.addFrame(createFrame(String.format(Locale.ENGLISH, format, i)), duration);
        }
        return animation;
    }

}
