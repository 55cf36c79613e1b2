// Backend server stand-in: replaces the S3 object store (path-style <host>/s3/<bucket>/<key>) that BookingDataPaymentActivity uploads to.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** PUT stores the bytes and answers the quoted hex MD5 as ETag (the AWS SDK checks it); GET and HEAD read back; DELETE removes. */
final class S3Store {
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    void serve(HttpExchange ex, Store store) throws IOException {
        try {
            // The bucket is only the first segment of the key and is never checked, so any bucket
            // name works, unlike S3, which answers NoSuchBucket for a bucket that does not exist.
            String key = BackendServer.decodePath(ex.getRequestURI().getRawPath().substring("/s3/".length()));
            String method = ex.getRequestMethod().toUpperCase();
            byte[] in = BackendServer.readAll(ex.getRequestBody());
            if (method.equals("PUT")) {
                // Only the access key id in the Authorization header is matched; neither the
                // request signature nor the aws-chunked chunk signatures are verified, though S3
                // verifies both.
                if (!signedByKnownKey(ex.getRequestHeaders().getFirst("Authorization"), store)) {
                    xml(ex, 403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
                    return;
                }
                String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
                String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
                if ((sha != null && sha.startsWith("STREAMING-")) || (enc != null && enc.contains("aws-chunked"))) in = unchunk(in);
                objects.put(key, in);
                BackendServer.rawHeader(ex, "ETag", Collections.singletonList("\"" + md5(in) + "\""));
                ex.sendResponseHeaders(200, -1);
            } else if (method.equals("GET") || method.equals("HEAD")) {
                byte[] b = objects.get(key);
                if (b == null) { xml(ex, 404, "NoSuchKey", "The specified key does not exist."); return; }
                BackendServer.rawHeader(ex, "ETag", Collections.singletonList("\"" + md5(b) + "\""));
                // The Content-Type sent with the PUT is not kept, so every object reads back as
                // application/octet-stream, unlike S3, which returns the type stored at upload.
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                if (method.equals("HEAD")) {
                    ex.getResponseHeaders().set("Content-Length", String.valueOf(b.length));
                    ex.sendResponseHeaders(200, -1);
                } else {
                    ex.sendResponseHeaders(200, b.length);
                    try (OutputStream os = ex.getResponseBody()) { os.write(b); }
                }
            } else if (method.equals("DELETE")) {
                objects.remove(key);
                ex.sendResponseHeaders(204, -1);
            } else {
                xml(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            }
        } finally {
            ex.close();
        }
    }

    /** Uploads must be signed with the access key id that getConfidential hands out (SigV4 "Credential=<id>/.." or SigV2 "AWS <id>:.."). */
    private static boolean signedByKnownKey(String auth, Store store) {
        if (auth == null) return false;
        synchronized (store) {
            for (com.google.gson.JsonObject v : store.all("AppVersion")) {
                String id = BackendServer.J.s(v, "s3_id");
                if (!id.isEmpty() && (auth.contains("Credential=" + id + "/") || auth.startsWith("AWS " + id + ":"))) return true;
            }
        }
        return false;
    }

    /** Decodes the SDK's aws-chunked body: "<hex size>;chunk-signature=..\r\n<data>\r\n" ... "0;..\r\n\r\n". */
    static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int eol = i;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
            String head = new String(in, i, eol - i, StandardCharsets.US_ASCII);
            int semi = head.indexOf(';');
            int size = Integer.parseInt((semi < 0 ? head : head.substring(0, semi)).trim(), 16);
            if (size == 0) break;
            out.write(in, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    static String md5(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static void xml(HttpExchange ex, int status, String code, String message) throws IOException {
        byte[] b = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message + "</Message></Error>")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) { ex.sendResponseHeaders(status, -1); return; }
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
