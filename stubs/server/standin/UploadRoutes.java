// Stand-in for the SDK's cloud server: the upload host (form and block uploads as the qiniu library sends them) and the attachment routes.
package standin;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

/**
 * The upload host is this server itself: the SDK's qiniu Configuration needs
 * {@code .zone(new FixedZone(new String[]{"127.0.0.1:<port>"}))}, and the library then posts form
 * uploads to "/" and block uploads (files over its putThreshold) to /mkblk, /bput and /mkfile. Each
 * needs a token from qiniu_token.json; answers are the library's JSON with an X-Reqid header, and
 * failures carry a non-200 status, which is all it checks (ResponseInfo.isOK).
 */
final class UploadRoutes {
    private UploadRoutes() {
    }

    static void register(Router r, TicketStore t) {
        FileStore files = t.files;
        // {down: true | false}: the upload host goes down (every upload answers 503) or comes back.
        r.open("POST", "/standin/agent/upload_outage", c -> {
            files.down = Boolean.TRUE.equals(c.bool("down"));
            return Collections.singletonMap("down", files.down);
        });
        // Form upload, multipart {token, key?, file, crc32?} → {hash, key}.
        r.open("POST", "/", host(files, c -> {
            Map<String, Part> parts = parts(c);
            Integer userId = files.uploader(parts.containsKey("token") ? parts.get("token").text() : null);
            Part file = parts.get("file");
            if (file == null) {
                throw new ApiError(400, "missing_file", "a form upload carries a \"file\" part");
            }
            if (parts.containsKey("crc32") && !parts.get("crc32").text().trim().equals(String.valueOf(crc32(file.bytes)))) {
                throw new ApiError(406, "crc32_mismatch", "the file does not match its crc32");
            }
            String key = files.put(parts.containsKey("key") ? parts.get("key").text() : null, file.bytes, file.type, userId);
            return done(key, files.files.get(key).bytes);
        }));
        // Block upload, Authorization "UpToken <token>": a block with its first chunk → {ctx, crc32, offset}.
        r.open("POST", "/mkblk/{blockSize}", host(files, c -> {
            byte[] chunk = c.request.getBody().clone().readByteArray();
            String ctx = files.makeBlock(TicketUserRoutes.id(c.pathVar("blockSize")), chunk, uploader(c, files));
            return chunk(ctx, chunk, chunk.length);
        }));
        // The next chunk of a block at its offset → {ctx, crc32, offset}.
        r.open("POST", "/bput/{ctx}/{offset}", host(files, c -> {
            byte[] chunk = c.request.getBody().clone().readByteArray();
            long offset = files.putChunk(c.pathVar("ctx"), TicketUserRoutes.id(c.pathVar("offset")), chunk, uploader(c, files));
            return chunk(c.pathVar("ctx"), chunk, offset);
        }));
        // The file from its blocks (body: the blocks' ctx, comma-separated) → {hash, key}.
        Router.Handler makeFile = host(files, c -> {
            String key = c.pathVar("key") == null ? null : decode(c.pathVar("key"));
            String ctxs = c.request.getBody().clone().readUtf8().trim();
            key = files.makeFile(Long.parseLong(c.pathVar("size")), Arrays.asList(ctxs.split(",")), key,
                    decode(c.pathVar("mimeType")), uploader(c, files));
            return done(key, files.files.get(key).bytes);
        });
        r.open("POST", "/mkfile/{size}/mimeType/{mimeType}/fname/{fname}/key/{key}", makeFile);
        r.open("POST", "/mkfile/{size}/mimeType/{mimeType}/fname/{fname}", makeFile);

        // An Attachment {contentUrl: <upload key>, contentType, fileName, size, width?, height?} for a key the
        // user uploaded → the Attachment with its id (size as stored).
        r.user("POST", "/api/v1/attachments/save.json",
                c -> files.save(Json.OUT.fromJson(c.body, FileStore.Attachment.class), c.user.id));
        // Deletes the user's attachment and its file (refused once a comment carries it).
        r.user("DELETE", "/api/v1/attachments/{contentUrl}.json", c -> {
            t.deleteAttachment(c.user, c.pathVar("contentUrl"));
            return null;
        });
        // The stored bytes under a key with their content type (no token: the SDK loads images by URL).
        r.open("GET", "/api/attachment/{contentUrl}", c -> {
            FileStore.Stored file = files.files.get(c.pathVar("contentUrl"));
            if (file == null) {
                throw new ApiError(404, "not_found", "no file " + c.pathVar("contentUrl"));
            }
            FileStore.Attachment saved = files.byUrl(c.pathVar("contentUrl"));
            return new MockResponse().setHeader("Content-Type", saved != null && !saved.contentType.isEmpty()
                    ? saved.contentType : file.mimeType).setBody(new Buffer().write(file.bytes));
        });
    }

