/*
 * Stand-in for the cache/file server, which this project can't have: a small working replacement
 * that serves, over HTTP on the loopback interface, the files the client asks for by archive path
 * (GET /cache/<type>/<n>, the path OnDemandFetcher.archivePath makes: n is the file id plus one,
 * except for types 0 and 5). It answers 404 for a file it does not hold. The client reads its
 * address from the system property obmedex.cacheServer. What it holds is generated, minimal and
 * plain, in the formats the client's decoders read:
 * - type 0, file 5: the version list, an archive (app.loader.Archive's format, gzip-packed) with
 *   the CRC tables model_crc, anim_crc, midi_crc and map_crc, and model_index, map_index and
 *   midi_index;
 * - type 0, file 2: the config archive, the same format, with a few placeholder entries in each
 *   definition table (see config()): floors, identity kits, items, NPCs, locs, sequences, bit
 *   variables, and as many empty spot animations as the loader's fixed ids need;
 * - type 1: models 0..7, each a placeholder box one tile wide and high in one colour, in the compact
 *   model format ("XCM1", see app/journal/CompactModelCodec); the sailing rigs (maritime/voyage-rigging.bin)
 *   name these eight;
 * - type 2, file 1: animation file 0, the two frames of sequence 9840, the login cards' portrait
 *   (see frames());
 * - type 3, file 1: music track 0 (the one the game server names for region 50,50), the file
 *   stubs/standin/music0.ogg (read from the project folder), a quiet one-second 440 Hz tone (Ogg
 *   Vorbis, mono, 8 kHz), served as it is: the client plays the Ogg bytes it is sent;
 * - type 4: one small flat region (region 50,50): file 0 its terrain (green ground with a small
 *   pond on plane 0, see terrain(); the height left to the client) and file 1 its objects (one
 *   placeholder loc).
 * - type 5: textures 31 (the water floor's), 495 and 512 (the green ground's tile codes), one
 *   colour each in the texture-file format (app/bitmap/TextureReader, see texture()).
 * On-demand files are gzip bodies followed by a two-byte version; their CRC (CRC32 of all bytes
 * but the version) stands in the CRC tables.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

public final class CacheServer {
    public static final String SETTING = "obmedex.cacheServer";
    public static final int REGION = 50 << 8 | 50;

    public final HttpServer server;
    // file bodies by path ("cache/4/1")
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public int requests;

    public CacheServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        byte[] terrain = versioned(gzip(terrain()));
        // One loc, id 0, type 10 rotation 0 at region tile 32,36 of plane 0: id delta 1, position
        // delta (32 << 6 | 36) + 1 as a two-byte smart, type << 2 | rotation, then the two end bytes.
        byte[] objects = versioned(gzip(new byte[] { 1, (byte) 0x88, 0x25, 40, 0, 0 }));
        byte[] box = versioned(gzip(box()));
        int[] modelCrcs = new int[8];
        for (int model = 0; model < modelCrcs.length; model++) {
            files.put("cache/1/" + (model + 1), box);
            modelCrcs[model] = crc(box);
        }
        byte[] frames = versioned(gzip(frames()));
        files.put("cache/2/1", frames);
        files.put("cache/3/1", java.nio.file.Files.readAllBytes(java.nio.file.Path.of("stubs/standin/music0.ogg")));
        files.put("cache/4/1", terrain);
        files.put("cache/4/2", objects);
        files.put("cache/5/31", versioned(gzip(texture(3, 128, 0xC03060A0))));
        files.put("cache/5/495", versioned(gzip(texture(0, 128, 0xFF4C7A3A))));
        files.put("cache/5/512", versioned(gzip(texture(2, 64, 0xFF8A6A3A))));
        Map<String, byte[]> versionList = new LinkedHashMap<>();
        versionList.put("model_crc", ints(modelCrcs));
        versionList.put("anim_crc", ints(crc(frames)));
        versionList.put("midi_crc", new byte[0]);
        versionList.put("map_crc", ints(crc(terrain), crc(objects)));
        versionList.put("model_index", new byte[modelCrcs.length]);
        versionList.put("map_index", shorts(1, REGION, 0, 1));
        versionList.put("midi_index", new byte[0]);
        files.put("cache/0/5", archive(versionList));
        files.put("cache/0/2", archive(config()));
    }

    /** Starts a server on the port (0: any free one) and points the client's setting at it. */
    public static CacheServer start(int port) throws IOException {
        CacheServer cache = new CacheServer(port);
        cache.server.start();
        System.setProperty(SETTING, cache.url());
        return cache;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public void serve(HttpExchange exchange) throws IOException {
        requests++;
        byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** A box of one tile (128 units) on each side, its 12 triangles in one colour, in the compact model format. */
    public static byte[] box() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x58434D31);
        out.writeByte(0);
        out.writeShort(8);
        out.writeShort(12);
        for (int corner = 0; corner < 8; corner++) {
            out.writeShort((corner & 1) * 128);
            out.writeShort((corner >> 1 & 1) * -128);
            out.writeShort((corner >> 2 & 1) * 128);
        }
        int[] faces = { 0, 1, 3, 0, 3, 2, 4, 6, 7, 4, 7, 5, 0, 4, 5, 0, 5, 1, 2, 3, 7, 2, 7, 6, 0, 2, 6, 0, 6, 4, 1, 5, 7, 1, 7, 3 };
        for (int face = 0; face < 12; face++) {
            out.writeShort(faces[face * 3]);
            out.writeShort(faces[face * 3 + 1]);
            out.writeShort(faces[face * 3 + 2]);
            out.writeShort(0x1234);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeShort(-1);
            out.writeShort(-1);
        }
        out.writeByte(0);
        return bytes.toByteArray();
    }

    /**
     * A texture of the given side in one colour: kind 3 (ARGB) writes it for every pixel, kinds 0
     * (indexed) and 2 (indexed with a mask) a one-colour palette and index 1 for every pixel, kind
     * 2 then the colour's alpha for every pixel.
     */
    public static byte[] texture(int kind, int side, int argb) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(kind);
        out.writeByte(side);
        if (kind != 3) {
            out.writeByte(1);
            medium(out, argb);
        }
        for (int pixel = 0; pixel < side * side; pixel++) {
            if (kind == 3) {
                out.writeInt(argb);
            } else {
                out.writeByte(1);
            }
        }
        for (int pixel = 0; kind == 2 && pixel < side * side; pixel++) {
            out.writeByte(argb >>> 24);
        }
        return bytes.toByteArray();
    }

    /**
     * Animation file 0 in the flat format AnimationCache.load reads: its transforms (an int count,
     * the types, the group lengths, the groups), then a short frame count and per frame its id, its
     * transform count and per transform a flag byte (1, 2, 4: x, y, z follow as value bytes, the
     * value plus 64). Transform 0 moves the first box's eight vertices (type 240), transform 1 the
     * alpha of face 0 (type 241); frame 0 leaves them as they are, frame 1 lifts the vertices 16 units.
     */
    public static byte[] frames() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int value : new int[] { 2, 240, 241, 8, 1, 0, 1, 2, 3, 4, 5, 6, 7, 0 }) {
            out.writeInt(value);
        }
        out.writeShort(2);
        for (int frame = 0; frame < 2; frame++) {
            out.writeShort(frame);
            out.write(new byte[] { 2, 2, (byte) (64 - frame * 16), 1, 64 });
        }
        return bytes.toByteArray();
    }

    /**
     * Region 50,50's terrain: every plane-0 tile is ground 1 (opcode 82, flo.dat's green floor)
     * and tiles 40..43 x 40..43 also take shaped floor 2 (opcode 2, shape 0, rotation 0: flo2.dat's
     * water), each ended by a 0; the tiles of planes 1-3 are a bare 0.
     */
    public static byte[] terrain() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int plane = 0; plane < 4; plane++) {
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    if (plane == 0 && x >= 40 && x <= 43 && y >= 40 && y <= 43) {
                        out.write(2);
                        out.write(2);
                    }
                    if (plane == 0) {
                        out.write(82);
                    }
                    out.write(0);
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * The config archive's tables, each an unsigned-short (idk.dat: int) count and per entry its
     * opcodes up to a 0 byte, in the decoders' formats: a green ground floor, a grey and a water
     * (texture 31) shaped floor, seven identity kits (body parts 0..6, kit i the box model i, also
     * its chat-head model), one item, NPC and loc on the box models, frameless sequences up to 9839
     * and sequence 9840 (the login cards' portrait: frames 0 and 1 of animation file 0, 20 ticks
     * each), one bit variable, no lights, and empty spot animations up to the ids SpotAnimDef.load
     * fills in itself (2737 is copied, 3007 is count + 99).
     */
    public static Map<String, byte[]> config() throws IOException {
        Map<String, byte[]> config = new LinkedHashMap<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeByte(1);
        medium(out, 0x4C7A3A);
        out.writeByte(0);
        config.put("flo.dat", take(bytes));
        out.writeShort(2);
        out.writeByte(1);
        medium(out, 0x808080);
        out.writeByte(0);
        out.writeByte(1);
        medium(out, 0x3060A0);
        out.write(new byte[] { 2, 31, 0 });
        config.put("flo2.dat", take(bytes));
        out.writeInt(7);
        for (int kit = 0; kit < 7; kit++) {
            out.write(new byte[] { 1, (byte) kit, 2, 1 });
            out.writeInt(kit);
            out.writeByte(60);
            out.writeInt(kit);
            out.writeByte(0);
        }
        config.put("idk.dat", take(bytes));
        out.writeShort(1);
        out.write(new byte[] { 1, 0, 0, 23, 0, 1, 25, 0, 1, 2 });
        out.writeBytes("Box\n");
        out.writeByte(0);
        config.put("obj.dat", take(bytes));
        out.writeShort(1);
        out.write(new byte[] { 1, 1, 0, 2, 60, 1, 0, 2, 2 });
        out.writeBytes("Box\n");
        out.writeByte(0);
        config.put("npc.dat", take(bytes));
        out.writeShort(1);
        out.write(new byte[] { 1, 1, 0, 3, 10, 2 });
        out.writeBytes("Box\n");
        out.writeByte(0);
        config.put("loc.dat", take(bytes));
        out.writeShort(9841);
        out.write(new byte[9840]);
        out.write(new byte[] { 1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 20, 0, 20, 0 });
        config.put("seq.dat", take(bytes));
        int spotAnims = 3007 - 100 + 1;
        out.writeShort(spotAnims);
        out.write(new byte[spotAnims]);
        config.put("spotanim.dat", take(bytes));
        config.put("varbit.dat", new byte[] { 0, 1, 0, 0, 0, 0 });
        config.put("obmedex-lights.dat", new byte[] { 2, 0, 0 });
        return config;
    }

    private static byte[] take(ByteArrayOutputStream bytes) {
        byte[] taken = bytes.toByteArray();
        bytes.reset();
        return taken;
    }

    /** CRC32 of all bytes but the two-byte version at the end. */
    public static int crc(byte[] file) {
        CRC32 crc = new CRC32();
        crc.update(file, 0, file.length - 2);
        return (int) crc.getValue();
    }

    public static byte[] versioned(byte[] body) {
        byte[] file = new byte[body.length + 2];
        System.arraycopy(body, 0, file, 0, body.length);
        file[body.length + 1] = 1;
        return file;
    }

    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        }
        return out.toByteArray();
    }

    public static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        for (int value : values) {
            data.writeInt(value);
        }
        return out.toByteArray();
    }

    public static byte[] shorts(int... values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        for (int value : values) {
            data.writeShort(value);
        }
        return out.toByteArray();
    }

    /**
     * An archive: 3-byte decoded size, 3-byte stored size 0 (the rest is gzip), then the body: an
     * entry count, per entry its name hash, its size twice (3 bytes each), and the entries.
     */
    public static byte[] archive(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(body);
        table.writeShort(entries.size());
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            table.writeInt(nameHash(entry.getKey()));
            medium(table, entry.getValue().length);
            medium(table, entry.getValue().length);
        }
        for (byte[] data : entries.values()) {
            table.write(data);
        }
        byte[] packed = gzip(body.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(out);
        medium(header, body.size());
        medium(header, 0);
        header.write(packed);
        return out.toByteArray();
    }

    public static void medium(DataOutputStream out, int value) throws IOException {
        out.writeByte(value >> 16);
        out.writeShort(value);
    }

    public static int nameHash(String name) {
        int hash = 0;
        for (char c : name.toUpperCase().toCharArray()) {
            hash = hash * 61 + c - 32;
        }
        return hash;
    }

    public static void main(String[] args) throws IOException {
        CacheServer cache = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("-D" + SETTING + "=" + cache.url());
    }
}
