package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//sprite de los archivos .aej y .ajo, desde offset:
//  short marcos, y por marco short x, y, ancho, alto dentro de la imagen
//  short celdas por estado (setState elige el estado de drawAt)
//  byte animaciones, y por animacion byte pasos y por paso short marco, short milisegundos
//  int longitud y la imagen PNG
public final class Sprite {
    private short[][] frames;
    private int cellsPerState;
    private short[][] animations;
    private Image image;
    private int mirror; //transformacion que se suma a todos los dibujos
    private int state;

    public Sprite(byte[] data, int offset) {
        this(data, offset, false);
    }

    public Sprite(byte[] data, int offset, boolean mirrored) {
        // Combined with each transform by XOR, so a mirrored sprite drawn with TRANS_MIRROR comes
        // out unmirrored.
        mirror = mirrored ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
        try {
            frames = new short[in.readShort()][4];
            for (int i = 0; i < frames.length; i++) {
                for (int k = 0; k < 4; k++) {
                    frames[i][k] = in.readShort();
                }
            }
            cellsPerState = in.readShort();
            animations = new short[in.readByte()][];
            for (int i = 0; i < animations.length; i++) {
                // Each step is two shorts, frame then milliseconds, so a step count of 3 gives 6
                // entries.
                animations[i] = new short[in.readByte() * 2];
                for (int k = 0; k < animations[i].length; k++) {
                    animations[i][k] = in.readShort();
                }
            }
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            image = Image.createImage(png, 0, png.length);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public int frameWidth(int frame) {
        return frames[frame][2];
    }

    public int frameHeight(int frame) {
        return frames[frame][3];
    }

    public void drawFrame(Graphics g, int frame, int x, int y, byte transform, int anchor) {
        short[] f = frames[frame];
        // f holds x, y, width and height of the frame inside the image.
        g.drawRegion(image, f[0], f[1], f[2], f[3], transform ^ mirror, x, y, anchor);
    }

    //estado de las celdas que dibuja drawAt
    public void setState(int state) {
        this.state = state;
    }

    public void drawAt(Graphics g, int cell, int x, int y, byte transform) {
        // The cells of one state sit together: state 2 with 4 cells per state draws cell 1 as
        // frame 9.
        drawFrame(g, state * cellsPerState + cell, x, y, transform, Graphics.TOP | Graphics.LEFT);
    }

    //dibuja el paso de la animacion que toca a los time milisegundos y devuelve su indice,
    //o -1 si la animacion ya termino y no se repite
    public int drawAnimated(Graphics g, int animation, long time, int x, int y, byte transform, boolean loop) {
        // E.g. frame 5 for 100 ms, then frame 6 for 200 ms: total 300. Looping, time 350 becomes
        // 50 and shows step 0; time 150 shows step 1.
        short[] steps = animations[animation];
        int total = 0;
        for (int i = 1; i < steps.length; i += 2) {
            total += steps[i];
        }
        if (loop) {
            time %= total;
        } else if (time >= total) {
            return -1;
        }
        for (int i = 0; i < steps.length; i += 2) {
            time -= steps[i + 1];
            if (time < 0) {
                drawFrame(g, steps[i], x, y, transform, Graphics.TOP | Graphics.LEFT);
                return i / 2;
            }
        }
        return -1;
    }
}
