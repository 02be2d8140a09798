package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//fuente del juego: el arte de los glifos falta, asi que el .pifont solo guarda sus ajustes
//(cara, estilo y tamano de la fuente del telefono, interlineado, alto de los glifos originales,
//color y color de la sombra)
public final class Font {
    public int height; //alto de una linea
    public int leading; //espacio entre lineas
    public int lineHeight; //alto de una fila de las listas
    private javax.microedition.lcdui.Font face;
    private int color;
    private int shadow;
    private int glyphHeight; //alto de los glifos originales: el ancla superior alinea el pie del texto con el suyo
    private int align; //0: lineas segun el ancla; 1: lineas centradas entre si

    /**
     * Reads face, style and size bytes, leading, glyph height, then the color and shadow ints;
     * data that ends early gives null instead of a font.
     */
    public static Font load(byte[] data) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            Font font = new Font();
            // Java evaluates the arguments left to right, so the three bytes are taken as face,
            // style and size in file order.
            font.face = javax.microedition.lcdui.Font.getFont(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
            font.leading = in.readUnsignedByte();
            font.glyphHeight = in.readUnsignedByte();
            font.color = in.readInt();
            font.shadow = in.readInt();
            font.height = font.face.getHeight();
            // lineHeight starts equal to one text line and is public, so list rows can be set
            // apart from it.
            font.lineHeight = font.height;
            return font;
        } catch (IOException ex) {
            return null;
        }
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public int measure(char[] text) {
        return face.charsWidth(text, 0, text.length);
    }

    //lineas {inicio, longitud} que caben en width, cortando en '\n' y en los espacios
    public short[][] wrapLines(char[] text, int width) {
        Vector lines = new Vector();
        int start = 0;
        do {
            int end = start;
            int cut = -1;
            // end == start lets the first character in whatever its width, so a line is never
            // empty unless it starts at a newline.
            while (end < text.length && text[end] != '\n' && (end == start || face.charsWidth(text, start, end + 1 - start) <= width)) {
                if (text[end] == ' ') {
                    cut = end;
                }
                ++end;
            }
            int next = end;
            // A newline ends the line and is skipped; it is never part of a line.
            if (end < text.length && text[end] == '\n') {
                next = end + 1;
            } else if (end < text.length && cut > start) {
                end = cut;
                next = cut + 1;
            }
            lines.addElement(new short[]{(short) start, (short) (end - start)});
            start = next;
        } while (start < text.length);
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    //texto en la caja (x, y, width, height) colocado segun el ancla; una caja de ancho 0 no corta lineas
    public void drawText(Graphics g, char[] text, int x, int y, int width, int height, int anchor) {
        // With width 0, only '\n' splits the text.
        short[][] lines = wrapLines(text, width > 0 ? width : Integer.MAX_VALUE);
        // Leading goes only between lines: 3 lines of height 12 with leading 2 give 3 * 14 - 2 =
        // 40.
        int textHeight = lines.length * (this.height + leading) - leading;
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (height - textHeight) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += height - textHeight;
        } else {
            // Top anchor: e.g. glyphHeight 10 and a face 14 high move the text up by 4.
            y += glyphHeight - this.height;
        }
        drawWrappedText(g, text, lines, x, y, width, anchor, 0, lines.length);
    }

    public void drawText(Graphics g, String text, int x, int y, int width, int height, int anchor) {
        drawText(g, text.toCharArray(), x, y, width, height, anchor);
    }

    public void drawString(Graphics g, String text, int x, int y, int width, int height, int anchor) {
        drawText(g, text.toCharArray(), x, y, width, height, anchor);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, text.toCharArray(), x, y, 0, 0, anchor);
    }

    //dibuja count lineas desde first, la primera en y
    public void drawWrappedText(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int first, int count) {
        // first + count past the end is clipped to the number of lines.
        int last = Math.min(lines.length, first + count);
        int blockWidth = 0;
        for (int i = first; i < last; i++) {
            blockWidth = Math.max(blockWidth, face.charsWidth(text, lines[i][0], lines[i][1]));
        }
        int callerColor = g.getColor();
        g.setFont(face);
        for (int i = first; i < last; i++) {
            int lineWidth = face.charsWidth(text, lines[i][0], lines[i][1]);
            // With align 1 every line gets a box as wide as the widest line and is centred in it,
            // so the block moves as one piece.
            int boxWidth = align == 1 ? blockWidth : lineWidth;
            int boxX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                boxX += (width - boxWidth) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                boxX += width - boxWidth;
            }
            // With align 0 the box is the line itself and this adds nothing.
            int lineX = boxX + (boxWidth - lineWidth) / 2;
            g.setColor(shadow);
            // Shadow first, one pixel down and right, so the main color covers it.
            g.drawChars(text, lines[i][0], lines[i][1], lineX + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(color);
            g.drawChars(text, lines[i][0], lines[i][1], lineX, y, Graphics.TOP | Graphics.LEFT);
            // height here is the field, since no parameter has that name.
            y += height + leading;
        }
        // Restores the caller's color; the font stays set on g.
        g.setColor(callerColor);
    }
}
