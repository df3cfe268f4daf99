/*
 * Builds a ColorFiller from a zipped coloring page read from the app's assets or from a file.
 * Either source is wrapped in DecryptingInputStream, which removes a repeating XOR mask keyed by
 * the file's base name unless the data starts with 'P'. The bytes are then read as a zip: the
 * "data.svg" entry becomes the page Palette, and an entry whose name starts with "special" becomes
 * a bitmap. Digit glyphs come from a fixed SVG asset, a ShaderFiller is chosen when the special
 * bitmap decoded, and the saved fills go to the filler's constructor.
 */
package com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.svg.SVGParseException;
import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.svg.SvgParser;

import image.Palette;
import util.FileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FillerLoader {

    /**
     * Text after the last slash, cut at the first dot: "a/b/page.v2.zip" gives "page". With no
     * slash, lastIndexOf returns -1, so the whole name is used.
     */
    public static String getKey(String path) {
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        return fileName.split("\\.")[0];
    }

    public static ColorFiller loadAsset(
            Context context, String assetName, ArrayList<String> existFills)
            throws IOException, SVGParseException, FillerException {
        AssetManager assetManager = context.getAssets();
        String key = getKey(assetName);
        // BufferedInputStream supports mark, which lets DecryptingInputStream peek at the first
        // byte and rewind.
        return loadFromStream(context,new DecryptingInputStream(new BufferedInputStream(assetManager.open(assetName)),key), existFills);
    }

    public static ColorFiller loadFile(
            Context context,String filePath, ArrayList<String> existFills)
            throws IOException, SVGParseException, FillerException {
        File file = new File(filePath);
        FileUtil.ensureExists(file);
        String key = getKey(filePath);
        return loadFromStream(context,new DecryptingInputStream(new BufferedInputStream(new FileInputStream(filePath)),key), existFills);
    }

    public static ColorFiller loadFromStream(
            Context context,InputStream inputStream, ArrayList<String> existFills)
            throws IOException, SVGParseException, FillerException {
        AssetManager assetManager = context.getAssets();
        Palette page = null;
        Bitmap special=null;
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        try {
            ZipEntry entry = zipInputStream.getNextEntry();
            while (entry != null) {
                if (!entry.isDirectory()) {
                    // The wrapper's close leaves the zip open, so a parser that closes its input
                    // doesn't end the scan early.
                    InputStream stream= new ZipEntryInputStream(zipInputStream);
                    String name=entry.getName();
                    // Exact name match; if several entries match, the last one parsed wins.
                    if(name.equals("data.svg")){
                        page=SvgParser.parse(stream);
                    }
                    // Any name with that prefix matches, such as "special.png". BitmapFactory
                    // returns null for data it can't decode, which leads to the plain ColorFiller
                    // below.
                    if(name.startsWith("special")){
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inMutable = true;
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        special=BitmapFactory.decodeStream(stream);
                    }
                }
                // closeEntry skips any unread bytes of the current entry so getNextEntry starts at
                // the next header.
                zipInputStream.closeEntry();
                entry = zipInputStream.getNextEntry();
            }
        } finally {
            // Closing the zip also closes the asset or file stream under it, on error too.
            zipInputStream.close();
        }
        // Parsed on every load, before the page check, with opaque black and transparent as the
        // two colors.
        Palette numberPalette =
                SvgParser.parseAsset(
                        assetManager, "numbers/RobotoMono-Medium.svg", 0xff000000, Color.TRANSPARENT);
        if (page == null) {
            throw new IOException("No page.svg");
        }
        ColorFiller filler = null;
        // ShaderFiller gets the special bitmap; ColorFiller gets null in that last argument.
        if (special != null) {
            filler = new ShaderFiller(context,page, numberPalette, existFills, special);
        } else {
            filler = new ColorFiller(context,page, numberPalette, existFills,null);
        }
        return filler;
    }

    /**
     * When encrypted is true, XORs each byte with the key bytes in turn; otherwise it forwards
     * everything. XOR undoes itself, so the same key both masks and unmasks.
     */
    public static class DecryptingInputStream extends InputStream {

        public final InputStream in;
        public final byte[] key;
        public final int keyLength;
        public final boolean encrypted;


        /**
         * Key index for the next unmasked byte, shared by all three read methods so mixed calls
         * stay in step: with a 3-byte key, data bytes 0 to 5 use key bytes 0,1,2,0,1,2.
         */
        public int position;
        /**
         * Most recent key byte applied.
         */
        public int lastKey;

        /**
         * Raw byte from the last single-byte read, before the XOR.
         */
        public int lastRaw;

        public DecryptingInputStream(InputStream in, String key) throws IOException {
            this.in = in;
            this.key = key.getBytes();
            this.keyLength = this.key.length;
            // a plain zip starts with 'P'; anything else is XOR-ed with the key
            if(in.markSupported()){
                // mark(1) allows rewinding over the one peeked byte; the reset below puts it back
                // so the zip reader sees it.
                in.mark(1);
                int first= in.read();
                // A zip file begins with the local-header signature "PK", so a first byte of 'P'
                // means unmasked data.
                if(first =='P'){
                    encrypted=false;
                } else {
                    encrypted=true;
                }
                in.reset();
            } else {
                encrypted=false;
            }
        }


        @Override
        public int available() throws IOException {
            return in.available();
        }

        @Override
        public void close() throws IOException {
            in.close();
        }

        @Override
        public synchronized void mark(int readlimit) {
            in.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return in.markSupported();
        }

        @Override
        public int read() throws IOException {
            if(!encrypted) return in.read();
            // The end marker -1 is passed on as it is, not XOR-ed.
            this.lastRaw=in.read();
            if (lastRaw == -1) return -1;
            int r = lastRaw ^ (lastKey = key[position]);
            position = (position + 1) % keyLength;
            return r;
        }

        @Override
        public synchronized void reset() throws IOException {
            in.reset();
        }

        @Override
        public long skip(long byteCount) throws IOException {
            return in.skip(byteCount);
        }

        @Override
        public int read(byte[] output) throws IOException {
            if(!encrypted) return in.read(output);
            // At end of stream len is -1, so the loop does nothing and -1 is returned.
            int len=in.read(output);
            for (int i=0;i<len;i++){
                output[i] = (byte) (output[i] ^ (lastKey = key[position]));
                position = (position + 1) % keyLength;
            }
            return len;
        }

        @Override
        public int read(byte[] output , int off, int len) throws IOException {
            if(!encrypted) return in.read(output,off,len);
            int l=in.read(output, off, len);
            for (int i=0;i<l;i++){
                // Only the l bytes actually filled are unmasked: with off 4 and l 2, that is
                // output[4] and output[5].
                output[i+off] = (byte) (output[i+off] ^ (lastKey = key[position]));
                position = (position + 1) % keyLength;
            }
            return l;
        }
    }


    /**
     * Forwards to the ZipInputStream, whose reads stop at the end of the current entry, so a
     * parser sees only that entry's bytes.
     */
    public static class ZipEntryInputStream extends InputStream {

        public ZipInputStream zip;

        public ZipEntryInputStream(ZipInputStream zipInputStream) {
            this.zip=zipInputStream;
        }

        @Override
        public int available() throws IOException {
            return zip.available();
        }

        @Override
        public void close() throws IOException {
            // InputStream.close does nothing, so the shared zip stays open for the next entry.
            super.close();
        }

        @Override
        public synchronized void mark(int readlimit) {
            zip.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return zip.markSupported();
        }

        @Override
        public int read() throws IOException {
            return zip.read();
        }

        @Override
        public synchronized void reset() throws IOException {
            zip.reset();
        }

        @Override
        public long skip(long byteCount) throws IOException {
            return zip.skip(byteCount);
        }

        @Override
        public int read(byte[] output) throws IOException {
            return zip.read(output);
        }

        @Override
        public int read(byte[] output , int off, int len) throws IOException {
            return zip.read(output,off,len);
        }
    }
}