    /**
     * Upload-host failures carry X-Reqid and a non-200 status too: the library then takes them as the
     * host's own answer and gives up instead of retrying (a 5xx it retries, then gives up).
     */
    private static Router.Handler host(FileStore files, Router.Handler handler) {
        return c -> {
            try {
                if (files.down) {
                    throw new ApiError(503, "service_unavailable", "the upload host is down");
                }
                return handler.handle(c);
            } catch (ApiError e) {
                JsonObject body = new JsonObject();
                body.addProperty("error", e.code);
                body.addProperty("error_description", e.getMessage());
                return answer(body).setResponseCode(e.httpStatus == 200 ? 400 : e.httpStatus);
            }
        };
    }

    private static Integer uploader(Call c, FileStore files) throws ApiError {
        String auth = c.request.getHeader("Authorization");
        return files.uploader(auth != null && auth.startsWith("UpToken ") ? auth.substring(8) : null);
    }

    private static String decode(String urlSafeBase64) throws ApiError {
        try {
            return new String(Base64.getUrlDecoder().decode(urlSafeBase64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw ApiError.badRequest("not URL-safe Base64: " + urlSafeBase64);
        }
    }

    private static long crc32(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    private static MockResponse done(String key, byte[] bytes) {
        JsonObject body = new JsonObject();
        body.addProperty("hash", FileStore.etag(bytes));
        body.addProperty("key", key);
        return answer(body);
    }

    private static MockResponse chunk(String ctx, byte[] chunk, long offset) {
        JsonObject body = new JsonObject();
        body.addProperty("ctx", ctx);
        body.addProperty("checksum", FileStore.etag(chunk));
        body.addProperty("crc32", crc32(chunk));
        body.addProperty("offset", offset);
        return answer(body);
    }

    private static MockResponse answer(JsonObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setHeader("X-Reqid", UUID.randomUUID().toString().replace("-", "")).setBody(body.toString());
    }

    /** A part of a multipart/form-data body. */
    private static final class Part {
        byte[] bytes;
        String type;

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** The parts of the multipart/form-data body by name. */
    private static Map<String, Part> parts(Call c) throws ApiError {
        String type = c.request.getHeader("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (type == null || !type.startsWith("multipart/form-data") || !boundary.find()) {
            throw new ApiError(400, "bad_request", "a form upload is multipart/form-data");
        }
        byte[] body = c.request.getBody().clone().readByteArray();
        String text = new String(body, ISO_8859_1); // one char per byte: indexes are byte offsets
        String delimiter = "--" + boundary.group(1);
        Map<String, Part> parts = new HashMap<>();
        int at = text.indexOf(delimiter);
        while (at >= 0 && !text.startsWith("--", at + delimiter.length())) {
            int start = text.indexOf("\r\n", at) + 2;
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + delimiter, headersEnd);
            if (start < 2 || headersEnd < 0 || next < 0) {
                throw new ApiError(400, "bad_request", "the multipart body is cut short");
            }
            String headers = new String(text.substring(start, headersEnd).getBytes(ISO_8859_1), StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(headers);
            Matcher partType = Pattern.compile("(?im)^Content-Type:\\s*(\\S+)").matcher(headers);
            Part part = new Part();
            part.bytes = Arrays.copyOfRange(body, headersEnd + 4, next);
            part.type = partType.find() ? partType.group(1) : null;
            if (name.find()) {
                parts.put(name.group(1), part);
            }
            at = next + 2;
        }
        return parts;
    }
}
