// Stand-in replacing the torrent sites thepiratebay.online, otorrents.com, yts.ag and extratorrent.ag (no network here).
package sitestub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

/**
 * Stand-in replacing the torrent sites: the torrents of catalogue.tsv, with the sorting, paging,
 * magnet links and .torrent files every stub page is computed from.
 */
final class Catalogue {

    static final int PER_PAGE = 10;
    static final String ANNOUNCE = "http://tracker.invalid/announce";

    /** One catalogue row. genre, year and rating are only filled for films. */
    record Torrent(int id, String name, String category, String size, String unit, int seeds, int leechers,
                   LocalDate date, String uploader, String genre, String year, String rating) {

        String sizeText() {
            return size + " " + unit;
        }

        int peers() {
            return seeds + leechers;
        }

        long bytes() {
            int power = List.of("B", "KB", "MB", "GB", "TB").indexOf(unit.toUpperCase().replace("IB", "B"));
            return (long) (Double.parseDouble(size) * Math.pow(1024, Math.max(power, 0)));
        }

        String slug() {
            return Catalogue.slug(name);
        }

        /** Bencoded info dictionary: one piece as long as the file, its hash derived from the id. */
        byte[] info() {
            long pieceLength = Math.max(16384, Long.highestOneBit(Math.max(1, bytes() - 1)) << 1);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ascii(out, "d6:lengthi" + bytes() + "e4:name");
            string(out, name);
            ascii(out, "12:piece lengthi" + pieceLength + "e6:pieces20:");
            out.writeBytes(sha1(("sitestub piece " + id).getBytes(StandardCharsets.UTF_8)));
            ascii(out, "e");
            return out.toByteArray();
        }

        String infoHash() {
            return HexFormat.of().formatHex(sha1(info()));
        }

        String magnet() {
            return "magnet:?xt=urn:btih:" + infoHash() + "&dn=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
        }

        byte[] torrentFile() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ascii(out, "d8:announce");
            string(out, ANNOUNCE);
            ascii(out, "4:info");
            out.writeBytes(info());
            ascii(out, "e");
            return out.toByteArray();
        }
    }

    /** One page of a listing: its items, its 1-based number and how many pages there are. */
    record Page(List<Torrent> items, int number, int count) {
    }

    private static final Comparator<Torrent> NEWEST =
            Comparator.comparing(Torrent::date).thenComparingInt(Torrent::id).reversed();

    /** Sort names used in the sites' URLs; every order is descending, ties newest first. */
    private static final Map<String, Comparator<Torrent>> SORTS = Map.of(
            "date", NEWEST,
            "latest", NEWEST,
            "peers", descending(Torrent::peers),
            "seeds", descending(Torrent::seeds),
            "leechers", descending(Torrent::leechers),
            "size", descending(Torrent::bytes),
            "rating", descending(t -> t.rating().isEmpty() ? 0 : Double.parseDouble(t.rating())));

    private final List<Torrent> torrents;

    private Catalogue(List<Torrent> torrents) {
        this.torrents = List.copyOf(torrents);
    }

    /** Reads the tab-separated file; lines starting with # are comments, the first other line names the columns. */
    static Catalogue load(Path file) throws IOException {
        List<String> header = null;
        List<Torrent> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            if (header == null) {
                header = List.of(cells);
                continue;
            }
            List<String> h = header;
            Function<String, String> col = name -> {
                int i = h.indexOf(name);
                return i >= 0 && i < cells.length ? cells[i].trim() : "";
            };
            rows.add(new Torrent(Integer.parseInt(col.apply("id")), col.apply("name"), col.apply("category"),
                    col.apply("size"), col.apply("unit"), Integer.parseInt(col.apply("seeds")),
                    Integer.parseInt(col.apply("leechers")), LocalDate.parse(col.apply("date")),
                    col.apply("uploader"), col.apply("genre"), col.apply("year"), col.apply("rating")));
        }
        return new Catalogue(rows);
    }

    /** Categories in order of first appearance. */
    List<String> categories() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        torrents.forEach(t -> names.add(t.category()));
        return List.copyOf(names);
    }

    /** Film genres in order of first appearance. */
    List<String> genres() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        torrents.stream().filter(t -> !t.genre().isEmpty()).forEach(t -> names.add(t.genre()));
        return List.copyOf(names);
    }

    Torrent byId(int id) {
        return torrents.stream().filter(t -> t.id() == id).findFirst().orElse(null);
    }

    static boolean isSort(String sort) {
        return SORTS.containsKey(sort);
    }

    List<Torrent> list(Predicate<Torrent> filter, String sort) {
        return torrents.stream().filter(filter).sorted(SORTS.get(sort)).toList();
    }

    /** Page number of a listing, or null when the sort is unknown or the page does not exist. */
    Page page(Predicate<Torrent> filter, String sort, int number) {
        if (!isSort(sort)) {
            return null;
        }
        List<Torrent> all = list(filter, sort);
        int count = Math.max(1, (all.size() + PER_PAGE - 1) / PER_PAGE);
        if (number < 1 || number > count) {
            return null;
        }
        int from = (number - 1) * PER_PAGE;
        return new Page(all.subList(from, Math.min(all.size(), from + PER_PAGE)), number, count);
    }

    /** "The Matrix 1999 1080p" gives "the-matrix-1999-1080p". */
    static String slug(String text) {
        return text.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private static Comparator<Torrent> descending(ToDoubleFunction<Torrent> key) {
        return Comparator.comparingDouble(key).reversed().thenComparing(NEWEST);
    }

    private static void ascii(ByteArrayOutputStream out, String ascii) {
        out.writeBytes(ascii.getBytes(StandardCharsets.UTF_8));
    }

    private static void string(ByteArrayOutputStream out, String text) {
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        ascii(out, utf8.length + ":");
        out.writeBytes(utf8);
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
