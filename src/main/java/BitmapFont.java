/**
 * Draws and measures text with a fixed-height bitmap font whose glyphs sit side by side in one
 * strip image, or are separate images numbered in a row when indexed is set. The constructor works
 * out each glyph's x offset in the strip and builds a table from character code to glyph index.
 * Drawing, measuring and wrapping all look characters up through that table; characters it lacks
 * are drawn as nothing and measured as width 0. Every pen advance and width subtracts spacing for
 * each glyph, so setSpacing should be called before text is drawn or measured.
 */
public final class BitmapFont {

    private byte[] glyphWidths;

    private short[] glyphOffsets;

    private byte glyphHeight;

    private short imageId;

    private int spacing;

    /**
     * Indexed by character code 0..254; holds the glyph's position in the constructor's characters
     * array, or -1 for a character the font lacks.
     */
    private int[] charIndex = new int[255];

    private boolean indexed;

    public BitmapFont(short imageId, byte[] glyphWidthArray, byte height, char[] characters) {
        this.imageId = imageId;
        glyphWidths = glyphWidthArray;
        glyphHeight = height;

        glyphOffsets = new short[glyphWidthArray.length];
        for (int i = 1; i < glyphWidthArray.length; i++)
            glyphOffsets[i] += glyphOffsets[i - 1] + glyphWidthArray[i - 1];

        for (int i = 0; i < charIndex.length; i++) {
            charIndex[i] = -1;
            // If a character appears twice in characters, the break keeps its first position.
            for (int c = 0; c < characters.length; c++)
                if (i == characters[c]) {
                    charIndex[i] = c;
                    break;
                }
        }
    }

    public final void drawString(SpriteRenderer renderer, int x, int y, String str) {
        drawChars(renderer, x, y, str.toCharArray(), 0, str.length());
    }

    private void drawChars(SpriteRenderer renderer, int x, int y, char[] chars, int start, int length) {
        renderer.resetClip();
        // length is used as an end index, not a count, so the loop covers start..length-1.
        for (int i = start; i < length; i++) {
            if (chars[i] >= charIndex.length || charIndex[ chars[i] ] == -1)
                continue;

            // When indexed is set, each glyph is its own image, numbered imageId plus the glyph
            // index; otherwise the glyph's slice of the strip is drawn by passing its width, the
            // font height and its negated strip offset.
            if (indexed)
                renderer.drawImage(imageId + charIndex[ chars[i] ], x, y);
            else
                renderer.drawRegionOffset(imageId, x, y, glyphWidths[ charIndex[ chars[i] ] ], glyphHeight, -glyphOffsets[ charIndex[
                        chars[i] ] ], 0);
            // The advance is glyph width minus spacing: width 7 with spacing 1 moves the pen 6
            // pixels.
            x += glyphWidths[ charIndex[ chars[i] ] ] - spacing;
        }
        renderer.resetClip();
    }

    public final void drawAlignedString(SpriteRenderer renderer, int x, int y, String str, byte alignment) {
        drawAlignedChars(renderer, x, y, str.toCharArray(), 0, str.length(), alignment);
    }

    private void drawAlignedChars(SpriteRenderer renderer, int x, int y, char[] chars, int start, int length, byte alignment) {
        // Alignment 1 centres the text on x and 2 makes x the right edge; any other value draws
        // left-aligned from x. For a 40-pixel string at x 64, case 1 starts at 44 and case 2 at
        // 24.
        switch (alignment) {
            case 1:
                x -= measureRange(chars, start, length) / 2;
                break;

            case 2:
                x -= measureRange(chars, start, length);
                break;
        }
        drawChars(renderer, x, y, chars, start, length);
    }

    public final int charWidth(char character) {

        // Codes 255 and above lie outside the 255-entry table, so they count as width 0, the same
        // as unmapped characters.
        if (character >= charIndex.length || charIndex[character] == -1)
            return 0;

        return glyphWidths[charIndex[character]];
    }

    private int measureChars(char[] characters) {
        return measureRange(characters, 0, characters.length);
    }

    private int measureRange(char[] characters, int start, int length) {
        int size = 0;
        // Here length is a count, so the loop covers start..start+length-1.
        for (int i = start; i < length + start; i++) {
            int defaultWidth;
            if ((defaultWidth = charWidth(characters[i])) != -1)
                size += defaultWidth;
        }

        // The spacing correction uses the whole array's length rather than the range's length. For
        // two glyphs of 7 and 4 with spacing 1 the result is 10. An empty array gives 0.
        if (characters.length > 0)
            size -= (characters.length - 1) * spacing;

        return size;
    }

    public final int stringWidth(String str) {
        return measureChars(str.toCharArray());
    }

    public final int getGlyphHeight() {
        return glyphHeight;
    }

    /**
     * Splits chars into lines whose summed width, with each glyph counting its width minus
     * spacing, stays within maxWidth. It changes the caller's array: each '\n' becomes a space
     * that ends its line. lineBreaks collects the exclusive end index of each line. A line that
     * grows too wide breaks after its last space beyond the line start, or at the overflowing
     * character when there is no such space. Example: maxWidth 20 with 6-pixel glyphs and spacing
     * 1 turns "ab cd" into "ab " and "cd".
     */
    public final String[] wrapLines(char[] chars, int maxWidth) {

        int[] lineBreaks = new int[chars.length];
        int boxWidth;

        int b = 0;
        int whitespaceIndex;
        int charWidth;
        int i = 0;

        while (i < chars.length) {

            boxWidth = 0;
            // whitespaceIndex resets for each line. A space at the line's first position is not
            // greater than i, so it never serves as a break point.
            whitespaceIndex = 0;

            int j = i;
            while (j < chars.length) {

                if (chars[j] == '\n') {
                    chars[j] = ' ';
                    lineBreaks[b++] = j + 1;
                    i = j + 1;
                    break;
                }

                charWidth = charWidth(chars[j]);
                boxWidth += charWidth - spacing;

                if (boxWidth > maxWidth) {
                    if (whitespaceIndex > i)
                        i = lineBreaks[b++] = whitespaceIndex + 1;
                    else
                        i = lineBreaks[b++] = j;
                    break;
                } else {
                    if (chars[j] == ' ') {
                        whitespaceIndex = j;
                    }
                }
                j++;
            }

            // Reaching the end of the array without a break ends the scan; the remaining tail is
            // closed below.
            if (j == chars.length)
                break;
        }

        // A final newline leaves i at the end, so no empty trailing line is added. An empty array
        // yields no lines.
        if (i != chars.length)
            lineBreaks[b++] = chars.length;

        String[] lines = new String[b];

        // Each line runs from the previous break, starting at 0, up to the next break.
        for (int line = 0, j = 0, k = 0; line < lines.length; line++) {
            k = lineBreaks[line];
            lines[line] = new String(chars, j, k - j);
            j = k;
        }

        return lines;
    }

    /**
     * Positive values pull glyphs closer together, because every advance and every width subtracts
     * this amount.
     */
    public final void setSpacing(int pixels) {
        spacing = pixels;
    }
}
