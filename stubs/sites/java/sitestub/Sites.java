// Stand-in replacing the torrent sites thepiratebay.online, otorrents.com, yts.ag and extratorrent.ag (no network here).
package sitestub;

import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import sitestub.Catalogue.Page;
import sitestub.Catalogue.Torrent;

/**
 * Stand-in replacing the torrent sites: renders the pages of thepiratebay.online, otorrents.com,
 * yts.ag and extratorrent.ag from the catalogue, in the shapes the app's parsers select. Unknown
 * paths give 404.
 */
final class Sites {

    static final List<String> HOSTS = List.of("thepiratebay.online", "otorrents.com", "yts.ag", "extratorrent.ag");

    /** Explicit-content menu entry the parsers' blacklist drops; there is no listing behind it. */
    static final String ADULT = "Porn";

    /** Sort links in the order of SortBy's indexes: date, peers, seeders, leechers, size. */
    private static final String[][] SORT_LINKS = {
            {"date", "Date"}, {"peers", "Peers"}, {"seeds", "Seeders"}, {"leechers", "Leechers"}, {"size", "Size"}};

    private static final Pattern DOWNLOAD = Pattern.compile("/download/(?:\\[otorrents\\.com])?(\\d+)/[^/]*\\.torrent");

    record Response(int status, String type, byte[] body, String fileName) {
        static Response html(String page) {
            return new Response(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
        }

        static Response notFound() {
            return new Response(404, "text/html; charset=utf-8",
                    "<html><body><h1>404 Not Found</h1></body></html>".getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private final Catalogue cat;

    Sites(Catalogue cat) {
        this.cat = cat;
    }

    /** host without "www." and port; path percent-decoded with repeated slashes collapsed. */
    Response handle(String host, String path, Map<String, String> query) {
        Matcher m = DOWNLOAD.matcher(path);
        if (m.matches() && HOSTS.contains(host)) {
            Torrent t = cat.byId(Integer.parseInt(m.group(1)));
            // The .torrent built here differs from a real BitTorrent metainfo file: its single
            // 20-byte piece hash is the SHA-1 of a fixed text plus the id rather than of any file
            // data, and its announce URL sits under the reserved .invalid domain, which never
            // resolves, so a client can parse it but cannot fetch content through it.
            return t == null ? Response.notFound()
                    : new Response(200, "application/x-bittorrent", t.torrentFile(), t.slug() + ".torrent");
        }
        String page = switch (host) {
            case "thepiratebay.online" -> pirateBay(path);
            case "otorrents.com" -> oTorrents(path, query);
            case "yts.ag" -> yts(path, query);
            case "extratorrent.ag" -> extraTorrent(path, query);
            default -> null;
        };
        if (page == null) {
            return Response.notFound();
        }
        return page.startsWith("<?xml")
                ? new Response(200, "application/rss+xml; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null)
                : Response.html(page);
    }

    // ---------------------------------------------------------------- thepiratebay.online

    private String pirateBay(String p) {
        String base = "https://thepiratebay.online/";
        Function<String, String> link = c -> "/browse/" + Catalogue.slug(c);
        if (p.equals("/") || p.equals("/verified.html")) {
            return doc(base, "The Pirate Bay", p.equals("/") ? home(cat.categories(), link) : verified(cat.categories(), link));
        }
        if (p.equals("/browse")) {
            StringBuilder b = new StringBuilder("<table id=\"categoriesTable\"><tbody><tr>");
            for (String c : withAdult(cat.categories())) {
                b.append("<td><dl><dt>").append(a(link.apply(c).substring(1), c)).append("</dt><dd>")
                        .append(cat.list(t -> t.category().equals(c), "date").size()).append(" torrents</dd></dl></td>");
            }
            return doc(base, "Browse", b.append("</tr></tbody></table>").toString());
        }
        Matcher m = Pattern.compile("/(browse|top)/([a-z0-9-]+)(?:/(\\d+))?(?:/([a-z]+))?").matcher(p);
        if (m.matches()) {
            String c = find(cat.categories(), m.group(2));
            String sort = m.group(4) != null ? m.group(4) : m.group(1).equals("top") ? "seeds" : "date";
            return c == null ? null : pbListing(base, m.group(1) + "/" + m.group(2), t -> t.category().equals(c), m.group(3), sort);
        }
        m = Pattern.compile("/recent(?:/(\\d+))?(?:/([a-z]+))?").matcher(p);
        if (m.matches()) {
            return pbListing(base, "recent", t -> true, m.group(1), m.group(2) == null ? "date" : m.group(2));
        }
        Torrent t = detail(p, "/torrent/(\\d+)(?:/[^/]*)?");
        if (t == null) {
            return null;
        }
        return doc(base, t.name(), "<div id=\"detailsframe\"><div id=\"title\">" + esc(t.name()) + "</div><dl>"
                + dd("Type:", a("browse/" + Catalogue.slug(t.category()), t.category())) + dd("Size:", t.sizeText())
                + dd("Uploaded:", t.date().toString()) + dd("By:", esc(t.uploader())) + dd("Seeders:", "" + t.seeds())
                + dd("Leechers:", "" + t.leechers()) + dd("Info Hash:", t.infoHash()) + "</dl><div class=\"download\">"
                + a(t.magnet(), "Get this torrent") + "</div></div>");
    }

    /** table#searchResult; its last row is the pager: "previous", page numbers with the current one in b, "next". */
    private String pbListing(String base, String prefix, Predicate<Torrent> filter, String pageNo, String sort) {
        Page pg = cat.page(filter, sort, pageNo == null ? 1 : Integer.parseInt(pageNo));
        if (pg == null) {
            return null;
        }
        StringBuilder b = new StringBuilder(sortBlock(s -> prefix + "/1/" + s));
        b.append("<table id=\"searchResult\"><thead><tr><th>Type</th><th>Name</th><th>SE</th><th>LE</th></tr></thead><tbody>");
        for (Torrent t : pg.items()) {
            b.append("<tr><td class=\"vertTh\">").append(a("browse/" + Catalogue.slug(t.category()), t.category()))
                    .append("</td><td><div class=\"detName\">").append(a("/torrent/" + t.id() + "/" + t.slug(), t.name()))
                    .append("</div>").append(a(t.magnet(), "magnet")).append(" <font class=\"detDesc\">Uploaded ")
                    .append(t.date()).append(", Size ").append(t.sizeText()).append(", ULed by ")
                    .append(a("user/" + t.uploader(), t.uploader())).append("</font></td><td align=\"right\">")
                    .append(t.seeds()).append("</td><td align=\"right\">").append(t.leechers()).append("</td></tr>");
        }
        b.append("<tr><td colspan=\"4\" style=\"text-align:center;\">");
        int n = pg.number();
        if (n > 1) {
            b.append(a(prefix + "/" + (n - 1) + "/" + sort, "previous")).append(' ');
        }
        for (int k = 1; k <= pg.count(); k++) {
            b.append(k == n ? "<b>" + k + "</b>" : a(prefix + "/" + k + "/" + sort, "" + k)).append(' ');
        }
        if (n < pg.count()) {
            b.append(a(prefix + "/" + (n + 1) + "/" + sort, "next"));
        }
        return doc(base, "Torrents", b.append("</td></tr></tbody></table>").toString());
    }

    // ---------------------------------------------------------------- otorrents.com

    private String oTorrents(String p, Map<String, String> q) {
        String base = "https://otorrents.com/";
        List<String> cats = cat.categories();
        Function<String, String> link = c -> "/" + Catalogue.slug(c) + "/latest.xml";
        if (p.equals("/verified.html")) {
            return doc(base, "oTorrents", verified(cats, link));
        }
        if (p.equals("/")) {
            StringBuilder b = new StringBuilder("<div id=\"type-links\">");
            cats.forEach(c -> b.append("<a class=\"type-link\" href=\"").append(link.apply(c).substring(1)).append("\">")
                    .append(esc(c)).append("</a>"));
            b.append("<a class=\"type-link\" href=\"recent.html\">Recent</a></div><div id=\"feed\">");
            if (cats.size() > 8) { // the parsers hang these sub-feeds under the ninth entry
                for (String quality : List.of("1080p", "720p")) {
                    b.append("<dl class=\"second\" href=\"").append(Catalogue.slug(cats.get(8))).append("/latest.xml?q=")
                            .append(quality).append("\"><dt>").append(esc(cats.get(8))).append(' ').append(quality).append("</dt></dl>");
                }
            }
            return doc(base, "oTorrents", b.append("</div>").append(home(cats, link)).toString());
        }
        Matcher m = Pattern.compile("/([a-z0-9-]+)/(latest|rating)\\.xml").matcher(p);
        if (m.matches()) {
            String c = find(cats, m.group(1));
            String word = q.getOrDefault("q", "").toLowerCase();
            return c == null ? null : rss(base, c, cat.list(t -> t.category().equals(c)
                    && t.name().toLowerCase().contains(word), m.group(2).equals("latest") ? "date" : "seeds"));
        }
        if (p.equals("/recent.html")) {
            String sort = q.getOrDefault("sort", "date");
            Page pg = cat.page(t -> true, sort, number(q.get("page")));
            if (pg == null) {
                return null;
            }
            StringBuilder b = new StringBuilder(sortBlock(s -> "recent.html?sort=" + s));
            b.append("<div id=\"items\"><div class=\"items-row\">");
            for (Torrent t : pg.items()) {
                b.append("<div class=\"item\"><a href=\"").append(t.id()).append('/').append(t.slug()).append("\" title=\"")
                        .append(esc(t.name())).append("\">").append(esc(t.name())).append("</a> <span class=\"item-type\">")
                        .append(esc(t.category())).append("</span> <span class=\"item-size\">").append(t.sizeText()).append("</span></div>");
            }
            // The parser reads the li after the current one; the last page ends with the current li.
            b.append("</div></div><ul class=\"pagination\">");
            for (int k = 1; k <= pg.count(); k++) {
                b.append(k == pg.number() ? "<li class=\"current\"><span>" + k + "</span></li>"
                        : "<li>" + a("recent.html?page=" + k + "&sort=" + sort, "" + k) + "</li>");
            }
            b.append(pg.number() < pg.count()
                    ? "<li>" + a("recent.html?page=" + (pg.number() + 1) + "&sort=" + sort, "\u00bb") + "</li>" : "");
            return doc(base, "Recent torrents", b.append("</ul>").toString());
        }
        Torrent t = detail(p, "/(\\d+)/[^/]+");
        if (t == null) {
            return null;
        }
        String download = "download/[otorrents.com]" + t.id() + "/" + t.slug() + ".torrent";
        return doc(base, t.name(), "<div id=\"item-info\"><div id=\"item-details\"><div id=\"item-details-text\">"
                + "<span class=\"item-name\">" + esc(t.name()) + "</span><label>Size</label><span>" + t.sizeText()
                + "</span><label>Seeds:</label><span>" + t.seeds() + "</span><label>Peers:</label><span>" + t.leechers()
                + "</span><label>Added:</label><span>" + t.date() + "</span></div></div></div><div id=\"torrent-files\">"
                + "<table><tbody><tr><td>" + esc(t.name()) + "</td><td class=\"download\">" + a(download, "Download")
                + "</td><td>" + t.sizeText() + "</td><td>" + t.seeds() + "</td><td>" + t.leechers() + "</td></tr></tbody></table></div>");
    }

    private String rss(String base, String category, List<Torrent> items) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>oTorrents: ")
                .append(esc(category)).append("</title><link>").append(base).append("</link><description>")
                .append(esc(category)).append(" torrents</description>\n");
        for (Torrent t : items) {
            String link = base + t.id() + "/" + t.slug();
            b.append("<item><title>").append(esc(t.name())).append("</title><guid>").append(link).append("</guid><pubDate>")
                    .append(DateTimeFormatter.RFC_1123_DATE_TIME.format(t.date().atStartOfDay(ZoneOffset.UTC)))
                    .append("</pubDate><category>").append(esc(t.category())).append("</category><link>").append(link)
                    .append("</link><enclosure url=\"").append(esc(base + "download/[otorrents.com]" + t.id() + "/" + t.slug() + ".torrent"))
                    .append("\" length=\"").append(t.bytes()).append("\" type=\"application/x-bittorrent\"/><description>Size: ")
                    .append(t.sizeText()).append(" Seeds: ").append(t.seeds()).append(" Peers: ").append(t.leechers())
                    .append("</description></item>\n");
        }
        return b.append("</channel></rss>\n").toString();
    }

    // ---------------------------------------------------------------- yts.ag

    private String yts(String p, Map<String, String> q) {
        String base = "https://yts.ag/";
        List<String> genres = cat.genres();
        Function<String, String> link = g -> "/browse-movies/0/all/" + g.toLowerCase() + "/0/latest";
        if (p.equals("/") || p.equals("/verified.html")) {
            return doc(base, "YTS", p.equals("/") ? home(genres, link) : verified(genres, link));
        }
        String genre = "all";
        String order = "latest";
        Matcher m = Pattern.compile("/browse-movies/[^/]+/[^/]+/([^/]+)/[^/]+/([a-z]+)").matcher(p);
        if (m.matches()) {
            genre = m.group(1);
            order = m.group(2);
        } else if (!p.equals("/browse-movies")) {
            Torrent t = detail(p, "/movie/(\\d+)(?:/[^/]*)?");
            return t == null || t.genre().isEmpty() ? null : ytsMovie(base, t);
        }
        String lower = genre;
        String g = genre.equals("all") ? "all" : genres.stream().filter(x -> x.toLowerCase().equals(lower)).findFirst().orElse(null);
        Page pg = g == null ? null : cat.page(t -> !t.genre().isEmpty() && (g.equals("all") || t.genre().equals(g)),
                order.equals("latest") ? "date" : order, number(q.get("page")));
        if (pg == null) {
            return null;
        }
        StringBuilder b = new StringBuilder("<form><select name=\"genre\"><option value=\"all\">All</option>");
        withAdult(genres).forEach(x -> b.append("<option value=\"").append(x.toLowerCase()).append("\">").append(esc(x)).append("</option>"));
        String prefix = "browse-movies/0/all/" + genre + "/0/";
        b.append("</select></form>").append(sortBlock(s -> prefix + (s.equals("date") ? "latest" : s))).append("<section>");
        for (Torrent t : pg.items()) {
            String href = base + "movie/" + t.id() + "/" + t.slug();
            b.append("<div class=\"browse-movie-wrap\"><a href=\"").append(href).append("\" class=\"browse-movie-link\"><figure>")
                    .append("<span class=\"rating\">").append(t.rating()).append(" / 10</span><h4>").append(esc(t.genre()))
                    .append("</h4></figure></a><div class=\"browse-movie-bottom\"><a href=\"").append(href)
                    .append("\" class=\"browse-movie-title\">").append(esc(t.name())).append("</a><div class=\"browse-movie-year\">")
                    .append(t.year()).append("</div></div></div>");
        }
        b.append("</section><div class=\"hidden-md hidden-lg\"><ul class=\"tsc_pagination tsc_paginationA tsc_paginationA06\">");
        int n = pg.number();
        String pages = prefix + order + "?page=";
        if (n > 1) {
            b.append("<li>").append(a(pages + (n - 1), "\u00ab Previous")).append("</li>");
        }
        for (int k = 1; k <= pg.count(); k++) {
            b.append("<li>").append(k == n ? "<a class=\"current\">" + k + "</a>" : a(pages + k, "" + k)).append("</li>");
        }
        if (n < pg.count()) {
            b.append("<li>").append(a(pages + (n + 1), "Next \u00bb")).append("</li>");
        }
        return doc(base, "Browse movies", b.append("</ul></div>").toString());
    }

    private String ytsMovie(String base, Torrent t) {
        return doc(base, t.name(), "<div id=\"movie-info\"><h1>" + esc(t.name()) + "</h1><h2>" + t.year() + "</h2><h2>"
                + esc(t.genre()) + "</h2><div class=\"rating-row\"><span title=\"IMDb Rating\">IMDb</span>" + t.rating()
                + "</div><p><span title=\"File Size\">Size</span>" + t.sizeText() + "</p><p><span title=\"Peers And Seeds\">P/S</span>"
                + t.seeds() + "/" + t.leechers() + "</p></div><div class=\"modal-torrent\"><p class=\"quality-size\">"
                + t.sizeText() + "</p>" + a(base + "download/" + t.id() + "/" + t.slug() + ".torrent", "Download")
                + " " + a(t.magnet(), "Magnet") + "</div>");
    }

    // ---------------------------------------------------------------- extratorrent.ag

    private String extraTorrent(String p, Map<String, String> q) {
        String base = "https://extratorrent.ag";
        List<String> cats = cat.categories();
        Function<String, String> link = c -> "/category/" + Catalogue.slug(c) + ".html";
        if (p.equals("/") || p.equals("/verified.html")) {
            return doc(base + "/", "ExtraTorrent", p.equals("/") ? home(cats, link) : verified(cats, link));
        }
        if (p.equals("/category")) {
            StringBuilder b = new StringBuilder("<div class=\"borderdark\"><table><tbody><tr>");
            withAdult(cats).forEach(c -> b.append("<td><div>").append(a(link.apply(c), c).replace("<a ", "<a class=\"h2\" "))
                    .append("</div></td>"));
            return doc(base + "/", "Categories", b.append("</tr></tbody></table></div>").toString());
        }
        Matcher m = Pattern.compile("/category/([a-z0-9-]+)\\.html").matcher(p);
        if (m.matches()) {
            String c = find(cats, m.group(1));
            String sort = q.getOrDefault("srt", "date");
            Page pg = c == null ? null : cat.page(t -> t.category().equals(c), sort, number(q.get("page")));
            if (pg == null) {
                return null;
            }
            String self = link.apply(c);
            StringBuilder b = new StringBuilder(sortBlock(s -> self + "?srt=" + s)).append("<table class=\"tl\"><thead><tr>"
                    + "<th></th><th>Torrent</th><th>Added</th><th>Size</th><th>S</th><th>L</th></tr></thead><tbody>");
            for (Torrent t : pg.items()) {
                b.append("<tr class=\"tlr\"><td>").append(a("/download/" + t.id() + "/" + t.slug() + ".torrent", "Download"))
                        .append(' ').append(a(t.magnet(), "Magnet").replace("<a ", "<a title=\"Magnet Link\" "))
                        .append("</td><td class=\"tli\">").append(a("/torrent/" + t.id() + "/" + t.slug() + ".html", t.name()))
                        .append("</td><td>").append(t.date()).append("</td><td>").append(t.sizeText())
                        .append("</td><td class=\"").append(t.seeds() > 0 ? "sy" : "sn").append("\">").append(t.seeds())
                        .append("</td><td class=\"").append(t.leechers() > 0 ? "ly" : "ln").append("\">").append(t.leechers())
                        .append("</td></tr>");
            }
            // The parser takes the element right after the current page's pager_no_link as the next page.
            b.append("</tbody></table><div class=\"pager\">");
            int n = pg.number();
            if (n > 1) {
                b.append(a(self + "?page=" + (n - 1) + "&srt=" + sort, "< Prev")).append(' ');
            }
            for (int k = 1; k <= pg.count(); k++) {
                b.append(k == n ? "<span class=\"pager_no_link\">" + k + "</span>" : a(self + "?page=" + k + "&srt=" + sort, "" + k)).append(' ');
            }
            if (n < pg.count()) {
                b.append(a(self + "?page=" + (n + 1) + "&srt=" + sort, "Next >"));
            }
            return doc(base + "/", c + " torrents", b.append("</div>").toString());
        }
        Torrent t = detail(p, "/torrent/(\\d+)/[^/]+\\.html");
        if (t == null) {
            return null;
        }
        return doc(base + "/", t.name(), "<table class=\"tabledata0\"><tbody><tr><td>Torrent:</td><td>" + esc(t.name())
                + "</td></tr><tr><td>Category:</td><td>" + esc(t.category()) + "</td></tr><tr><td>Size:</td><td>" + t.sizeText()
                + "</td></tr><tr><td>Seeds:</td><td>" + t.seeds() + "</td></tr><tr><td>Leechers:</td><td>" + t.leechers()
                + "</td></tr><tr><td>Info hash:</td><td>" + t.infoHash() + "</td></tr></tbody></table><div class=\"download\">"
                + a(base + "/download/" + t.id() + "/" + t.slug() + ".torrent", "Download torrent") + " "
                + a(t.magnet(), "Magnet link") + "</div>");
    }

    // ---------------------------------------------------------------- shared pieces

    /** Home page: two div.clmn columns of category links, each followed by a br, the adult entry last. */
    private static String home(List<String> names, Function<String, String> link) {
        List<String> all = withAdult(names);
        int half = (all.size() + 1) / 2;
        return "<div id=\"categories\">" + column(all.subList(0, half), link) + column(all.subList(half, all.size()), link) + "</div>";
    }

    /** verified.html: the parsers read the first div.clmn of the last div.dropbox. */
    private static String verified(List<String> names, Function<String, String> link) {
        return "<div class=\"dropbox\">" + column(withAdult(names), link) + "</div>";
    }

    private static String column(List<String> names, Function<String, String> link) {
        StringBuilder b = new StringBuilder("<div class=\"clmn\">");
        names.forEach(n -> b.append(a(link.apply(n), n)).append("<br>"));
        return b.append("</div>").toString();
    }

    private static List<String> withAdult(List<String> names) {
        return Stream.concat(names.stream(), Stream.of(ADULT)).toList();
    }

    private static String sortBlock(Function<String, String> href) {
        StringBuilder b = new StringBuilder("<div id=\"search\"><ul class=\"sort\">");
        for (String[] s : SORT_LINKS) {
            b.append("<li>").append(a(href.apply(s[0]), s[1])).append("</li>");
        }
        return b.append("</ul></div>").toString();
    }

    private Torrent detail(String path, String regex) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? cat.byId(Integer.parseInt(m.group(1))) : null;
    }

    /** The name whose slug is the given URL segment, or null. */
    private static String find(List<String> names, String segment) {
        return names.stream().filter(n -> Catalogue.slug(n).equals(segment)).findFirst().orElse(null);
    }

    private static int number(String text) {
        try {
            return text == null ? 1 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String dd(String term, String value) {
        return "<dt>" + term + "</dt><dd>" + value + "</dd>";
    }

    /** A link with escaped href and text. */
    private static String a(String href, String text) {
        return "<a href=\"" + esc(href) + "\">" + esc(text) + "</a>";
    }

    private static String doc(String base, String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><base href=\"" + base + "\"><title>" + esc(title)
                + "</title></head><body>\n" + body + "\n</body></html>\n";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
