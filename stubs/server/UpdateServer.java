// Stand-in for the update server, worked out from the client's side (HttpUtils, UpdateService and
// the crypto classes). It listens on 127.0.0.1: Query_Update, Download_Result, Upgrade_Result and
// Push_Feedback over HTTP, the zips over HTTPS with the certificate of the key store named by the
// system property tls.keystore. Each request's session key comes sealed with the server's RSA
// public key in the protectedKey header; requests and answers are AES envelopes under that key.
// The configs served are the files of one folder (file name = config code).
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.valberen.romupdate.utils.RomUpdateUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

public final class UpdateServer {
    /**
     * Created once per JVM and shared by every server instance. That is why getPublicKey can be
     * static, and why a key sealed for one instance opens on any other.
     */
    private static final KeyPair KEYS = newKeyPair();
    private static final Gson GSON = new Gson();

    private final HttpServer api;
    private final HttpsServer files;
    /**
     * These three are volatile because the test thread sets them while the servers' own threads
     * read them during requests.
     */
    private volatile File configDir;
    private volatile boolean failing;
    private volatile JsonObject checkCycle;
    // config code -> every version served (md5 -> content)
    private final Map<String, Map<String, byte[]>> served = new ConcurrentHashMap<>();
    /**
     * Maps a random zip name to the archive's bytes. Nothing is ever removed, so every zip handed
     * out stays downloadable for as long as the server lives.
     */
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();
    /**
     * Maps an interface path, without its leading slash, to the decrypted request bodies in
     * arrival order.
     */
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();

    public UpdateServer(File configDir) throws Exception {
        this.configDir = configDir;
        // Port 0 lets the system pick a free port. getUrl and the zip urls read the real port back
        // from the bound address.
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", this::handleApi);
        api.start();
        files = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // If tls.keystore is unset, FileInputStream gets a null path and throws, so the
        // constructor fails before the HTTPS server starts.
        files.setHttpsConfigurator(new HttpsConfigurator(sslContext(System.getProperty("tls.keystore"))));
        files.createContext("/zip/", this::handleZip);
        files.start();
        log("listening on " + getUrl() + ", zips on https port " + files.getAddress().getPort());
    }

    /** The base url of the interfaces, as the app's url feature takes it. */
    public String getUrl() {
        return "http://127.0.0.1:" + api.getAddress().getPort() + "/";
    }

    /** The public key, base64 X.509, as the app's pubkey feature takes it. */
    public static String getPublicKey() {
        return Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    }

    public void setConfigDir(File configDir) {
        this.configDir = configDir;
    }

    /** Every interface answers 500 while failing. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** The check cycle handed out with each Query_Update answer; a null version hands none. */
    public void setCheckCycle(long offset, long round, String version) {
        if (version == null) {
            checkCycle = null;
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("offset", offset);
        data.addProperty("round", round);
        data.addProperty("strategyVersion", version);
        checkCycle = data;
    }

    /** The decrypted bodies that came to one interface, oldest first. */
    public List<String> received(String path) {
        // A path that never received a request gets a fresh empty list. That list is not stored,
        // so adding to it records nothing.
        return received.getOrDefault(path, new ArrayList<>());
    }

    public void clearReceived() {
        received.clear();
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        // Strips the leading slash, so "/Query_Update" becomes "Query_Update" for the matching
        // below.
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            // Checked before anything is decrypted, so while failing no request body is read or
            // recorded.
            if (failing) {
                send(exchange, 500, new byte[0]);
                return;
            }
            // The protectedKey header is itself JSON, and the sealed key sits at
            // TEST_SCENE_1.protectedKey. A missing header or field throws and ends in the 400
            // below.
            JsonObject scene = JsonParser.parseString(exchange.getRequestHeaders().getFirst("protectedKey"))
                    .getAsJsonObject().get("TEST_SCENE_1").getAsJsonObject();
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, KEYS.getPrivate());
            // The RSA-unwrapped bytes are used directly as the AES key, so they must be 16, 24 or
            // 32 bytes long or aes throws.
            byte[] sessionKey = rsa.doFinal(Base64.getDecoder().decode(scene.get("protectedKey").getAsString()));
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            // The body's params field is a JSON string in its own right, holding base64 iv and
            // data.
            JsonObject envelope = JsonParser.parseString(body.get("params").getAsString()).getAsJsonObject();
            String request = new String(aes(Cipher.DECRYPT_MODE, sessionKey,
                    Base64.getDecoder().decode(envelope.get("iv").getAsString()),
                    Base64.getDecoder().decode(envelope.get("data").getAsString())), StandardCharsets.UTF_8);
            log(path + " <- " + request);
            // Recording happens before routing, so requests to unknown paths are kept here even
            // though they are answered 404.
            received.computeIfAbsent(path, k -> new ArrayList<>()).add(request);
            String answer;
            if ("Query_Update".equals(path)) {
                answer = queryUpdate(JsonParser.parseString(request).getAsJsonObject());
            } else if ("Push_Feedback".equals(path)) {
                answer = "{\"result\":1}";
            } else if ("Download_Result".equals(path) || "Upgrade_Result".equals(path)) {
                answer = "SUCCEED";
            } else {
                send(exchange, 404, new byte[0]);
                return;
            }
            log(path + " -> " + answer);
            // A fresh random 16-byte IV for every answer, matching the AES block size that CBC
            // mode needs.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            JsonObject sealed = new JsonObject();
            sealed.addProperty("data", Base64.getEncoder().encodeToString(
                    aes(Cipher.ENCRYPT_MODE, sessionKey, iv, answer.getBytes(StandardCharsets.UTF_8))));
            sealed.addProperty("iv", Base64.getEncoder().encodeToString(iv));
            JsonObject response = new JsonObject();
            // The encrypted answer goes out as {"resps":{"data":…,"iv":…}} under the same session
            // key the request used.
            response.add("resps", sealed);
            send(exchange, 200, response.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any parse, RSA, AES or file error ends here as a 400 with an empty body.
            log(path + " failed: " + e);
            send(exchange, 400, new byte[0]);
        }
    }

