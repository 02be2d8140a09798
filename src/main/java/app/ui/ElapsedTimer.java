package app.ui;

import z.playw.mahjongduels.Mid;

//mantiene en marcha el reloj de la partida que usa la repeticion de teclas mantenidas
public final class ElapsedTimer {
    public static void update() {
        // sessionStart holds the milliseconds elapsed since startMillis here, not a start
        // timestamp.
        MahjongCanvas.sessionStart = System.currentTimeMillis() - Mid.canvas.startMillis;
    }
}
