// Stand-in for the SDK's cloud server: files on the upload host and the attachments saved from them.
package standin;

import com.google.gson.JsonElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import okio.Buffer;

/**
 * Bytes uploaded under a key (whole, or block by block for big files), and the attachment records
 * (attachments/save.json) that name a key as their contentUrl.
 */
final class FileStore {
    /** Files are cut into blocks of this size for block uploads and for their hash. */
    static final int BLOCK = 4 * 1024 * 1024;

    /** An uploaded file. */
    static final class Stored {
        final byte[] bytes;
        final String mimeType;
        final Integer userId;

        Stored(byte[] bytes, String mimeType, Integer userId) {
            this.bytes = bytes;
            this.mimeType = mimeType;
            this.userId = userId;
        }
    }

    /** An attachment record; written as the SDK's Attachment. */
    static final class Attachment {
        Integer id;
        String contentType;
        String contentUrl;
        Long size;
        Integer width;
        Integer height;
        String fileName;
        /** The user who saved it. */
        transient Integer userId;
    }

    /** A block under way: its declared size and the bytes so far. */
    private static final class Block {
        final int size;
        final Integer userId;
        final Buffer bytes = new Buffer();

        Block(int size, Integer userId) {
            this.size = size;
            this.userId = userId;
        }
    }

    private final TenantState s;
    /** Set by /standin/agent/upload_outage: the upload host answers every upload with 503. */
    boolean down;
    final Map<String, Stored> files = new HashMap<>();
    final Map<Integer, Attachment> attachments = new LinkedHashMap<>();
    private final Map<String, Block> blocks = new HashMap<>();
    private int nextAttachmentId = 8001;
    private int nextBlock = 1;

    FileStore(TenantState s) {
        this.s = s;
        seedImages(s.seed);
    }

