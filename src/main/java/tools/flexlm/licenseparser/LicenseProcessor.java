/*
 * Reads a FLEXlm licence file and writes it back with its feature lines (FEATURE, INCREMENT,
 * UPGRADE, PACKAGE, each with its continuation lines and the comment lines right above it) in the
 * order of their assets, the ASSET_INFO value of each line. Lines of an asset listed in the asset
 * order come first, in that order; the others follow in the order they had. Every other line
 * (SERVER, VENDOR, USE_SERVER, blank lines, free comments) keeps its place: the feature lines are
 * laid back into the places feature lines held. isLicenseChanged tells whether the order changed.
 */
package tools.flexlm.licenseparser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class LicenseProcessor {
    private static final Pattern FEATURE_LINE = Pattern.compile("^\\s*(FEATURE|INCREMENT|UPGRADE|PACKAGE)\\s.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern ASSET_INFO = Pattern.compile("\\bASSET_INFO\\s*=\\s*(?:\"([^\"]*)\"|(\\S+))", Pattern.CASE_INSENSITIVE);

    private boolean licenseChanged;

    /**
     * A run of lines of the file: either one feature line with its comments and continuations, or
     * one other line.
     */
    static class Block {
        final List<String> lines = new ArrayList<>();
        boolean feature;
        String asset;
    }

    /**
     * Writes the licence read from in to out with the feature lines sorted by assetOrder (null
     * sorts nothing). The line separator of the input is kept.
     */
    public void process(Reader in, Writer out, List<String> assetOrder) throws ParseException, IOException {
        String text = IOUtils.toString(in);
        String eol = text.contains("\r\n") ? "\r\n" : "\n";
        boolean endsWithEol = text.endsWith("\n");
        List<Block> blocks = parse(text);

        List<Block> features = new ArrayList<>();
        for (Block block : blocks) {
            if (block.feature) {
                features.add(block);
            }
        }
        List<Block> sorted = new ArrayList<>(features);
        if (assetOrder != null) {
            // List.sort is stable, so lines of unlisted assets keep their order after the listed ones.
            sorted.sort(Comparator.comparingInt(b -> assetIndex(assetOrder, b.asset)));
        }
        licenseChanged = !sorted.equals(features);

        List<String> lines = new ArrayList<>();
        int next = 0;
        for (Block block : blocks) {
            lines.addAll(block.feature ? sorted.get(next++).lines : block.lines);
        }
        out.write(String.join(eol, lines));
        if (endsWithEol && !lines.isEmpty()) {
            out.write(eol);
        }
        out.flush();
    }

    public boolean isLicenseChanged() {
        return licenseChanged;
    }

    /**
     * The assets of the licence file at path, each once, in the order the file names them.
     */
    public static List<String> extractAssets(String path) throws IOException, ParseException {
        String text;
        try (Reader reader = new BufferedReader(new FileReader(path))) {
            text = IOUtils.toString(reader);
        }
        Set<String> assets = new LinkedHashSet<>();
        for (Block block : parse(text)) {
            if (block.asset != null) {
                assets.add(block.asset);
            }
        }
        return new ArrayList<>(assets);
    }

    private static int assetIndex(List<String> assetOrder, String asset) {
        int i = asset == null ? -1 : assetOrder.indexOf(asset);
        return i < 0 ? Integer.MAX_VALUE : i;
    }

    /**
     * Splits the text into blocks. Comment lines directly above a feature line join its block; a
     * line ending with a backslash continues on the next line, and the file must not end in one.
     */
    static List<Block> parse(String text) throws ParseException {
        List<Block> blocks = new ArrayList<>();
        if (text.isEmpty()) {
            return blocks;
        }
        String[] lines = text.split("\r?\n", -1);
        int count = text.endsWith("\n") ? lines.length - 1 : lines.length;
        List<String> comments = new ArrayList<>();
        int i = 0;
        while (i < count) {
            String line = lines[i];
            if (line.trim().startsWith("#")) {
                comments.add(line);
                i++;
                continue;
            }
            if (FEATURE_LINE.matcher(line).matches()) {
                Block block = new Block();
                block.feature = true;
                block.lines.addAll(comments);
                comments.clear();
                StringBuilder joined = new StringBuilder();
                int first = i;
                while (true) {
                    if (i >= count) {
                        throw new ParseException("Feature line " + (first + 1) + " continues past the end of the file", first);
                    }
                    String part = lines[i++];
                    block.lines.add(part);
                    String trimmed = part.trim();
                    if (trimmed.endsWith("\\")) {
                        joined.append(trimmed, 0, trimmed.length() - 1).append(' ');
                    } else {
                        joined.append(trimmed);
                        break;
                    }
                }
                Matcher m = ASSET_INFO.matcher(joined);
                if (m.find()) {
                    block.asset = m.group(1) != null ? m.group(1) : m.group(2);
                }
                blocks.add(block);
            } else {
                flushComments(comments, blocks);
                Block block = new Block();
                block.lines.add(line);
                blocks.add(block);
                i++;
            }
        }
        flushComments(comments, blocks);
        return blocks;
    }

    private static void flushComments(List<String> comments, List<Block> blocks) {
        for (String comment : comments) {
            Block block = new Block();
            block.lines.add(comment);
            blocks.add(block);
        }
        comments.clear();
    }
}
