/*
 * Part of the stand-in for the library's web service (test scope): the seeded books, read on start
 * from their unpacked EPUB folders in stubs/server/books, their generated plain covers, and the
 * downloads encrypted for the requesting user and device.
 */
package server;

import com.cylanix.tookbook.library.util.encryption.AesHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

class Books {

    /** WebBase.IMAGE_STORAGE: the covers' address as the app knows it */
    private static final String IMAGE_STORAGE = "https://static.bookapp.example/img/c/";
    private static final String[] TINY_FIELDS = {"bookId", "bookGuid", "title", "authorsList", "minPrice",
            "minCurrencyId", "format", "hasPreview", "previewFull"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<Integer, JSONObject> books = new HashMap<>();
    /** folder name → its files (path in the EPUB → bytes), sorted by path */
    private final Map<String, Map<String, byte[]>> folders = new HashMap<>();

    Books(JSONArray seeded, Path dir) throws JSONException, IOException {
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject book = seeded.getJSONObject(i);
            books.put(book.getInt("bookGuid"), book);
            for (String folder : new String[]{book.getString("folder"), book.optString("previewFolder", null)}) {
                if (folder != null) {
                    folders.put(folder, read(dir.resolve(folder)));
                }
            }
        }
    }

    /** The fields of the app's BookDetailsTiny */
    JSONObject tiny(int guid) throws JSONException {
        JSONObject book = books.get(guid), tiny = new JSONObject();
        for (String field : TINY_FIELDS) {
            tiny.put(field, book.get(field));
        }
        return tiny.put("imgLink", IMAGE_STORAGE + guid + ".png").put("blurImgLink", IMAGE_STORAGE + guid + ".png");
    }

    /** A plain PNG in the book's colour, or null for an unknown book */
    byte[] cover(int guid) throws IOException, JSONException {
        JSONObject book = books.get(guid);
        if (book == null) {
            return null;
        }
        BufferedImage image = new BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[120 * 180];
        Arrays.fill(pixels, Color.decode(book.getString("cover")).getRGB());
        image.setRGB(0, 0, 120, 180, pixels, 0, 120);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The book or its preview (a free book's preview is the whole book), encrypted with the key string
     * username + deviceId + bookGuid: a .tbk book as one encrypted EPUB file, an .epub book as an EPUB
     * whose entries, all but mimetype, are encrypted one by one.
     */
    byte[] download(int guid, boolean preview, String key) throws IOException, JSONException, GeneralSecurityException {
        JSONObject book = books.get(guid);
        String folder = preview ? book.optString("previewFolder", book.getString("folder")) : book.getString("folder");
        if (".tbk".equals(book.getString("format"))) {
            return encrypt(zip(folders.get(folder), null), key);
        }
        return zip(folders.get(folder), key);
    }

    private static Map<String, byte[]> read(Path folder) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        Map<String, byte[]> entries = new TreeMap<>();
        for (Path file : files) {
            entries.put(folder.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
        }
        return entries;
    }

    /** An EPUB: mimetype first and stored, then the other files, each encrypted when a key is given */
    private static byte[] zip(Map<String, byte[]> entries, String key) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            byte[] mimetype = entries.get("mimetype");
            ZipEntry first = new ZipEntry("mimetype");
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            first.setMethod(ZipEntry.STORED);
            first.setSize(mimetype.length);
            first.setCrc(crc.getValue());
            zip.putNextEntry(first);
            zip.write(mimetype);
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                if (!entry.getKey().equals("mimetype")) {
                    zip.putNextEntry(new ZipEntry(entry.getKey()));
                    zip.write(key == null ? entry.getValue() : encrypt(entry.getValue(), key));
                }
            }
        }
        return out.toByteArray();
    }

    /** 16 random IV bytes, then AES/CBC/PKCS5Padding of the data */
    private static byte[] encrypt(byte[] data, String key) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AesHelper.createAesKey(256, key), "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(data);
        byte[] out = Arrays.copyOf(iv, 16 + body.length);
        System.arraycopy(body, 0, out, 16, body.length);
        return out;
    }
}