    /**
     * The pictures the seed names (photos {contentUrl, contentType} of users, the robot and the OEM
     * config, and articles' questionFirstImage) are stored as small generated images, owned by no user.
     */
    private void seedImages(JsonElement json) {
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(this::seedImages);
        } else if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                if (e.getKey().equals("photo") && v.isJsonObject() && v.getAsJsonObject().has("contentUrl")) {
                    seedImage(v.getAsJsonObject().get("contentUrl").getAsString());
                } else if (e.getKey().equals("questionFirstImage") && v.isJsonPrimitive()) {
                    seedImage(v.getAsString());
                } else {
                    seedImages(v);
                }
            }
        }
    }

    private void seedImage(String name) {
        boolean jpeg = name.toLowerCase().matches(".*\\.jpe?g");
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xffffff));
        g.fillRect(0, 0, 48, 48);
        g.setColor(Color.WHITE);
        g.fillOval(12, 12, 24, 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, jpeg ? "jpg" : "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        files.put(name, new Stored(out.toByteArray(), jpeg ? "image/jpeg" : "image/png", null));
    }

    /** The user an upload token was issued to (qiniu_token.json); 401 otherwise. */
    Integer uploader(String token) throws ApiError {
        Integer userId = token == null ? null : s.uploadTokens.get(token.trim());
        if (userId == null) {
            throw new ApiError(401, "bad_token", "the upload token was not issued by qiniu_token.json");
        }
        return userId;
    }

    /** Keeps the bytes under the key (the content hash when no key is given); 614 when the key is taken. */
    String put(String key, byte[] bytes, String mimeType, Integer userId) throws ApiError {
        String name = key == null ? etag(bytes) : key;
        if (name.isEmpty() || files.containsKey(name)) {
            throw new ApiError(614, "file_exists", "a file is already stored under the key \"" + name + "\"");
        }
        files.put(name, new Stored(bytes, mimeType == null ? "application/octet-stream" : mimeType, userId));
        return name;
    }

    /** Starts a block of the given size with its first chunk; returns the block's context. */
    String makeBlock(int size, byte[] chunk, Integer userId) throws ApiError {
        if (size < 1 || size > BLOCK || chunk.length > size) {
            throw new ApiError(400, "bad_block", "a block holds 1 to " + BLOCK + " bytes, its chunks no more");
        }
        String ctx = "block-" + nextBlock++;
        blocks.put(ctx, new Block(size, userId));
        blocks.get(ctx).bytes.write(chunk);
        return ctx;
    }

    /** Adds a chunk at the offset where the block stands; returns the new offset. */
    long putChunk(String ctx, long offset, byte[] chunk, Integer userId) throws ApiError {
        Block block = block(ctx, userId);
        if (offset != block.bytes.size() || offset + chunk.length > block.size) {
            throw new ApiError(701, "bad_offset", "block " + ctx + " stands at " + block.bytes.size()
                    + " of " + block.size + " bytes, not at " + offset);
        }
        block.bytes.write(chunk);
        return block.bytes.size();
    }

    /** Joins the named full blocks into a file of the given size, kept under the key. */
    String makeFile(long size, List<String> ctxs, String key, String mimeType, Integer userId) throws ApiError {
        Buffer whole = new Buffer();
        for (String ctx : ctxs) {
            Block block = block(ctx, userId);
            if (block.bytes.size() != block.size) {
                throw new ApiError(701, "bad_block", "block " + ctx + " has " + block.bytes.size() + " of " + block.size + " bytes");
            }
            whole.write(block.bytes.clone(), block.bytes.size());
        }
        if (whole.size() != size) {
            throw new ApiError(400, "bad_size", "the blocks hold " + whole.size() + " bytes, not " + size);
        }
        String name = put(key, whole.readByteArray(), mimeType, userId);
        blocks.keySet().removeAll(ctxs);
        return name;
    }

    private Block block(String ctx, Integer userId) throws ApiError {
        Block block = blocks.get(ctx);
        if (block == null || !block.userId.equals(userId)) {
            throw new ApiError(701, "bad_ctx", "no block " + ctx + " of this upload token's user");
        }
        return block;
    }

    /** Records an attachment for an uploaded key (the same record again when the key was saved before). */
    Attachment save(Attachment given, Integer userId) throws ApiError {
        Stored file = given.contentUrl == null ? null : files.get(given.contentUrl);
        if (file == null) {
            throw ApiError.business("nothing is uploaded under the key \"" + given.contentUrl + "\"");
        }
        if (!userId.equals(file.userId)) {
            throw new ApiError("permission_denied", "the file \"" + given.contentUrl + "\" was uploaded by another user");
        }
        Attachment saved = byUrl(given.contentUrl);
        if (saved == null) {
            saved = given;
            saved.id = nextAttachmentId++;
            saved.userId = userId;
            saved.size = (long) file.bytes.length;
            if (saved.contentType == null || saved.contentType.isEmpty()) {
                saved.contentType = file.mimeType;
            }
            attachments.put(saved.id, saved);
        }
        return saved;
    }

    Attachment byUrl(String contentUrl) {
        return attachments.values().stream().filter(a -> a.contentUrl.equals(contentUrl)).findFirst().orElse(null);
    }

    /**
     * The saved records for attachments named by id (or, without one, by contentUrl); a user may
     * only name the ones they saved, an agent (userId null) any.
     */
    List<Attachment> resolve(List<Attachment> named, Integer userId) throws ApiError {
        List<Attachment> out = new ArrayList<>();
        for (Attachment a : named == null ? new ArrayList<Attachment>() : named) {
            Attachment saved = a == null ? null : a.id != null ? attachments.get(a.id) : byUrl(a.contentUrl);
            if (saved == null) {
                throw ApiError.business("attachment " + (a == null ? null : a.id != null ? a.id : a.contentUrl)
                        + " is not saved (attachments/save.json)");
            }
            if (userId != null && !userId.equals(saved.userId)) {
                throw new ApiError("permission_denied", "attachment " + saved.id + " belongs to another user");
            }
            out.add(saved);
        }
        return out;
    }

    /** Attachments named by ids: a JSON list or text such as "12,15". */
    List<Attachment> byIds(String ids, Integer userId) throws ApiError {
        List<Attachment> named = new ArrayList<>();
        for (String id : ids == null ? new String[0] : ids.replaceAll("[\\[\\]\\s]", "").split(",")) {
            if (!id.isEmpty()) {
                Attachment a = new Attachment();
                try {
                    a.id = Integer.valueOf(id);
                } catch (NumberFormatException e) {
                    throw ApiError.badRequest("\"" + id + "\" is not an attachment id");
                }
                named.add(a);
            }
        }
        return resolve(named, userId);
    }

    /** The content hash the upload host answers: URL-safe Base64 of a SHA-1 per 4 MB block. */
    static String etag(byte[] bytes) {
        try {
            List<byte[]> hashes = new ArrayList<>();
            for (int at = 0; at < bytes.length || hashes.isEmpty(); at += BLOCK) {
                hashes.add(MessageDigest.getInstance("SHA-1")
                        .digest(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + BLOCK))));
            }
            byte[] sha = hashes.get(0);
            if (hashes.size() > 1) {
                MessageDigest all = MessageDigest.getInstance("SHA-1");
                hashes.forEach(all::update);
                sha = all.digest();
            }
            byte[] out = new byte[21];
            out[0] = (byte) (hashes.size() > 1 ? 0x96 : 0x16);
            System.arraycopy(sha, 0, out, 1, 20);
            return Base64.getUrlEncoder().encodeToString(out);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
