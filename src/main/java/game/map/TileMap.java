package game.map;

import game.io.ResourceLoader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// ============================================================================
//  TileMap — 2D tile/sprite map loaded from an .m2d resource
// ============================================================================
public final class TileMap {

    static {
        new Hashtable();
    }

    public static void collectGarbage() {
        new Hashtable();
        // The Hashtable is dropped at once; only the System.gc() request has any lasting effect.
        System.gc();
    }

    public String     name;
    public boolean    looping = true;
    public short[]    dimensions = new short[3];
    public short[]    points;           // (x, y, z) for each point
    public int[]      values;
    public Frame[]    frames;
    private byte[]    script;          // op stream
    public boolean    ready = false; // set once frame images have been built

    // operand count per opcode (opcode 1 at index 0)
    private static final int[] opSizes = { 3, 4, 5, 5, 5, 3, 3, 3, 3, 3 };
    // length of the last decoded command, opcode included
    public static int stride;

    private static int[] opBuffer = new int[16];

    // -- Construction --------------------------------------------------------
    public TileMap(String name) {        
        this.name = name;
        this.load(name+".m2d");
    }

    // Builds the eight cropped images of every frame referenced by opcodes 6 and 7.
    private void buildFrames() {
        int command[];
        int offset = 0;
        
        // A script whose last command is cut short throws from decodeCommand instead of ending the
        // loop.
        while((command = decodeCommand(offset)) != null)
        {
            if (command[0] == 0x7 || command[0] == 0x6) {
                int step;
                // This result is discarded; only the frame index in operand 3 selects the image.
                Math.abs(points[command[1] * 3 + 1] - points[command[ 2] * 3 + 1]);

                Frame frame = frames[command[3]];
                Image image = Image.createRGBImage(frame.pixels, frame.width, frame.height, true);
                Image[] images = new Image[8];

                int width = frame.width;
                int height = frame.height;
                int offX = 0;
                // Example: a frame 60 high gives step 10, so cropY runs from 80 down to 10 across
                // the eight images.
                step = height / 6;
                
                int cropY=0;
                for(int v=0;v<images.length;++v)
                {
                    // For v of 0 and 1, cropY is 8 or 7 steps, which is larger than the height.
                    cropY = step*(8-v);
                    // Keeps offX in the frame's width-to-height ratio. Example: 40 by 60 with
                    // cropY 30 gives offX 20.
                    offX = (cropY)*width/height;
                    images[v]=(ImageUtil.crop(image, offX, cropY,0));
                }

                frame.images = images;
                ready = true;
            }
            // stride is static and is set by the decodeCommand call above, so it must be read
            // before any other decode.
            offset += stride;
        }
    }

    // ====================================================================
    //  LOAD
    // ====================================================================
    /**
     * Reads a .m2d file from the JAR and populates all map data.
     *
     * Format:
     * <pre>
     *   3 shorts dimensions
     *   short ptCount  + ptCount×3 shorts
     *   short valCount + valCount×int
     *   short frmCount + per frame: short strLen + strLen×byte
     *   short scrLen   + scrLen×byte
     *   byte looping flag
     * </pre>
     */
    private void load(String filename) {
        try {
            DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(
                    ResourceLoader.readBytes("/" + filename)));

            dimensions[0] = in.readShort();
            dimensions[1] = in.readShort();
            dimensions[2] = in.readShort();
            
            // Counts are signed shorts, so a count above 32767 reads as negative and array
            // creation throws.
            int pointCount = in.readShort();

            points = new short[pointCount * 3];
            for (int i = 0; i < pointCount * 3; i++) {
                points[i] = in.readShort();
            }

            int valueCount = in.readShort();
            values = new int[valueCount];
            for (int i = 0; i < valueCount; i++) {
                values[i] = in.readInt();
            }

            int frameCount = in.readShort();
            frames = new Frame[frameCount];
            for (int i = 0; i < frameCount; i++) {
                int slen = in.readShort();
                byte[] raw = new byte[slen];
                char[] path = new char[slen];
                // A single read may return fewer than slen bytes, leaving the tail of raw as
                // zeros.
                in.read(raw);
                for (int j = 0; j < slen; j++) {
                    // Each byte maps to the char of the same value 0 to 255; no charset decoding
                    // is applied.
                    path[j] = (char) (raw[j] & 0xFF);
                }

                String key = String.valueOf(path);
                Frame cached = (Frame) Frame.cache.get(key);
                
                // Frames are shared through a static cache keyed by path, so maps that name the
                // same path share one Frame and its images.
                if (cached == null) {
                    cached = new Frame(key);
                    Frame.cache.put(key, cached);
                }

                frames[i] = cached;
            }

             this.script = new byte[in.readShort()];
             in.read(script);
             
             // Any nonzero byte turns looping on.
             this.looping = in.readByte() != 0x0;
             in.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        buildFrames();
    }

    // ====================================================================
    //  DECODE ONE COMMAND
    // ====================================================================
    /**
     * Decodes one opcode starting at offset pc.
     *
     * @return null at the end of the script, otherwise the shared opBuffer
     */
    public final int[] decodeCommand(int pc) {
        if (pc >= script.length) return null;

        int opcode = script[pc++] & 0xFF;
        // Opcodes start at 1, so opcode 0 or one above 10 indexes outside opSizes and throws.
        // Example: opcode 3 has 5 operands, so stride is 6.
        stride = opSizes[opcode - 1] + 1;
        opBuffer[0] = opcode;

        // Operands are single unsigned bytes, 0 to 255. The shared buffer holds at most 15
        // operands, which covers every entry in opSizes.
        for (int i = 1; i < stride; i++) {
            opBuffer[i] = script[pc++] & 0xFF;
        }


        // The same array is returned on every call, so callers must read it before decoding the
        // next command.
        return opBuffer;
    }
}