    /**
     * Compares the client's infos (code plus the md5 it holds) with the files in configDir.
     * Changed files go out whole or as a bsdiff patch, all packed into one zip that handleZip then
     * serves.
     */
    private String queryUpdate(JsonObject request) throws Exception {
        Map<String, String> clientMd5 = new HashMap<>();
        JsonElement infos = request.get("infos");
        if (infos != null) {
            for (JsonElement info : infos.getAsJsonArray()) {
                JsonObject item = info.getAsJsonObject();
                // An info without md5 maps to null, which never equals a computed md5 and never
                // finds a stored version, so that code always gets its whole file. A repeated code
                // keeps its last md5.
                clientMd5.put(item.get("code").getAsString(), item.has("md5") ? item.get("md5").getAsString() : null);
            }
        }
        JsonObject response = new JsonObject();
        if (checkCycle != null) {
            response.add("decentralizeData", checkCycle);
        }
        JsonArray answerInfos = new JsonArray();
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Only regular files count. listFiles gives null when the folder is missing or unreadable,
        // which yields "no new version".
        File[] configFiles = configDir.listFiles(File::isFile);
        if (configFiles != null) {
            // Sorted by path for a stable order. The LinkedHashMap keeps that order for the zip
            // entries.
            Arrays.sort(configFiles);
            for (File file : configFiles) {
                String code = file.getName();
                byte[] content = Files.readAllBytes(file.toPath());
                String md5 = RomUpdateUtils.md5Hex(content);
                String old = clientMd5.get(code);
                // A matching md5 means the client already has this content, so the code is left
                // out of both infos and the zip.
                if (md5.equals(old)) {
                    continue;
                }
                boolean text = isText(content);
                Map<String, byte[]> versions = served.computeIfAbsent(code, k -> new ConcurrentHashMap<>());
                JsonObject info = new JsonObject();
                info.addProperty("code", code);
                // The version is the modification time to the minute. Two edits within one minute
                // therefore share a version string while their md5s differ.
                info.addProperty("version", new SimpleDateFormat("yyyyMMddHHmm").format(file.lastModified()));
                info.addProperty("md5", md5);
                info.addProperty("isTxt", text ? "1" : "0");
                // A patch is sent only for text content whose base the client named by md5 and
                // this server served earlier. Anything else is sent whole as type 1.
                if (text && old != null && versions.containsKey(old)) {
                    String patchName = code + ".patch";
                    info.addProperty("type", "0");
                    info.addProperty("fileName", patchName);
                    // lastFileName names the file the patch was made against, which is the code
                    // itself.
                    info.addProperty("lastFileName", code);
                    entries.put(patchName, bsdiff(versions.get(old), content));
                } else {
                    info.addProperty("type", "1");
                    info.addProperty("fileName", code);
                    entries.put(code, content);
                }
                // Stored after the choice is made, so a later query that reports this md5 can
                // receive a patch against it.
                versions.put(md5, content);
                answerInfos.add(info);
            }
        }
        // With nothing to send there is no zip and no url. checkCycle, if set, is still included.
        if (entries.isEmpty()) {
            response.addProperty("msg", "no new version");
            return response.toString();
        }
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the central directory, so the bytes read below form a
        // complete archive.
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        // Each query that has changes gets its own random zip name, and the archive stays in zips
        // under that name.
        String zipName = UUID.randomUUID() + ".zip";
        zips.put(zipName, zipBytes.toByteArray());
        response.addProperty("url", "http://127.0.0.1:" + files.getAddress().getPort() + "/zip/" + zipName);
        // The md5 covers the whole archive. size is its byte count, sent as a string.
        response.addProperty("zipMd5", RomUpdateUtils.md5Hex(zipBytes.toByteArray()));
        response.addProperty("size", String.valueOf(zipBytes.size()));
        response.add("infos", answerInfos);
        return GSON.toJson(response);
    }

    private void handleZip(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/zip/".length());
        // An unknown name gets a 404 with no body.
        byte[] zip = zips.get(name);
        log("zip " + name + (zip == null ? " not found" : " sent, " + zip.length + " bytes"));
        send(exchange, zip == null ? 404 : 200, zip == null ? new byte[0] : zip);
    }

    /**
     * A BSDIFF40 patch of one control triple: the common length as bytewise differences, the rest
     * of the new file as extra bytes. Blocks are bzip2.
     */
    public static byte[] bsdiff(byte[] oldBytes, byte[] newBytes) throws IOException {
        // Example: old is 10 bytes and new is 14. The control triple is (10, 4, 0), the diff block
        // holds 10 differences and the extra block holds new[10..13]. The other way round it is
        // (10, 0, 0) with an empty extra block.
        int common = Math.min(oldBytes.length, newBytes.length);
        byte[] control = new byte[24];
        writeOffset(control, 0, common);
        writeOffset(control, 8, newBytes.length - common);
        // The third value is the seek in the old file after the triple. Zero works because there
        // is only one triple.
        writeOffset(control, 16, 0);
        byte[] diff = new byte[common];
        for (int i = 0; i < common; i++) {
            // The subtraction wraps mod 256, so adding each difference to the old byte gives back
            // the new byte.
            diff[i] = (byte) (newBytes[i] - oldBytes[i]);
        }
        byte[] controlBlock = bzip2(control);
        byte[] diffBlock = bzip2(diff);
        byte[] extraBlock = bzip2(Arrays.copyOfRange(newBytes, common, newBytes.length));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[32];
        System.arraycopy("BSDIFF40".getBytes(StandardCharsets.US_ASCII), 0, header, 0, 8);
        writeOffset(header, 8, controlBlock.length);
        writeOffset(header, 16, diffBlock.length);
        // Header layout: the 8-byte magic, then the lengths of the compressed control and diff
        // blocks, then the size of the new file. The extra block runs from there to the end.
        writeOffset(header, 24, newBytes.length);
        out.write(header);
        out.write(controlBlock);
        out.write(diffBlock);
        out.write(extraBlock);
        return out.toByteArray();
    }

    /** 8 bytes little-endian, sign in the top bit of the last byte. */
    private static void writeOffset(byte[] buffer, int offset, long value) {
        // Example: 300 is written as 2C 01 00 00 00 00 00 00. Every value bsdiff passes here is
        // zero or more, so the sign bit is never set.
        long magnitude = Math.abs(value);
        for (int i = 0; i < 8; i++) {
            buffer[offset + i] = (byte) (magnitude >>> (8 * i));
        }
        if (value < 0) {
            buffer[offset + 7] |= (byte) 0x80;
        }
    }

    private static byte[] bzip2(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the compressor finishes the bzip2 stream before its bytes are taken.
        try (BZip2CompressorOutputStream bzip = new BZip2CompressorOutputStream(out)) {
            bzip.write(data);
        }
        return out.toByteArray();
    }

    /**
     * Text means valid UTF-8 with no zero byte. Empty content counts as text.
     */
    private static boolean isText(byte[] content) {
        try {
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(content));
        } catch (Exception e) {
            return false;
        }
        for (byte b : content) {
            if (b == 0) {
                return false;
            }
        }
        return true;
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        // The key length picks AES-128, -192 or -256. The same helper both seals and opens,
        // depending on mode.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static SSLContext sslContext(String keyStorePath) throws Exception {
        // The key store and the key managers come from named JDK providers, so they do not depend
        // on which provider happens to be first. Both the store and its key must use the fixed
        // password below.
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        // With null trust managers the defaults apply, and the server does not ask the client for
        // a certificate.
        context.init(keyManagers.getKeyManagers(), null, null);
        // The JDK's TLS reads its curves once, from the first provider: under Robolectric that is
        // Conscrypt, which lacks some of them, so it steps aside while they are read.
        Provider first = Security.getProviders()[0];
        Security.removeProvider(first.getName());
        try {
            // Creating an engine makes TLS read its curves while the first provider is out.
            // finally puts that provider back at the head even if creation throws.
            context.createSSLEngine();
        } finally {
            Security.insertProviderAt(first, 1);
        }
        return context;
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // With a 2048-bit modulus and PKCS#1 v1.5 padding, RSA can unwrap session keys of up
            // to 245 bytes.
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide RSA key pair generation, so this path is not
            // expected.
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // A length of -1 tells HttpExchange there is no body. A length of 0 would mean a chunked
        // body of unknown length.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        // Closing ends the exchange even when no response stream was opened, as with the empty
        // 404, 400 and 500 answers.
        exchange.close();
    }

    private static void log(String line) {
        System.out.println("[update server] " + line);
    }
}
