package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.mahjongduels.Mid;

public final class MahjongCanvas extends Canvas {

    public DialogScreen overlay = null; //cuadro de dialogo
    public static byte gameState = 0; //estado global (0=presentacion, 1=menu, 2=juego, 3=resultados)
    public int pendingAction = -1; //accion pendiente tras la pantalla de resultados
    public static byte menuState = 0; //estado del menu activo
    public static byte subState = 0; //sub-estado dentro del juego
    public static byte particlesDone = 0; //fin de la animacion de particulas
    public static Image logoImage; //imagen del logo mostrado en carga
    public static int logoX; //posicion X del logo
    public static int logoY; //posicion Y del logo
    public static int logoHeight; //alto del logo
    public static int logoWidth = 85; //ancho del logo
    public static Image playwImage; //imagen playw mostrada despues del logo
    public static int playwX; //posicion X de playw
    public static int playwY; //posicion Y de playw
    public static int playwWidth; //ancho de playw
    public static int playwHeight; //alto de playw
    public static int shakeOffset; //desplazamiento de la animacion de la presentacion
    public static long lastTick; //ultimo tick de animacion en carga
    public static int loadStep = 0; //paso de carga actual del logo
    public static String[] texts; //textos de la interfaz cargados desde lang.dat
    public static Font font; //fuente activa del juego
    public static MultiTapKeys keyPad = new MultiTapKeys("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#"); //teclas multitap
    public static Image menuBackground; //imagen de fondo del menu
    public static byte menuFlags = 0; //flags de visibilidad de botones en el menu
    public static short[][] menuItemIds = {{15, 18, 20, 21, 22, 23}, {71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86}, new short[0], {26, 27}, {29, 30}, Mid.settingsItemIds, {31, 32}, {41, 42}, {33, 34, 36}, {37, 38, 39}, new short[0], new short[0], new short[0], new short[0], {47, 48}};
    public static String[] menuItems; //items del menu activo
    public static String[] tabLabels; //etiquetas de las pestanas
    public static int firstVisible = 0; //primer item visible en la lista
    public static int lastVisible = 0; //ultimo item visible en la lista
    public static int selectedIndex = 0; //indice del item seleccionado
    public static int tabIndex = 0; //indice de la pestana activa
    public static int tabMode = 0; //modo actual seleccionado por pestana
    public static int tabModeA = 0; //id del modo pestana A (contrarreloj)
    public static int tabModeB = 1; //id del modo pestana B (vidas)
    public byte[] stackState = new byte[10]; //pila de estados de menu
    public byte[] stackFlags = new byte[10]; //pila de flags de menu
    public byte[] stackScroll = new byte[10]; //pila de posiciones de scroll
    public int stackTop = -1; //puntero del tope de la pila
    public static long playMillis = 0; //temporizador pestana A
    public static long timeB = 0; //temporizador pestana B
    public static int visibleCount; //numero de items visibles en pantalla
    public static int maxVisible = 4; //maximo de items visibles en las listas de niveles
    public int listY; //posicion Y de inicio de la lista
    public int rowSpacing = 5; //espaciado entre filas de la lista
    public int listOffset = 0; //margen vertical de la lista
    public static int loadProgress; //progreso actual de carga
    public static int loadTotal; //total de pasos de carga
    public static boolean loading = false; //indica si se esta cargando
    public byte[][] board = new byte[5][140]; //tablero de 5 capas de 10 filas x 14 columnas
    public static int lastTile; //tipo de ficha con el que se compara el grupo del combo
    public int comboCount; //parejas seguidas del mismo grupo
    public int lastScore; //puntuacion del ultimo movimiento
    public int bonusPoints = 100; //bonificacion final (se pierde al usar una magia)
    public int score = 0; //puntuacion total acumulada
    public int penaltyPerHint = 25; //penalizacion por cada pista (magia *)
    public int penaltyPerShuffle = 75; //penalizacion por cada mezcla (magia #)
    public int penaltyPerClockStop = 50; //penalizacion por cada pausa del reloj (magia 0)
    public int livesComboCount; //contador de parejas en el modo de vidas
    public int deckSets = 0; //numero de grupos de cuatro fichas del mazo
    public Vector deck; //vector que representa el mazo disponible
    public int tilesLeft; //fichas que quedan en el tablero
    public int totalTiles = 0; //numero de huecos a rellenar con fichas aleatorias
    public static boolean inDialog; //indica si hay un dialogo activo
    public static Image splashImage; //imagen de pantalla de presentacion
    public static Image gameBackground; //imagen de fondo del juego
    public static Image duelsLogo; //imagen del logo del juego de duelos
    public static Image characterImage; //imagen de los personajes
    public static Image cursorImage; //imagen del cursor
    public static Image bottomBar; //barra inferior del juego
    public static Image topBar; //barra superior del juego
    public static int boardX = 0; //posicion X del tablero de juego
    public static int boardY = 0; //posicion Y del tablero de juego
    public int animCount = 0; //fichas mostradas en la animacion inicial
    public int cursorIndex = 0; //indice del cursor en listas
    public int pageStart = 0; //inicio de pagina en lista
    public short[] undoTiles = new short[4]; //ultima ficha retirada en el cursor: x, y, capa, tipo
    public short[] undoPositions = new short[4]; //ultima ficha retirada seleccionada: x, y, capa, tipo
    public int matchCount = 0; //numero de parejas encontradas
    public int selectedX = -1; //columna de ficha seleccionada
    public int selectedY = -1; //fila de ficha seleccionada
    public int selectedLayer = -1; //capa de ficha seleccionada
    public int cursorX = 0; //columna del cursor
    public int cursorY = 0; //fila del cursor
    public int cursorLayer = 0; //capa del cursor
    public int prevCursorX = 0; //columna anterior del cursor
    public int prevCursorY = 0; //fila anterior del cursor
    public int cursorCol = 0; //columna visual del cursor
    public int cursorRow = 0; //fila visual del cursor
    public static Font smallFont; //fuente cargada de katana.pifont
    public static Sprite tileSprite; //sprite de fichas de mahjong
    public static Sprite symbolSprite; //sprite de simbolos de magias
    public static Sprite particleSprite; //sprite de particulas de efectos
    public static Sprite uiSprite; //sprite de elementos de interfaz
    //indices de frames del sprite de interfaz
    public static int frameArrow = 1;
    public static int frameScrollUp = 5;
    public static int frameTabA = 6;
    public static int frameTabB = 7;
    public static int frameScrollDown = 8;
    public static int frameStar = 10;
    public static int frameEasy = 11;
    public static int frameHard = 12;
    public static int frameCornerTl = 13;
    public static int frameEdgeTop = 14;
    public static int frameCornerTr = 15;
    public static int frameEdgeRight = 16;
    public static int frameCornerBr = 17;
    public static int frameEdgeBottom = 18;
    public static int frameCornerBl = 19;
    public static int frameEdgeLeft = 20;
    public static int frameCheck = 27;
    public static int frameMedium = 28;
    public static int frameCross = 29;
    public static long sessionStart; //inicio de la partida relativo a startMillis
    public static long turnStartMillis; //referencia de tiempo de la animacion actual
    public static long lastSecond; //ultimo segundo registrado
    public static long secondTicks; //medios segundos contados para repetir el movimiento
    public static long baseTime; //tiempo base (referencia)
    public byte stateTicks = 0; //ticks del sub-estado actual
    public long seconds = 0; //segundos del reloj
    public long pairSecondsLeft = 16; //segundos restantes para emparejar en el modo de vidas
    public long minutes = 0; //minutos del reloj
    public long startMillis = 0; //inicio en milisegundos
    public int fixedTiles; //fichas fijas del mapa
    public static boolean[] clearedA = new boolean[16]; //niveles completados en pestana A
    public static boolean[] clearedB = new boolean[16]; //niveles completados en pestana B
    public static byte selectedLevel = -1; //indice del nivel seleccionado
    public static byte selectedListItem; //indice del nivel elegido en la lista
    public static boolean doubleBonus; //bonificacion doble por tiempo
    public int listCapacity = 15; //niveles con icono de dificultad en la lista
    public int[] levelTier = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2}; //nivel de dificultad por indice de nivel
    public String[] mapFiles = {"torres.mah", "rectangulo.mah", "ondas.mah", "picos.mah", "moderno.mah", "hundimiento.mah", "jaula.mah", "gemelos.mah", "olas.mah", "piramides.mah", "dostableros.mah", "escaleras.mah", "clasico.mah", "cifras.mah", "tradicional.mah"}; //archivos de niveles
    public static boolean repeatLeft; //repetir movimiento a la izquierda
    public static boolean repeatRight; //repetir movimiento a la derecha
    public static boolean repeatDown; //repetir movimiento hacia abajo
    public static boolean repeatUp; //repetir movimiento hacia arriba
    public int visibleRows; //numero de filas visibles en la interfaz
    public static byte loadMode; //modo de carga
    public static int livesLeft = 3; //vidas restantes en pestana B
    public static int iconSpacing = 20; //espaciado entre iconos de estrellas
    public static int iconSize = 26; //tamano de iconos de magias
    public static int iconMargin = 5; //margen de iconos
    public static int hintTimer; //temporizador de la pista
    public static int shuffleTimer; //temporizador de la mezcla
    public static int clockStopTimer; //temporizador de la pausa del reloj
    public static int hintUses; //usos de pista durante la partida
    public static int shuffleUses; //usos de mezcla durante la partida
    public static int clockStopUses; //usos de pausa del reloj durante la partida
    public int hintDuration = 15; //duracion de la pista
    public int clockStopDuration = 30; //duracion de la pausa del reloj
    public int shuffleDuration = 20; //duracion de la mezcla
    public int tileBase = 3; //desplazamiento del valor de ficha usado por las magias
    public static int hintActive; //pista activa (1 = activa)
    public static int shuffleActive; //mezcla activa (1 = activa)
    public static int clockStopActive; //pausa del reloj activa (1 = activa)
    public byte[] hintFrom = new byte[4]; //primera ficha de la pista (-, columna, fila, capa)
    public byte[] hintTo = new byte[4]; //segunda ficha de la pista (-, columna, fila, capa)
    public boolean slotDeleteMode = false; //pendiente elegir hueco para guardar el mapa descargado
    public boolean menuAssetsLoaded = false; //recursos del menu cargados
    public boolean gameAssetsLoaded = false; //recursos del juego cargados
    public boolean introDrawn = false; //fase de la presentacion ya dibujada
    public static long frameTime = 0; //tiempo acumulado del frame
    public int cheatIndex = 0; //indice de entrada del codigo secreto
    public boolean cheatUnlocked = false; //codigo secreto introducido
    public char[] cheatCode = {'9', '7', '1', '0', '3'}; //codigo secreto
    public static boolean running = false; //bucle principal activo
    public static boolean repaintNeeded = false; //repintado necesario
    public static long elapsedTotal = 0; //tiempo total transcurrido
    public static long lastFrameMillis; //millis del ultimo frame
    public static int accumulatedTime; //tiempo pendiente de actualizar en pasos de 80 ms
    public static String[] slotNames; //nombres de slots de guardado
    public static String[] onlineTexts; //textos de la conexion cargados desde highscores.dat
    public static HighScoreRecord[] highScores; //tabla de puntuaciones
    public static int highlightRank; //puesto del jugador en la tabla
    public String[] mapAuthors = new String[15]; //autores de los mapas recibidos
    public String[] mapNames = new String[15]; //nombres de los mapas recibidos
    public int[] mapIds = new int[15]; //identificadores de los mapas recibidos
    public byte[] mapFlags = new byte[15]; //flags de los mapas recibidos
    public static int entriesPerPage = 8; //entradas por pagina en las listas del servidor
    public String[] authorNames = new String[entriesPerPage]; //nombres recibidos para la lista de usuarios
    public int selectedAuthor = -1; //opcion seleccionada en la lista
    public boolean hasNextPage; //hay una pagina siguiente en la lista recibida
    public int pageOffset = 0; //offset de la pagina actual
    public int pageEnd = entriesPerPage; //indice final de la pagina actual
    public int[] rankStats = new int[15]; //valores extra del ranking de mapas
    public Random random = new Random(System.currentTimeMillis()); //generador de numeros aleatorios

    private void setFullScreen(boolean fs) {
        super.setFullScreenMode(fs);
    }

    //incrementa progreso de carga y repinta
    private void tickProgress() {
        if (loading) {
            loadProgress++;
            repaint();
            serviceRepaints();
        }
    }

    //carga imagenes del logo playw y prepara posiciones
    private void loadStartImages() {
        loading = true;
        loadTotal = 3;
        loadProgress = 0;
        tickProgress();
        playwImage = ResourceLoader.getInstance().loadImage("playw.png");
        playwWidth = playwImage.getWidth();
        playwHeight = playwImage.getHeight();
        playwX = 104 - (playwWidth >> 1);
        playwY = 104 - (playwHeight >> 1);
        tickProgress();
        if (Mid.showStudioLogo) {
            logoImage = ResourceLoader.getInstance().loadImage("zed.png");
        } else {
            logoImage = playwImage;
            logoWidth = logoImage.getWidth();
        }
        logoHeight = logoImage.getHeight();
        logoX = 104 - (logoWidth >> 1);
        logoY = 104 - (logoHeight >> 1);
        tickProgress();
        loading = false;
    }

    private static void releaseStartImages() {
        playwImage = null;
        logoImage = null;
        System.gc();
    }

    //carga recursos comunes: presentacion, fuente, barras y sprite de interfaz
    private void loadCommonImages() {
        loading = true;
        loadTotal = 10;
        loadProgress = 0;
        tickProgress();
        String[] common = {"splash_1.png", "katana.pifont", "barra_inferior.png", "barra_superior.png", "modo_solitario.ajo"};
        ResourceLoader.getInstance().preload(common);
        if (splashImage == null) {
            splashImage = ResourceLoader.getInstance().loadImage("splash_1.png");
            ResourceLoader.getInstance().release("splash_1.png");
        }
        tickProgress();
        if (smallFont == null) {
            smallFont = Font.load(ResourceLoader.getInstance().loadBytes("katana.pifont"));
            ResourceLoader.getInstance().release("katana.pifont");
        }
        tickProgress();
        font = smallFont;
        tickProgress();
        if (bottomBar == null) {
            bottomBar = ResourceLoader.getInstance().loadImage("barra_inferior.png");
            ResourceLoader.getInstance().release("barra_inferior.png");
        }
        tickProgress();
        if (topBar == null) {
            topBar = ResourceLoader.getInstance().loadImage("barra_superior.png");
            ResourceLoader.getInstance().release("barra_superior.png");
        }
        tickProgress();
        boardX = 46;
        boardY = topBar.getHeight() + 18;
        if (uiSprite == null) {
            uiSprite = new Sprite(ResourceLoader.getInstance().loadBytes("modo_solitario.ajo"), 0);
            listOffset = uiSprite.frameHeight(frameScrollUp);
            ResourceLoader.getInstance().release("modo_solitario.ajo");
        }
    }

    //carga recursos del menu
    private void loadLobbyImages() {
        if (menuAssetsLoaded) return;
        loading = true;
        loadTotal = 5;
        loadProgress = 0;
        tickProgress();
        String[] lobby = {"m_bg.png", "personajes.png", "mahjong_duels.png"};
        ResourceLoader.getInstance().preload(lobby);
        tickProgress();
        if (menuBackground == null) {
            menuBackground = ResourceLoader.getInstance().loadImage("m_bg.png");
            ResourceLoader.getInstance().release("m_bg.png");
            tickProgress();
        }
        if (characterImage == null) {
            characterImage = ResourceLoader.getInstance().loadImage("personajes.png");
            ResourceLoader.getInstance().release("personajes.png");
        }
        tickProgress();
        if (duelsLogo == null) {
            duelsLogo = ResourceLoader.getInstance().loadImage("mahjong_duels.png");
            ResourceLoader.getInstance().release("mahjong_duels.png");
        }
        tickProgress();
        menuAssetsLoaded = true;
        loading = false;
    }

    private void releaseLobbyImages() {
        characterImage = null;
        duelsLogo = null;
        System.gc();
        menuAssetsLoaded = false;
    }

    //carga recursos del juego
    private void loadGameImages() {
        if (gameAssetsLoaded) return;
        loading = true;
        loadTotal = 7;
        loadProgress = 0;
        tickProgress();
        String[] game = {"bg_game.png", "fichas.aej", "magias.aej", "Particulas.aej", "cursor.png"};
        ResourceLoader.getInstance().preload(game);
        tickProgress();
        if (gameBackground == null) {
            gameBackground = ResourceLoader.getInstance().loadImage("bg_game.png");
            ResourceLoader.getInstance().release("bg_game.png");
            tickProgress();
        }
        tickProgress();
        if (tileSprite == null) {
            tileSprite = new Sprite(ResourceLoader.getInstance().loadBytes("fichas.aej"), 0, false);
        }
        tickProgress();
        if (symbolSprite == null) {
            symbolSprite = new Sprite(ResourceLoader.getInstance().loadBytes("magias.aej"), 0, false);
        }
        tickProgress();
        if (particleSprite == null) {
            particleSprite = new Sprite(ResourceLoader.getInstance().loadBytes("Particulas.aej"), 0, false);
        }
        tickProgress();
        if (cursorImage == null) {
            cursorImage = ResourceLoader.getInstance().loadImage("cursor.png");
            ResourceLoader.getInstance().release("cursor.png");
        }
        tickProgress();
        gameAssetsLoaded = true;
        loading = false;
        lastFrameMillis = System.currentTimeMillis();
    }

    private void releaseGameImages() {
        gameBackground = null;
        tileSprite = null;
        symbolSprite = null;
        particleSprite = null;
        cursorImage = null;
        System.gc();
        gameAssetsLoaded = false;
    }

    private static void loadTexts() {
        texts = readTextLines("lang.dat");
        onlineTexts = readTextLines("highscores.dat");
    }

    private void openPauseMenu() {
        enterState((byte) 14, (byte) 1);
    }

    private static String replaceAll(String source, String pattern, String replacement) {
        if (source.length() == 0) {
            return source;
        }
        int length = pattern.length();
        if (length == 0) {
            return source;
        }
        StringBuffer stringBuffer = new StringBuffer();
        int index;
        for (; (index = source.indexOf(pattern)) != -1; source = source.substring(index + length)) {
            if (index != 0) {
                stringBuffer.append(source.substring(0, index)).append(replacement);
            } else {
                stringBuffer.append(replacement);
            }
        }
        stringBuffer.append(source);
        return stringBuffer.toString();
    }

    //lee un archivo de lineas de texto y convierte "^" en salto de linea
    private static String[] readTextLines(String fileName) {
        ByteArrayInputStream bais = null;
        try {
            byte[] bytes = ResourceLoader.getInstance().loadBytes(fileName);
            Vector vector = new Vector();
            bais = new ByteArrayInputStream(bytes);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int i;
            while ((i = bais.read()) != -1) {
                baos.write(i);
                if (i == '\n') {
                    vector.addElement(new String(baos.toByteArray(), "UTF-8"));
                    baos.reset();
                }
            }
            String[] array = new String[vector.size()];
            for (i = 0; i < vector.size(); ++i) {
                array[i] = (String) vector.elementAt(i);
                if (array[i].endsWith("\r\n")) {
                    array[i] = array[i].substring(0, array[i].length() - 2);
                }
                array[i] = replaceAll(array[i], "^", "\n");
            }
            return array;
        } catch (Exception ex) {
            return null;
        }
    }

    private static boolean hasSaveFile() {
        DataInputStream dataInputStream = Mid.openRecord("sg");
        if (dataInputStream == null) {
            return false;
        }
        try {
            dataInputStream.readInt();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    //pausa el juego al mostrar u ocultar el midlet
    public final void showNotify() {
        hideNotify();
    }

    public final void hideNotify() {
        pauseGame();
    }

    private static void pauseGame() {
        keyPad.reset();
        if (gameState == 2 && subState == 1) {
            gameState = 7;
            Mid.canvas.openPauseMenu();
            Mid.canvas.cursorIndex = 1;
        }
    }

    //dibuja la pantalla segun el estado actual del juego
    public final void paint(Graphics graphics) {
        if (!running) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
            return;
        }
        if (loading) {
            drawProgress(graphics);
            if (loadProgress < loadTotal) return;
            loading = false;
        }
        if (overlay != null) {
            overlay.paint(graphics);
            return;
        }
        switch (gameState) {
            case 0: {
                drawLoadingScreen(graphics);
                return;
            }
            case 1: {
                drawScene(graphics);
                drawMenu(graphics);
                return;
            }
            case 2: {
                switch (subState) {
                    case 0:
                    case 1:
                    case 10: {
                        drawGame(graphics);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 3: {
                drawResults(graphics);
                return;
            }
            case 4: {
                if (turnStartMillis == 0) {
                    turnStartMillis = System.currentTimeMillis() - startMillis;
                }
                int selectedScreenX = (cursorX * 9) - (cursorLayer * 3) + boardX;
                int selectedScreenY = (cursorY * 12) - (cursorLayer * 3) + boardY;
                long particleTime = System.currentTimeMillis() - startMillis - turnStartMillis;
                particleSprite.drawAnimated(graphics, 0, particleTime, selectedScreenX, selectedScreenY, (byte) 0, false);
                int lastScreenX = (selectedX * 9) - (selectedLayer * 3) + boardX;
                int lastScreenY = (selectedY * 12) - (selectedLayer * 3) + boardY;
                int particleResult = particleSprite.drawAnimated(graphics, 0, particleTime, lastScreenX, lastScreenY, (byte) 0, false);
                if (particleResult >= 3) {
                    matchSelectedTiles();
                }
                if (particleResult == -1) {
                    particlesDone = 1;
                }
                return;
            }
            case 6: {
                graphics.setColor(0x4D6974);
                graphics.fillRect(0, 0, 208, 208);
                graphics.drawImage(splashImage, 104, 104, 3);
                font.drawString(graphics, " - " + texts[109] + " - ", 0, 138, 208, 69, 3);
                return;
            }
            case 7: {
                drawScene(graphics);
                drawMenu(graphics);
                return;
            }
            default:
        }
    }

    //dibuja las fases de la animacion de carga del logo playw
    private void drawLoadingScreen(Graphics graphics) {
        introDrawn = false;
        switch (loadStep) {
            case 1: {
                if (Mid.showStudioLogo) {
                    graphics.setColor(0x9ECE0E);
                    graphics.fillRect(0, 0, 208, 208);
                    graphics.drawImage(logoImage, logoX, logoY, 20);
                } else {
                    graphics.setColor(0xFF9900);
                    graphics.fillRect(0, 0, 208, 208);
                }
                break;
            }
            case 2: {
                graphics.setColor(0x000000);
                if (Mid.showStudioLogo) {
                    drawDiagonalBar(graphics, logoX + logoWidth - 14, logoY + logoHeight, 14);
                }
                graphics.drawLine(logoX - (shakeOffset >> 10), logoY, logoX + logoWidth + (shakeOffset >> 10), logoY);
                graphics.drawLine(logoX - (shakeOffset >> 10), logoY + logoHeight, logoX + logoWidth + (shakeOffset >> 10), logoY + logoHeight);
                graphics.drawLine(logoX, logoY - (shakeOffset >> 10), logoX, logoY + logoHeight + (shakeOffset >> 10));
                graphics.drawLine(logoX + logoWidth, logoY - (shakeOffset >> 10), logoX + logoWidth, logoY + logoHeight + (shakeOffset >> 10));
                break;
            }
            case 3: {
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor(0x000000);
                switch (shakeOffset) {
                    case 0: {
                        graphics.fillRect(0, logoY + logoHeight, logoX, 208 - (logoY + logoHeight));
                        break;
                    }
                    case 1: {
                        graphics.fillRect(logoX, 0, logoWidth, logoY);
                        break;
                    }
                    case 2: {
                        graphics.fillRect(logoX + logoWidth, logoY + logoHeight, 208 - (logoX + logoWidth), 208 - (logoY + logoHeight));
                        break;
                    }
                    case 3: {
                        graphics.fillRect(logoX + logoWidth, 0, 208 - (logoX + logoWidth), logoY);
                        break;
                    }
                    case 4: {
                        graphics.fillRect(0, logoY, logoX, logoHeight);
                        break;
                    }
                    case 5: {
                        graphics.fillRect(logoX, logoY + logoHeight, logoWidth, 208 - (logoY + logoHeight));
                        break;
                    }
                    case 6: {
                        graphics.fillRect(0, 0, logoX, logoY);
                        break;
                    }
                    case 7: {
                        graphics.fillRect(logoX + logoWidth, logoY, 208 - (logoX + logoWidth), logoHeight);
                        break;
                    }
                    default: {
                        introDrawn = true;
                        return;
                    }
                }
                break;
            }
            case 4: {
                graphics.setColor(0x000000);
                drawGrid(graphics, logoX, logoY, logoImage.getWidth(), logoHeight);
                break;
            }
            case 5: {
                graphics.setColor(0x000000);
                graphics.drawImage(playwImage, playwX, playwY, 20);
                drawGrid(graphics, playwX, playwY, playwWidth, playwHeight);
                break;
            }
            case 6: {
                graphics.setColor(0x000000);
                graphics.drawImage(playwImage, playwX, playwY, 20);
                break;
            }
        }
        introDrawn = true;
    }

    private static void drawDiagonalBar(Graphics graphics, int x, int y, int length) {
        int diag_i;
        for (diag_i = 0; diag_i < length; ++diag_i) {
            graphics.drawLine(x + diag_i, y - diag_i, x + length, y - diag_i);
        }
    }

    private static void drawGrid(Graphics graphics, int x, int y, int width, int height) {
        int row_i;
        for (row_i = 0; row_i < height >> 1; ++row_i) {
            graphics.drawLine(x, y + (row_i << 1), x + width, y + (row_i << 1));
        }
        for (row_i = 0; row_i < width >> 1; ++row_i) {
            graphics.drawLine(x + (row_i << 1), y, x + (row_i << 1), y + height);
        }
    }

    private void drawMenu(Graphics graphics) {
        int labelIndex;
        graphics.setClip(0, 0, 208, 208);
        if (menuState == 5) {
            font.setAlign(1);
            font.drawString(graphics, Mid.settingsTitles[Mid.settingsIndex], 0, 0, 208, 25, 3);
        } else if (menuState == 1 || menuState == 2) {
            font.drawString(graphics, texts[menuState], 3, 0, 208, topBar.getHeight(), 6);
        } else {
            font.drawString(graphics, texts[menuState], 0, 0, 208, 25, 3);
        }
        if (menuState == 1 || menuState == 2) {
            drawPanel(graphics, 10, topBar.getHeight() + 5, 188, 208 - 2 * topBar.getHeight() - 15);
        }
        int drawY = listY;
        int itemIndex = firstVisible;
        while (itemIndex <= lastVisible) {
            if (itemIndex == selectedIndex) {
                int textWidth;
                if (menuState == 5) {
                    font.setAlign(1);
                    textWidth = font.measure(Mid.settingsItems[itemIndex].toCharArray());
                } else {
                    font.setAlign(1);
                    textWidth = font.measure(menuItems[itemIndex].toCharArray());
                }
                if (menuState == 1) {
                    drawRoundRect(graphics, -5, drawY, 108);
                } else if (menuState == 2) {
                    drawRoundRect(graphics, -5, drawY, 130);
                } else {
                    drawRoundRect(graphics, -5, drawY, textWidth + 15);
                }
            }
            graphics.setClip(0, 0, 208, 208);
            if (menuState == 5) {
                font.drawString(graphics, Mid.settingsItems[itemIndex], 10, drawY, 20);
            } else {
                font.setAlign(1);
                if (gameState == 7) {
                    font.setAlign(1);
                    font.drawString(graphics, menuItems[itemIndex], 20, drawY, 20);
                } else if (menuState == 1 || menuState == 2 || menuState == 14) {
                    font.drawString(graphics, menuItems[itemIndex], 20, drawY, 20);
                    if (menuState == 1) {
                        if (itemIndex < listCapacity) {
                            uiSprite.drawFrame(graphics, frameArrow, 128, drawY - 5 + 4, (byte) 0, 20);
                            if (levelTier[itemIndex] == 0) {
                                uiSprite.drawFrame(graphics, frameEasy, 147, drawY - 5 + 4, (byte) 0, 20);
                            } else if (levelTier[itemIndex] == 1) {
                                uiSprite.drawFrame(graphics, frameMedium, 147, drawY - 5 + 4, (byte) 0, 20);
                            } else {
                                uiSprite.drawFrame(graphics, frameHard, 147, drawY - 5 + 4, (byte) 0, 20);
                            }
                            boolean isCleared = false;
                            if (tabMode == tabModeA) {
                                isCleared = clearedA[itemIndex];
                            } else if (tabMode == tabModeB) {
                                isCleared = clearedB[itemIndex];
                            }
                            if (isCleared) {
                                uiSprite.drawFrame(graphics, 4, 128, drawY - 5 + 4, (byte) 0, 20);
                            }
                        }
                    }
                } else {
                    font.drawString(graphics, menuItems[itemIndex], 10, drawY + 5, 20);
                }
            }
            drawY += font.lineHeight + rowSpacing;
            ++itemIndex;
        }
        if (!slotDeleteMode && tabLabels != null) {
            int width = 208 / tabLabels.length;
            //rectangulo de fondo de la pestana activa
            if (tabMode == tabModeB) {
                int stw = font.measure(tabLabels[1].toCharArray());
                int bw = stw + 5;
                graphics.fillRect(width * tabIndex + width / 2 - bw / 2, 158 - uiSprite.frameHeight(frameTabA) / 2, bw - 1, uiSprite.frameHeight(frameTabA));
                uiSprite.drawFrame(graphics, frameTabA, width * tabIndex + width / 2 - bw / 2, 158, (byte) 0, 10);
            } else {
                int stw = font.measure(tabLabels[0].toCharArray());
                int bw = stw + 5;
                graphics.fillRect(width * tabIndex + width / 2 - bw / 2 + 2, 158 - uiSprite.frameHeight(frameTabA) / 2, bw, uiSprite.frameHeight(frameTabA));
                uiSprite.drawFrame(graphics, frameTabB, width * tabIndex + width / 2 + bw / 2 + 2, 158, (byte) 0, 6);
            }
            graphics.setColor(0x2635F0);
            for (labelIndex = 0; labelIndex < tabLabels.length; ++labelIndex) {
                font.drawString(graphics, tabLabels[labelIndex], labelIndex * width + width / 2, 160, 3);
            }
        }
        if (firstVisible > 0) {
            if (menuState == 1 || menuState == 2) {
                uiSprite.drawFrame(graphics, frameScrollUp, 104, listY - 1 - 5, (byte) 0, 33);
            } else {
                uiSprite.drawFrame(graphics, frameScrollUp, 104, listY - 1, (byte) 0, 33);
            }
        }
        if (lastVisible < menuItems.length - 1) {
            uiSprite.drawFrame(graphics, frameScrollDown, 104, drawY - rowSpacing + 1, (byte) 0, 17);
        }
        drawButtonHints(graphics, menuFlags);
    }

    //dibuja la escena: fondo, barras y logo
    public static void drawScene(Graphics graphics) {
        if ((gameState == 2 && subState == 9) || (gameState == 2 && subState == 4)) return;
        graphics.setColor(0xA649FF);
        graphics.fillRect(0, 0, 208, 208);
        graphics.drawImage(menuBackground, 0, topBar.getHeight(), 20);
        graphics.drawImage(bottomBar, 0, 208, 36);
        graphics.drawImage(topBar, 0, 0, 20);
        if ((menuState == 0 || menuState == 3) && !inDialog) {
            graphics.drawImage(duelsLogo, 104, topBar.getHeight(), 3);
        }
        if (menuState == 1 || menuState == 2) {
            graphics.setColor(0xE6512D);
            font.measure(texts[1].toCharArray());
        }
        if (menuState == 0 && !inDialog) {
            graphics.drawImage(characterImage, 208, 208, 40);
        }
    }

    private static void drawRoundRect(Graphics graphics, int x, int y, int width) {
        graphics.setColor(0x2635F0);
        if (menuState == 1 || menuState == 2 || gameState == 7) {
            graphics.fillRoundRect(18, y - 5, width, 13, 5, 5);
        } else {
            graphics.fillRoundRect(x, y, width + 5, 13, 9, 9);
        }
    }

    public static void drawButtonHints(Graphics graphics, int visible) {
        if ((visible & 1) == 1 && (gameState != 2 || (subState != 4 && subState != 9))) {
            font.drawString(graphics, texts[49], 2, 183, 204, 25, 6);
        }
        if ((visible & 2) == 2) {
            font.drawString(graphics, texts[50], 2, 183, 204, 25, 10);
        }
        if ((visible & 4) == 4) {
            if (menuState != 14) {
                font.drawString(graphics, texts[51], 2, 183, 204, 25, 10);
            } else {
                font.drawString(graphics, texts[51], -20, 173, 204, 25, 10);
            }
        }
        if ((visible & 8) == 8) {
            font.drawString(graphics, texts[52], 2, 183, 204, 25, 10);
        }
    }

    private static void fillBox(Graphics graphics, byte style, int x, int y, int width, int height) {
        graphics.setClip(0, 0, 208, 208);
        if (style == 0) {
            graphics.setColor(0x7EE8);
        } else if (style == 1) {
            graphics.setColor(0x5D7F8D);
        } else if (style == 2) {
            graphics.setColor(0x5C7D8B);
        }
        graphics.fillRect(x + 8, y + 8, width - 16, height - 16);
    }

    private static void drawProgress(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 208, 208);
        graphics.setColor(0xFF9900);
        graphics.fillRect(4, 202, 200, 4);
        graphics.setColor(0x000000);
        graphics.fillRect(5, 203, 198, 2);
        graphics.setColor(0xFF9900);
        graphics.fillRect(5, 203, loadProgress * 198 / loadTotal, 2);
    }

    //dibuja HUD del juego: fondo, barras, estrellas y magias
    private static void drawGameHud(Graphics graphics) {
        graphics.drawImage(gameBackground, 0, topBar.getHeight(), 20);
        graphics.drawImage(bottomBar, 0, 208, 36);
        graphics.drawImage(topBar, 0, 0, 20);
        graphics.setColor(0xE6512D);
        uiSprite.drawFrame(graphics, frameCross, 0, 208 - bottomBar.getHeight() / 2, (byte) 0, 6);
        graphics.setColor(0xE6512D);
        if (gameState != 3) {
            uiSprite.drawFrame(graphics, frameCross, 0, topBar.getHeight() / 2, (byte) 0, 6);
        }
        uiSprite.drawFrame(graphics, frameScrollDown, 208 - iconSize / 2, 208 - bottomBar.getHeight() / 2, (byte) 0, 3);
        uiSprite.drawFrame(graphics, frameCheck, iconMargin, 208 - bottomBar.getHeight() / 2, (byte) 0, 6);
        if (tabMode != tabModeB && tabMode != tabModeA) return;
        if (tabMode == tabModeB) {
            for (int starIndex = 0; starIndex < livesLeft; ++starIndex) {
                uiSprite.drawFrame(graphics, frameStar, 208 - iconSpacing - iconSpacing * starIndex, topBar.getHeight() / 2, (byte) 0, 3);
            }
        }
        if (shuffleActive == 1) {
            symbolSprite.drawFrame(graphics, 5, 208 - 2 * iconSize, 208 - bottomBar.getHeight() / 2, (byte) 0, 3);
        } else {
            symbolSprite.drawFrame(graphics, 2, 208 - 2 * iconSize, 208 - bottomBar.getHeight() / 2, (byte) 0, 3);
        }
        if (clockStopActive == 1) {
            symbolSprite.drawFrame(graphics, 4, 208 - 2 * iconSize - iconSize, 208 - bottomBar.getHeight() / 2, (byte) 0, 3);
        } else {
            symbolSprite.drawFrame(graphics, 1, 208 - 2 * iconSize - iconSize, 208 - bottomBar.getHeight() / 2, (byte) 0, 3);
        }
        if (hintActive == 1) {
            symbolSprite.drawFrame(graphics, 3, 208 - 2 * iconSize - iconSize * 2, 208 - bottomBar.getHeight() / 2, (byte) 0, 3);
        } else {
            symbolSprite.drawFrame(graphics, 0, 208 - 2 * iconSize - iconSize * 2, 208 - bottomBar.getHeight() / 2, (byte) 0, 3);
        }
    }

    //dibuja las fichas en el tablero con cursor de seleccion superpuesto
    private void drawTiles(Graphics graphics) {
        int screenX = 0;
        int screenY = 0;
        int isoOffsetX = -3;
        int isoOffsetY = -3;
        for (int layer = 0; layer < 5; ++layer) {
            isoOffsetX += 3;
            isoOffsetY += 3;
            for (int row = 0; row < 23; ++row) {
                for (int startCol = row >= 10 ? row - 10 + 1 : 0; row - startCol >= 0 && startCol < 13; ++startCol) {
                    if (board[layer][(row - startCol) * 14 + startCol] >= 3 && !isTileCovered(layer, row - startCol, startCol)) {
                        screenX = startCol * 9 - isoOffsetX + boardX;
                        screenY = (row - startCol) * 12 - isoOffsetY + boardY;
                        if (selectedX == startCol && selectedY == row - startCol && layer == selectedLayer) {
                            tileSprite.setState(1);
                        } else if (cursorX == startCol && cursorY == row - startCol && layer == cursorLayer) {
                            if (isTileFree(layer, row - startCol, startCol) && !isTileBlocked(layer, row - startCol, startCol)) {
                                tileSprite.setState(2);
                            } else {
                                tileSprite.setState(3);
                            }
                        }
                        if (hintActive == 1) {
                            if ((layer == hintFrom[3] && row - startCol == hintFrom[2] && startCol == hintFrom[1]) || (layer == hintTo[3] && row - startCol == hintTo[2] && startCol == hintTo[1])) {
                                if (selectedX == startCol && selectedY == row - startCol && layer == selectedLayer) {
                                    tileSprite.setState(1);
                                } else {
                                    tileSprite.setState(3);
                                }
                            }
                        }
                        tileSprite.drawAt(graphics, board[layer][(row - startCol) * 14 + startCol] - 3, screenX, screenY, (byte) 0);
                        tileSprite.setState(0);
                    }
                }
            }
        }
    }

    //dibuja las fichas una a una en la animacion de inicio de partida
    private void drawDealTiles(Graphics graphics) {
        int screenX = 0;
        int screenY = 0;
        int isoOffsetX = -3;
        int isoOffsetY = -3;
        int tileCount = 0;
        for (int layer = 0; layer < 5; ++layer) {
            isoOffsetX += 3;
            isoOffsetY += 3;
            for (int row = 0; row < 23; ++row) {
                for (int startCol = row >= 10 ? row - 10 + 1 : 0; row - startCol >= 0 && startCol < 13; ++startCol) {
                    if (board[layer][(row - startCol) * 14 + startCol] >= 3 && tileCount <= animCount) {
                        screenX = startCol * 9 - isoOffsetX + boardX;
                        screenY = (row - startCol) * 12 - isoOffsetY + boardY;
                        tileSprite.setState(3);
                        tileSprite.drawAt(graphics, board[layer][(row - startCol) * 14 + startCol] - 3, screenX, screenY, (byte) 0);
                        ++tileCount;
                    }
                }
            }
        }
        if (lastFrameMillis - turnStartMillis > 100) {
            turnStartMillis = lastFrameMillis;
            ++animCount;
        }
        if (animCount > totalTiles + 2) {
            subState = 10;
            stateTicks = 0;
        }
    }

    //dibuja el juego en curso con tablero, cursor y HUD
    private void drawGame(Graphics graphics) {
        drawGameHud(graphics);
        if (subState == 10) {
            fillBox(graphics, (byte) 1, 26, 95, 156, 17);
            smallFont.drawString(graphics, texts[59], 104, 103, 3);
            return;
        }
        if (subState != 1 && subState != 7 && subState != 8 && subState != 2 && subState != 3) {
            if (subState == 0) {
                drawDealTiles(graphics);
            }
        } else {
            drawTiles(graphics);
            if (isTileSet(cursorLayer, cursorY, cursorX)) {
                if (isTileFree(cursorLayer, cursorY, cursorX) && !isTileBlocked(cursorLayer, cursorY, cursorX)) {
                    graphics.setColor(0xFF00);
                } else {
                    graphics.setColor(0xFF0000);
                }
                graphics.drawRect(cursorX * 9 - cursorLayer * 3 + boardX, cursorY * 12 - cursorLayer * 3 + boardY, 18, 24);
            } else {
                //hueco vacio: dibuja el contorno de una ficha con su canto
                int col = prevCursorX == cursorX ? prevCursorX : cursorCol;
                int row = prevCursorY == cursorY ? prevCursorY : cursorRow;
                int centerX = col * 9 - cursorLayer * 3 + boardX;
                int centerY = row * 12 - cursorLayer * 3 + boardY;
                graphics.setColor(0xB6BCB2);
                graphics.drawRect(centerX, centerY, 18, 24);
                graphics.drawLine(centerX + 3, centerY + 25 - 1 + 3, centerX + 3 + 19 - 1, centerY + 25 - 1 + 3);
                graphics.drawLine(centerX + 19 - 1 + 3, centerY + 3, centerX + 19 - 1 + 3, centerY + 25 - 1 + 3);
                graphics.drawLine(centerX + 19 - 1, centerY, centerX + 19 - 1 + 3, centerY + 3);
                graphics.drawLine(centerX, centerY + 25 - 1, centerX + 3, centerY + 25 - 1 + 3);
                graphics.drawLine(centerX + 19 - 1, centerY + 25 - 1, centerX + 19 - 1 + 3, centerY + 25 - 1 + 3);
            }
            int cursorScreenX = cursorCol * 9 - cursorLayer * 3 + boardX + 4;
            int cursorScreenY = cursorRow * 12 - cursorLayer * 3 + boardY + 6;
            graphics.drawImage(cursorImage, cursorScreenX, cursorScreenY, 20);
        }
        drawHud(graphics);
    }

    private void drawHud(Graphics graphics) {
        int statusY = 208 - bottomBar.getHeight() / 2;
        smallFont.setAlign(1);
        smallFont.drawString(graphics, "" + (tilesLeft / 2), 35, statusY - 2, 3);
        smallFont.drawString(graphics, "" + score, 35, topBar.getHeight() / 2 - 2, 10);
        smallFont.setAlign(0);
        if (tabMode == tabModeA) {
            if (minutes < 10) {
                if (seconds < 10) {
                    smallFont.drawString(graphics, "0" + minutes + ":0" + seconds, 104, topBar.getHeight() / 2, 3);
                } else {
                    smallFont.drawString(graphics, "0" + minutes + ":" + seconds, 104, topBar.getHeight() / 2, 3);
                }
            } else if (seconds < 10) {
                smallFont.drawString(graphics, minutes + ":0" + seconds, 104, topBar.getHeight() / 2, 3);
            } else {
                smallFont.drawString(graphics, minutes + ":" + seconds, 104, topBar.getHeight() / 2, 3);
            }
        } else if (pairSecondsLeft < 17) {
            if (pairSecondsLeft < 10) {
                smallFont.drawString(graphics, "0:0" + pairSecondsLeft, 104, topBar.getHeight() / 2, 3);
            } else {
                smallFont.drawString(graphics, "0:" + pairSecondsLeft, 104, topBar.getHeight() / 2, 3);
            }
        } else {
            smallFont.drawString(graphics, "0:0", 104, topBar.getHeight() / 2, 3);
        }
    }

    private void drawResults(Graphics graphics) {
        drawScene(graphics);
        drawPanel(graphics, 0, topBar.getHeight(), 208, 208 - 2 * bottomBar.getHeight());
        drawRepeat(graphics, uiSprite.frameWidth(frameEdgeRight), 2 * topBar.getHeight(), 208 - 2 * uiSprite.frameWidth(frameEdgeRight));
        drawRepeat(graphics, uiSprite.frameWidth(frameEdgeRight), 208 - 2 * topBar.getHeight(), 208 - 2 * uiSprite.frameWidth(frameEdgeRight));
        smallFont.setAlign(1);
        smallFont.drawString(graphics, texts[71 + selectedLevel], 3, topBar.getHeight() / 2, 6);
        int ruleY = topBar.getHeight() + topBar.getHeight() / 2 + 1;
        if (tabMode == tabModeA) {
            smallFont.drawString(graphics, texts[58] + " X " + (levelTier[selectedLevel] + 1), 10, ruleY, 6);
            smallFont.drawString(graphics, "+" + score * (levelTier[selectedLevel] + 1), 198, ruleY, 10);
            ruleY += 25;
        } else {
            smallFont.drawString(graphics, texts[58] + " X " + (levelTier[selectedLevel] + 1), 10, ruleY, 6);
            smallFont.drawString(graphics, "+" + score * (levelTier[selectedLevel] + 1), 198, ruleY, 10);
            ruleY += 25;
        }
        if (tabMode == tabModeA) {
            if (seconds < 10) {
                smallFont.drawString(graphics, texts[61] + ": " + "0" + minutes + ":0" + seconds, 10, ruleY, 6);
            } else {
                smallFont.drawString(graphics, texts[61] + ": " + "0" + minutes + ":" + seconds, 10, ruleY, 6);
            }
            if (doubleBonus) {
                smallFont.drawString(graphics, "X 2", 198, ruleY, 10);
            } else {
                smallFont.drawString(graphics, "X 1", 198, ruleY, 10);
            }
        } else {
            smallFont.drawString(graphics, texts[68], 10, ruleY, 6);
            if (livesLeft == 3) {
                smallFont.drawString(graphics, "X 2", 198, ruleY, 10);
            } else {
                smallFont.drawString(graphics, "X 1", 198, ruleY, 10);
            }
        }
        smallFont.drawString(graphics, texts[65] + " X " + hintUses, 10, ruleY + 16, 6);
        smallFont.drawString(graphics, "-" + hintUses * penaltyPerHint, 198, ruleY + 16, 10);
        smallFont.drawString(graphics, texts[66] + " X " + shuffleUses, 10, ruleY + 32, 6);
        smallFont.drawString(graphics, "-" + shuffleUses * penaltyPerShuffle, 198, ruleY + 32, 10);
        smallFont.drawString(graphics, texts[67] + " X " + clockStopUses, 10, ruleY + 48, 6);
        smallFont.drawString(graphics, "-" + clockStopUses * penaltyPerClockStop, 198, ruleY + 48, 10);
        smallFont.drawString(graphics, texts[69], 10, ruleY + 64, 6);
        smallFont.drawString(graphics, "+" + bonusPoints, 198, ruleY + 64, 10);
        smallFont.drawString(graphics, texts[63], 10, 208 - (topBar.getHeight() + topBar.getHeight() / 2), 6);
        if (!(tabMode == tabModeA)) {
            if (livesLeft < 3) {
                if (score * (levelTier[selectedLevel] + 1) - hintUses * penaltyPerHint - shuffleUses * penaltyPerShuffle - clockStopUses * penaltyPerClockStop + bonusPoints < 0) {
                    smallFont.drawString(graphics, "0", 198, 208 - topBar.getHeight() - topBar.getHeight() / 2, 10);
                } else {
                    smallFont.drawString(graphics, "" + (score * (levelTier[selectedLevel] + 1) - hintUses * penaltyPerHint - shuffleUses * penaltyPerShuffle - clockStopUses * penaltyPerClockStop + bonusPoints), 198, 208 - topBar.getHeight() - topBar.getHeight() / 2, 10);
                }
            } else if (score * (levelTier[selectedLevel] + 1) * 2 - hintUses * penaltyPerHint - shuffleUses * penaltyPerShuffle - clockStopUses * penaltyPerClockStop + bonusPoints < 0) {
                smallFont.drawString(graphics, "0", 198, 208 - topBar.getHeight() - topBar.getHeight() / 2, 10);
            } else {
                smallFont.drawString(graphics, "" + (score * (levelTier[selectedLevel] + 1) * 2 - hintUses * penaltyPerHint - shuffleUses * penaltyPerShuffle - clockStopUses * penaltyPerClockStop + bonusPoints), 198, 208 - topBar.getHeight() - topBar.getHeight() / 2, 10);
            }
        } else if (!doubleBonus) {
            if (score * (levelTier[selectedLevel] + 1) - hintUses * penaltyPerHint - shuffleUses * penaltyPerShuffle - clockStopUses * penaltyPerClockStop + bonusPoints < 0) {
                score = 0;
                smallFont.drawString(graphics, "" + score, 198, 208 - topBar.getHeight() - topBar.getHeight() / 2, 10);
            } else {
                smallFont.drawString(graphics, "" + (score * (levelTier[selectedLevel] + 1) - hintUses * penaltyPerHint - shuffleUses * penaltyPerShuffle - clockStopUses * penaltyPerClockStop + bonusPoints), 198, 208 - topBar.getHeight() - topBar.getHeight() / 2, 10);
            }
        } else if (score * (levelTier[selectedLevel] + 1) * 2 - hintUses * penaltyPerHint - shuffleUses * penaltyPerShuffle - clockStopUses * penaltyPerClockStop + bonusPoints < 0) {
            score = 0;
            smallFont.drawString(graphics, "" + score, 198, 208 - topBar.getHeight() - topBar.getHeight() / 2, 10);
        } else {
            smallFont.drawString(graphics, "" + (score * (levelTier[selectedLevel] + 1) * 2 - hintUses * penaltyPerHint - shuffleUses * penaltyPerShuffle - clockStopUses * penaltyPerClockStop + bonusPoints), 198, 208 - topBar.getHeight() - topBar.getHeight() / 2, 10);
        }
        drawButtonHints(graphics, 1);
    }

    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        int w = width;
        int h = height;
        graphics.setColor(7899834);
        graphics.fillRect(x + uiSprite.frameWidth(frameEdgeRight), y, w - 2 * uiSprite.frameWidth(frameEdgeRight), h);
        int next;
        int curX = x;
        int step = uiSprite.frameWidth(frameCornerTl);
        while ((next = curX + step) < x + w - uiSprite.frameWidth(frameCornerTr)) {
            uiSprite.drawFrame(graphics, frameEdgeTop, next, y, (byte) 0, 20);
            curX = next;
            step = uiSprite.frameWidth(frameEdgeTop);
        }
        curX = x;
        step = uiSprite.frameWidth(frameCornerBr);
        while ((next = curX + step) < x + w - uiSprite.frameWidth(frameCornerBl)) {
            uiSprite.drawFrame(graphics, frameEdgeBottom, next, y + h, (byte) 0, 36);
            curX = next;
            step = uiSprite.frameWidth(frameEdgeBottom);
        }
        int curY = y;
        step = uiSprite.frameWidth(frameEdgeLeft);
        while ((next = curY + step) < y + h - uiSprite.frameHeight(frameCornerBl)) {
            uiSprite.drawFrame(graphics, frameEdgeLeft, x, next, (byte) 0, 20);
            curY = next;
            step = uiSprite.frameHeight(frameEdgeLeft);
        }
        curY = y;
        step = uiSprite.frameWidth(frameEdgeRight);
        while ((next = curY + step) < y + h - uiSprite.frameHeight(frameCornerBl)) {
            uiSprite.drawFrame(graphics, frameEdgeRight, x + w, next, (byte) 0, 24);
            curY = next;
            step = uiSprite.frameHeight(frameEdgeRight);
        }
        uiSprite.drawFrame(graphics, frameCornerTl, x, y, (byte) 0, 20);
        uiSprite.drawFrame(graphics, frameCornerTr, x + w, y, (byte) 0, 24);
        uiSprite.drawFrame(graphics, frameCornerBr, x + w, y + h, (byte) 0, 40);
        uiSprite.drawFrame(graphics, frameCornerBl, x, y + h, (byte) 0, 36);
    }

    private static void drawRepeat(Graphics graphics, int x, int y, int width) {
        int curX = x;
        while (curX < width) {
            uiSprite.drawFrame(graphics, frameEdgeTop, curX, y, (byte) 0, 20);
            curX += uiSprite.frameWidth(frameEdgeTop);
        }
    }

    private void updateFrame() {
        frameTime += 80;
        handleKeys();
        byte nextState;
        switch (gameState) {
            case 0: {
                updateLoading();
                return;
            }
            case 1: {
                loadLobbyImages();
                return;
            }
            case 2: {
                playMillis += 80;
                timeB += 80;
                byte nextSubState;
                switch (subState) {
                    case 1: {
                        if (tabMode == tabModeA) {
                            if (lastSecond != System.currentTimeMillis() / 1000) {
                                lastSecond = System.currentTimeMillis() / 1000;
                                if (clockStopActive == 0) {
                                    --seconds;
                                    if (seconds == -1) {
                                        seconds = 59;
                                        --minutes;
                                    }
                                    if (seconds == 0 && minutes == 0) {
                                        subState = 9;
                                    }
                                }
                                if (clockStopActive == 1) {
                                    --clockStopTimer;
                                    if (clockStopTimer == 0) clockStopActive = 0;
                                }
                                if (hintActive == 1) {
                                    --hintTimer;
                                    if (hintTimer == 0) hintActive = 0;
                                }
                                if (shuffleActive == 1) {
                                    --shuffleTimer;
                                    if (shuffleTimer == 0) shuffleActive = 0;
                                }
                            }
                            ElapsedTimer.update();
                        } else if (tabMode == tabModeB) {
                            if (lastSecond != System.currentTimeMillis() / 1000) {
                                lastSecond = System.currentTimeMillis() / 1000;
                                if (clockStopActive == 0) {
                                    pairSecondsLeft--;
                                    if (pairSecondsLeft == 0) {
                                        pairSecondsLeft = 16;
                                        livesLeft--;
                                        if (livesLeft == 0) {
                                            subState = 9;
                                        }
                                    }
                                }
                                if (clockStopActive == 1) {
                                    --clockStopTimer;
                                    if (clockStopTimer == 0) clockStopActive = 0;
                                }
                                if (hintActive == 1) {
                                    --hintTimer;
                                    if (hintTimer == 0) hintActive = 0;
                                }
                                if (shuffleActive == 1) {
                                    --shuffleTimer;
                                    if (shuffleTimer == 0) shuffleActive = 0;
                                }
                            }
                            ElapsedTimer.update();
                        }
                        if (secondTicks != (sessionStart - baseTime) / 500) {
                            secondTicks = (sessionStart - baseTime) / 500;
                            if (repeatUp) {
                                moveCursorUp(false);
                                return;
                            }
                            if (repeatDown) {
                                moveCursorDown(false);
                                return;
                            }
                            if (repeatLeft) {
                                moveCursorLeft(false);
                                return;
                            }
                            if (repeatRight) {
                                moveCursorRight(false);
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        subState = 3;
                        return;
                    }
                    case 3: {
                        return;
                    }
                    case 4: {
                        DialogScreen.runScreen(0, 1, texts[57].toCharArray(), texts[57].toCharArray(), font, this, 1);
                        winGame();
                        return;
                    }
                    case 5: {
                        nextSubState = 6;
                        break;
                    }
                    case 6: {
                        subState = 4;
                        return;
                    }
                    case 7: {
                        nextSubState = 8;
                        break;
                    }
                    case 8: {
                        subState = 9;
                        return;
                    }
                    case 9: {
                        DialogScreen.runScreen(0, 1, texts[56].toCharArray(), texts[56].toCharArray(), font, this, 1);
                        loseGame();
                        return;
                    }
                    case 10: {
                        if (lastSecond != System.currentTimeMillis() / 1000) {
                            lastSecond = System.currentTimeMillis() / 1000;
                            ++stateTicks;
                            if (stateTicks >= 5) {
                                nextSubState = 1;
                                break;
                            }
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
                subState = nextSubState;
                stateTicks = 0;
                return;
            }
            case 3: {
                return;
            }
            case 4: {
                if (particlesDone != 1) {
                    return;
                }
                selectedX = -1;
                selectedY = -1;
                selectedLayer = -1;
                turnStartMillis = 0;
                gameState = 2;
                if (tilesLeft == 0) {
                    nextState = 5;
                } else if (hasFreePair()) {
                    findFreeTile();
                    nextState = 1;
                } else {
                    nextState = 7;
                }
                subState = nextState;
                return;
            }
            case 5: {
                if (loadMode == 0) {
                    if (pendingAction == -1) {
                        gameState = 2;
                    } else {
                        gameState = 2;
                        subState = 1;
                    }
                    sessionStart = System.currentTimeMillis() - startMillis;
                }
                return;
            }
            case 6: {
                if (lastSecond != System.currentTimeMillis() / 1000) {
                    lastSecond = System.currentTimeMillis() / 1000;
                    ++stateTicks;
                    if (stateTicks >= 5) {
                        splashImage = null;
                        gameState = 1;
                        nextState = 1;
                        break;
                    }
                }
                return;
            }
            default: {
                return;
            }
        }
        subState = nextState;
    }

    private static void advanceStep(int newStep) {
        lastTick = frameTime;
        loadStep += newStep;
    }

    private void updateLoading() {
        switch (loadStep) {
            case 0: {
                loadStartImages();
                advanceStep(1);
                return;
            }
            case 1: {
                if (!introDrawn || frameTime - lastTick <= 1000) break;

                if (Mid.showStudioLogo) {
                    advanceStep(1);
                    return;
                }
                advanceStep(2);
                return;
            }
            case 2: {
                shakeOffset += 4259;
                if ((shakeOffset >> 10) <= logoX || (shakeOffset >> 10) <= logoY) break;

                advanceStep(1);
                shakeOffset = 0;
                return;
            }
            case 3: {
                if (introDrawn && frameTime - lastTick > 100 && shakeOffset < 8) {
                    ++shakeOffset;
                    lastTick = frameTime;
                }
                if (Mid.showStudioLogo) {
                    if (shakeOffset < 8 || frameTime - lastTick <= 1000) break;

                    advanceStep(1);
                    return;
                }
                if (shakeOffset < 8) break;

                advanceStep(3);
                return;
            }
            case 4: {
                if (introDrawn && frameTime - lastTick > 100) {
                    advanceStep(1);
                    return;
                }
                break;
            }
            case 5: {
                if (introDrawn && frameTime - lastTick > 100) {
                    advanceStep(1);
                    return;
                }
                break;
            }
            case 6: {
                if (introDrawn && frameTime - lastTick > 1000) {
                    advanceStep(1);
                    return;
                }
                break;
            }
            case 7: {
                releaseStartImages();
                loadCommonImages();
                loadLobbyImages();
                loadTexts();
                enterState((byte) 0, (byte) 1);
                gameState = 6;
                return;
            }
        }
    }

    private void enterState(byte menu, byte flags) {
        if (menu == 0) {
            stackTop = -1;
        }
        if ((flags & 4) == 4 && menuState != menu) {
            pushState();
        }
        tabIndex = 0;
        selectedIndex = 0;
        firstVisible = 0;
        menuState = menu;
        loadMenu(menu);
        menuFlags = flags;
        computeListLayout();
    }

    private void popState() {
        firstVisible = (stackScroll[stackTop] & 255) >> 4;
        selectedIndex = stackScroll[stackTop] & 15;
        menuState = stackState[stackTop];
        loadMenu(stackState[stackTop]);
        menuFlags = stackFlags[stackTop];
        computeListLayout();
        --stackTop;
    }

    private void loadMenu(byte menuId) {
        String[] items = new String[menuItemIds[menuId].length];
        for (int i = 0; i < items.length; ++i) {
            items[i] = texts[menuItemIds[menuId][i]];
        }
        menuItems = items;
        if (menuId == 10 || menuId == 11) {
            menuItems = mapNames;
        } else if (menuId == 12) {
            menuItems = authorNames;
        } else if (menuId == 13) {
            menuItems = mapNames;
        } else if (menuId == 2) {
            menuItems = slotNames;
        }
        tabLabels = menuId == 1 || menuId == 2 ? new String[]{texts[24], texts[25]} : null;
    }

    private void computeListLayout() {
        visibleCount = menuState != 1 && menuState != 2 ? (158 - (listOffset + 2 << 1)) / (font.lineHeight + rowSpacing) : maxVisible;
        if (visibleCount > menuItems.length) {
            visibleCount = menuItems.length;
        }
        listY = 25 + (158 - (visibleCount * (font.lineHeight + rowSpacing) - rowSpacing) >> 1);
        clampListWindow();
    }

    private void pushState() {
        ++stackTop;
        stackState[stackTop] = menuState;
        stackFlags[stackTop] = menuFlags;
        stackScroll[stackTop] = (byte) (firstVisible << 4);
        stackScroll[stackTop] = (byte) (stackScroll[stackTop] | selectedIndex & 15);
    }

    private static void clampListWindow() {
        int linesUsed = firstVisible + visibleCount - 1 < menuItems.length ? firstVisible + visibleCount : menuItems.length;
        lastVisible = linesUsed - 1;
    }

    private void resetBoardState() {
        undoTiles[0] = -1;
        undoTiles[1] = -1;
        undoTiles[2] = -1;
        undoTiles[3] = -1;
        undoPositions[0] = -1;
        undoPositions[1] = -1;
        undoPositions[2] = -1;
        undoPositions[3] = -1;
        selectedX = -1;
        selectedY = -1;
        selectedLayer = -1;
        pairSecondsLeft = 16;
        matchCount = 0;
        tilesLeft = 0;
        cursorX = -1;
        cursorY = -1;
        cursorLayer = -1;
        totalTiles = 0;
        animCount = 0;
        score = 0;
        hintUses = 0;
        shuffleUses = 0;
        clockStopUses = 0;
        hintActive = 0;
        clockStopActive = 0;
        shuffleActive = 0;
        hintTimer = 0;
        shuffleTimer = 0;
        clockStopTimer = 0;
        livesLeft = 3;
        doubleBonus = false;
        bonusPoints = 100;
    }

    //registra estadisticas, carga el mapa y fija el tiempo del nivel
    private void startLevel(byte[] map) {
        NetworkTask.addStat(0, 0, 1, 0);
        NetworkTask.addStat(playMillis, 1, 0, 0);
        playMillis = 0;
        readBoard(map);
        fillBoard();
        if (levelTier[selectedLevel] == 1) {
            minutes = 7;
            seconds = 59;
        } else if (levelTier[selectedLevel] == 2) {
            minutes = 9;
            seconds = 59;
        } else if (menuState == 2) {
            computeLevelTime();
        } else {
            minutes = 5;
            seconds = 59;
        }
    }

    //calcula el limite de tiempo segun la cantidad de fichas
    private void computeLevelTime() {
        if (60 <= tilesLeft && tilesLeft < 80) {
            minutes = 7;
            seconds = 59;
        } else if (tilesLeft >= 80) {
            minutes = 9;
            seconds = 59;
        } else {
            minutes = 5;
            seconds = 59;
        }
    }

    private void startLevel(int levelIndex) {
        loading = true;
        gameState = 5;
        loadMode = 0;
        resetBoardState();
        byte[] mapData = null;
        if (menuState == 1) {
            mapData = ResourceLoader.getInstance().loadBytes(mapFiles[levelIndex]);
            startLevel(mapData);
        } else if (menuState == 2) {
            mapData = Mid.loadSlot(levelIndex);
            startLevel(mapData);
        }
        findFreeTile();
        computeBoardOffset();
        cursorLayer = 0;
        cursorX = 0;
        cursorCol = 0;
        cursorY = 0;
        cursorRow = 0;
        releaseLobbyImages();
        loadGameImages();
        cursorIndex = 0;
        repaint();
        Mid.canvas.serviceRepaints();
    }

    //lee datos del mapa
    private void readBoard(byte[] mapData) {
        int i;
        int j;
        short value = 0;
        ByteArrayInputStream bais = new ByteArrayInputStream(mapData);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            dis.readByte();
            for (i = 0; i < 5; ++i) {
                for (int row = 0; row < 10; ++row) {
                    for (j = 0; j < 14; ++j) {
                        value = dis.readShort();
                        if (menuState == 1) {
                            board[i][row * 14 + j] = (byte) ((value << 8) | (value >> 8));
                            continue;
                        }
                        if (menuState == 2) {
                            board[i][row * 14 + j] = (byte) value;
                            continue;
                        }
                    }
                }
            }
            countTiles();
            dis.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    //agrupa las fichas 34-37 y 38-41 en un solo tipo
    private static int normalizeTile(int value) {
        return value >= 38 && value <= 41 ? 38 : value >= 34 && value <= 37 ? 34 : value;
    }

    private void updateSelection() {
        if (isTileFree(cursorLayer, cursorY, cursorX) && !isTileBlocked(cursorLayer, cursorY, cursorX)) {
            if (selectedX != -1) {
                if (normalizeTile(board[cursorLayer][cursorY * 14 + cursorX] - 3) == normalizeTile(board[selectedLayer][selectedY * 14 + selectedX] - 3)) {
                    if (cursorX != selectedX || cursorY != selectedY || cursorLayer != selectedLayer) {
                        addScore(board[selectedLayer][selectedY * 14 + selectedX] - 3);
                        gameState = 4;
                        particlesDone = 0;
                        turnStartMillis = 0;
                        return;
                    }
                    selectedX = -1;
                    selectedY = -1;
                    selectedLayer = -1;
                } else {
                    selectedX = cursorX;
                    selectedY = cursorY;
                    selectedLayer = cursorLayer;
                }
                return;
            }
            if (board[cursorLayer][cursorY * 14 + cursorX] < 3) {
                return;
            }
            selectedX = cursorX;
            selectedY = cursorY;
            selectedLayer = cursorLayer;
            return;
        }
        selectedX = -1;
        selectedY = -1;
        selectedLayer = -1;
    }

    private void findFreeTile() {
        boolean found = false;
        if (cursorY == -1) cursorY = 0;
        if (cursorX == -1) cursorX = 0;
        for (int ring = 0; ring < 14 && !found; ++ring) {
            int offset;
            int layer;
            for (offset = 0; offset < 2 + ring * 2 && !found; ++offset) {
                for (layer = 0; layer < 5; ++layer) {
                    if (isTileSet(layer, cursorY - ring, cursorX + offset - ring) && !isTileCovered(layer, cursorY - ring, cursorX + offset - ring) && !isTileBlocked(layer, cursorY - ring, cursorX + offset - ring)) {
                        cursorLayer = layer;
                        cursorX = cursorX + offset - ring;
                        cursorY -= ring;
                        cursorCol = cursorX;
                        cursorRow = cursorY;
                        found = true;
                        break;
                    }
                }
            }
            if (found) return;
            for (offset = 0; offset < 2 + ring * 2 && !found; ++offset) {
                for (layer = 0; layer < 5; ++layer) {
                    if (isTileSet(layer, cursorY - ring + offset, cursorX + 2 + ring * 2) && !isTileCovered(layer, cursorY - ring + offset, cursorX + 2 + ring * 2) && !isTileBlocked(layer, cursorY - ring + offset, cursorX + 2 + ring * 2)) {
                        cursorLayer = layer;
                        cursorX = cursorX + 2 + ring * 2;
                        cursorY = cursorY - ring + offset;
                        cursorCol = cursorX;
                        cursorRow = cursorY;
                        found = true;
                        break;
                    }
                }
            }
            if (found) return;
            for (offset = 0; offset < 2 + ring * 2 && !found; ++offset) {
                for (layer = 0; layer < 5; ++layer) {
                    if (isTileSet(layer, cursorY + 2 + ring * 2, cursorX + 2 + ring * 2 - offset) && !isTileCovered(layer, cursorY + 2 + ring * 2, cursorX + 2 + ring * 2 - offset) && !isTileBlocked(layer, cursorY + 2 + ring * 2, cursorX + 2 + ring * 2 - offset)) {
                        cursorLayer = layer;
                        cursorX = cursorX + 2 + ring * 2 - offset;
                        cursorY += 2 + ring * 2;
                        cursorCol = cursorX;
                        cursorRow = cursorY;
                        found = true;
                        break;
                    }
                }
            }
            if (found) return;
            for (offset = 0; offset < 2 + ring * 2 && !found; ++offset) {
                for (layer = 0; layer < 5; ++layer) {
                    if (isTileSet(layer, cursorY + 2 + ring * 2 - offset, cursorX - ring) && !isTileCovered(layer, cursorY + 2 + ring * 2 - offset, cursorX - ring) && !isTileBlocked(layer, cursorY + 2 + ring * 2 - offset, cursorX - ring)) {
                        cursorLayer = layer;
                        cursorX -= ring;
                        cursorY = cursorY + 2 + ring * 2 - offset;
                        cursorCol = cursorX;
                        cursorRow = cursorY;
                        found = true;
                        break;
                    }
                }
            }
            if (found) return;
        }
    }

    private boolean hasFreePair() {
        boolean[] typeSeen = new boolean[42];
        boolean foundPair = false;
        for (int layer = 4; layer >= 0 && !foundPair; --layer) {
            for (int row = 0; row < 9 && !foundPair; ++row) {
                for (int col = 0; col < 13 && !foundPair; ++col) {
                    int topPos = row * 14 + col;
                    int bottomPos = (row + 1) * 14 + col;
                    if (board[layer][topPos] >= 3) {
                        boolean blocked = !(layer == 4 || board[layer + 1][topPos] == 0 && board[layer + 1][topPos + 1] == 0 && board[layer + 1][bottomPos] == 0 && board[layer + 1][bottomPos + 1] == 0);
                        if (!blocked && (col < 2 || col >= 12 || board[layer][topPos + 2] == 0 && board[layer][bottomPos + 2] == 0 || board[layer][topPos - 1] == 0 && board[layer][bottomPos - 1] == 0)) {
                            int tileType = normalizeTile(board[layer][topPos] - 3);
                            if (!typeSeen[tileType]) {
                                typeSeen[tileType] = true;
                            } else {
                                foundPair = true;
                            }
                        }
                    }
                }
            }
        }
        return foundPair;
    }

    private void clearTile(int layer, int row, int col) {
        board[layer][row * 14 + col] = 0;
        board[layer][row * 14 + col + 1] = 0;
        board[layer][(row + 1) * 14 + col] = 0;
        board[layer][(row + 1) * 14 + col + 1] = 0;
        if (tabMode == tabModeB) pairSecondsLeft = 16;
    }

    private boolean isTileBlocked(int layer, int row, int col) {
        return col < 13 && row < 9 && layer < 4 && (board[layer + 1][row * 14 + col] != 0 || board[layer + 1][row * 14 + col + 1] != 0 || board[layer + 1][(row + 1) * 14 + col] != 0 || board[layer + 1][(row + 1) * 14 + col + 1] != 0);
    }

    private boolean isTileSet(int layer, int row, int col) {
        return row >= 0 && row <= 9 && col >= 0 && col <= 13 && board[layer][row * 14 + col] >= 3;
    }

    private boolean isTileCovered(int layer, int row, int col) {
        return layer < 4 && col > 0 && col < 14 && row > 0 && row < 10 && isTileSet(layer + 1, row - 1, col - 1) && isTileSet(layer + 1, row + 1, col - 1) && isTileSet(layer + 1, row - 1, col + 1) && isTileSet(layer + 1, row + 1, col + 1);
    }

    private boolean isTileFree(int layer, int row, int col) {
        try {
            return col < 2 || col >= 12 || (board[layer][row * 14 + col + 2] == 0 && board[layer][(row + 1) * 14 + col + 2] == 0) || (board[layer][row * 14 + col - 1] == 0 && board[layer][(row + 1) * 14 + col - 1] == 0);
        } catch (Exception e) {
            return false;
        }
    }

    private void matchSelectedTiles() {
        if (selectedY != -1 && board[selectedLayer][selectedY * 14 + selectedX] != 0) {
            undoTiles[0] = (short) cursorX;
            undoTiles[1] = (short) cursorY;
            undoTiles[2] = (short) cursorLayer;
            undoTiles[3] = (short) board[cursorLayer][cursorY * 14 + cursorX];
            undoPositions[0] = (short) selectedX;
            undoPositions[1] = (short) selectedY;
            undoPositions[2] = (short) selectedLayer;
            undoPositions[3] = (short) board[selectedLayer][selectedY * 14 + selectedX];
            clearTile(cursorLayer, cursorY, cursorX);
            clearTile(selectedLayer, selectedY, selectedX);
            ++matchCount;
            tilesLeft -= 2;
        }
    }

    private void computeBoardOffset() {
        int highestLayer = -1;
        for (int col = 0; col < 10 && highestLayer != 4; ++col) {
            for (int layer = 4; layer >= 0 && layer > highestLayer; --layer) {
                if (board[layer][col * 14] >= 3) {
                    highestLayer = layer;
                }
            }
        }
        boardX = (202 - (126 + 3 * highestLayer) >> 1) + 3 + 3 * highestLayer - 1;
    }

    private boolean moveToNeighbor(int layer, int row, int col) {
        if (isTileSet(layer, row, col - 1)) {
            if (row != cursorY || col - 1 != cursorX) {
                cursorY = row;
                cursorX = col - 1;
                cursorLayer = layer;
                return true;
            }
        } else if (isTileSet(layer, row - 1, col)) {
            if (cursorY != row - 1 || cursorX != col) {
                cursorY = row - 1;
                cursorX = col;
                cursorLayer = layer;
                return true;
            }
        } else if (isTileSet(layer, row - 1, col - 1) && (cursorY != row - 1 || cursorX != col - 1)) {
            cursorY = row - 1;
            cursorX = col - 1;
            cursorLayer = layer;
            return true;
        }
        return false;
    }

    private void moveCursorDown(boolean isReturn) {
        boolean cursorFound;
        if (!isReturn) {
            prevCursorX = cursorX;
            prevCursorY = cursorY;
        }
        cursorRow = cursorRow < 9 ? cursorRow + 1 : 0;
        cursorFound = advanceCursor();
        if (cursorFound) return;

        if (!isReturn) {
            moveCursorDown(true);
            if (board[cursorLayer][cursorRow * 14 + cursorCol] == 0) {
                cursorX = cursorCol;
                cursorY = cursorRow;
            }
        } else if (board[cursorLayer][cursorRow * 14 + cursorCol] == 0) {
            cursorLayer = 0;
        }
    }

    private void moveCursorUp(boolean isReturn) {
        boolean cursorFound;
        if (!isReturn) {
            prevCursorX = cursorX;
            prevCursorY = cursorY;
        }
        cursorRow = cursorRow > 0 ? cursorRow - 1 : 9;
        cursorFound = advanceCursor();
        if (cursorFound) return;

        if (!isReturn) {
            moveCursorUp(true);
            if (board[cursorLayer][cursorRow * 14 + cursorCol] == 0) {
                cursorX = cursorCol;
                cursorY = cursorRow;
            }
        } else if (board[cursorLayer][cursorRow * 14 + cursorCol] == 0) {
            cursorLayer = 0;
        }
    }

    private void moveCursorRight(boolean isReturn) {
        boolean cursorFound;
        if (!isReturn) {
            prevCursorX = cursorX;
            prevCursorY = cursorY;
        }
        cursorCol = cursorCol < 13 ? cursorCol + 1 : 0;
        cursorFound = advanceCursor();
        if (cursorFound) return;

        if (!isReturn) {
            moveCursorRight(true);
            if (board[cursorLayer][cursorRow * 14 + cursorCol] == 0) {
                cursorX = cursorCol;
                cursorY = cursorRow;
            }
        } else if (board[cursorLayer][cursorRow * 14 + cursorCol] == 0) {
            cursorLayer = 0;
        }
    }

    private void moveCursorLeft(boolean isReturn) {
        boolean cursorFound;
        if (!isReturn) {
            prevCursorX = cursorX;
            prevCursorY = cursorY;
        }
        cursorCol = cursorCol > 0 ? cursorCol - 1 : 13;
        cursorFound = advanceCursor();
        if (cursorFound) return;

        if (!isReturn) {
            moveCursorLeft(true);
            if (board[cursorLayer][cursorRow * 14 + cursorCol] == 0) {
                cursorX = cursorCol;
                cursorY = cursorRow;
            }
        } else if (board[cursorLayer][cursorRow * 14 + cursorCol] == 0) {
            cursorLayer = 0;
        }
    }

    private boolean advanceCursor() {
        boolean found = false;
        for (int layer = 4; layer >= 0; --layer) {
            if (board[layer][cursorRow * 14 + cursorCol] == 2) {
                found = moveToNeighbor(layer, cursorRow, cursorCol);
                break;
            }
            if (board[layer][cursorRow * 14 + cursorCol] < 3) continue;

            if (cursorY != cursorRow || cursorX != cursorCol || cursorLayer != layer) {
                cursorY = cursorRow;
                cursorX = cursorCol;
                cursorLayer = layer;
                found = true;
            }
            break;
        }
        return found;
    }

    //victoria del juego: marca el nivel y muestra los resultados
    private void winGame() {
        pendingAction = 4;
        gameState = 3;
        if (tabMode == tabModeA) {
            clearedA[selectedListItem] = true;
        } else if (tabMode == tabModeB) {
            clearedB[selectedListItem] = true;
        }
        Mid.storeProgress();
        releaseGameImages();
        loadLobbyImages();
    }

    //derrota del juego: vuelve al menu principal
    private void loseGame() {
        pendingAction = 9;
        gameState = 1;
        enterState((byte) 0, (byte) 1);
        releaseGameImages();
        loadLobbyImages();
        tabMode = tabModeA;
    }

    //vuelve al menu tras la pantalla de resultados
    private void leaveResults() {
        byte nextState;
        byte nextFlags;
        if (pendingAction == 4) {
            gameState = 1;
            nextState = 1;
            nextFlags = 3;
        } else if (pendingAction == 9) {
            gameState = 1;
            nextState = 0;
            nextFlags = 3;
        } else {
            return;
        }
        enterState(nextState, nextFlags);
        releaseGameImages();
        loadLobbyImages();
        tabMode = tabModeA;
    }

    //activa la pista: marca una pareja libre
    private void useHint() {
        if (hintTimer > 0 && hintTimer < hintDuration) return;

        ++hintUses;
        hintTimer = hintDuration;
        findHintPair();
        bonusPoints = 0;
    }

    //activa la mezcla de fichas
    private void useShuffle() {
        if (shuffleTimer > 0 && shuffleTimer < shuffleDuration) return;

        ++shuffleUses;
        shuffleTimer = shuffleDuration;
        shuffleBoard();
        bonusPoints = 0;
    }

    //activa la pausa del reloj
    private void useClockStop() {
        if (clockStopTimer > 0 && clockStopTimer < clockStopDuration) return;

        ++clockStopUses;
        clockStopTimer = clockStopDuration;
        clockStopActive = 1;
        bonusPoints = 0;
    }

    //busca un par libre en el tablero y guarda sus posiciones
    private void findHintPair() {
        int i;
        byte[][] tileHintData = new byte[42][4];
        for (i = 0; i < 42; ++i) {
            tileHintData[i][0] = 0;
            tileHintData[i][1] = 0;
            tileHintData[i][2] = 0;
            tileHintData[i][3] = 0;
        }
        boolean foundPair = false;
        for (byte layer = 4; layer >= 0 && !foundPair; --layer) {
            for (byte row = 0; row < 9 && !foundPair; ++row) {
                for (byte col = 0; col < 13 && !foundPair; ++col) {
                    int topPos = row * 14 + col;
                    int bottomPos = (row + 1) * 14 + col;
                    if (board[layer][topPos] >= tileBase) {
                        boolean blocked = !(layer == 4 || board[layer + 1][topPos] == 0 && board[layer + 1][topPos + 1] == 0 && board[layer + 1][bottomPos] == 0 && board[layer + 1][bottomPos + 1] == 0);
                        if (!blocked && (col < 2 || col >= 12 || board[layer][topPos + 2] == 0 && board[layer][bottomPos + 2] == 0 || board[layer][topPos - 1] == 0 && board[layer][bottomPos - 1] == 0)) {
                            int tileType = normalizeTile(board[layer][topPos] - tileBase);
                            if (tileHintData[tileType][0] == 0) {
                                tileHintData[tileType][0] = 1;
                                tileHintData[tileType][1] = col;
                                tileHintData[tileType][2] = row;
                                tileHintData[tileType][3] = layer;
                            } else {
                                hintFrom[3] = layer;
                                hintFrom[2] = row;
                                hintFrom[1] = col;
                                hintTo[3] = tileHintData[tileType][3];
                                hintTo[2] = tileHintData[tileType][2];
                                hintTo[1] = tileHintData[tileType][1];
                                foundPair = true;
                            }
                        }
                    }
                }
            }
        }
        hintActive = 1;
    }

    //cuenta cuantos pares libres hay en el tablero actual
    private int countPairs() {
        int i;
        boolean[] tileHintSeen = new boolean[42];
        for (i = 0; i < 42; ++i) {
            tileHintSeen[i] = false;
        }
        int count = 0;
        for (int layer = 4; layer >= 0; --layer) {
            for (int row = 0; row < 9; ++row) {
                for (int col = 0; col < 13; ++col) {
                    int topPos = row * 14 + col;
                    int bottomPos = (row + 1) * 14 + col;
                    if (board[layer][topPos] >= tileBase) {
                        boolean blocked = !(layer == 4 || board[layer + 1][topPos] == 0 && board[layer + 1][topPos + 1] == 0 && board[layer + 1][bottomPos] == 0 && board[layer + 1][bottomPos + 1] == 0);
                        if (!blocked && (col < 2 || col >= 12 || board[layer][topPos + 2] == 0 && board[layer][bottomPos + 2] == 0 || board[layer][topPos - 1] == 0 && board[layer][bottomPos - 1] == 0)) {
                            int tileType = normalizeTile(board[layer][topPos] - tileBase);
                            if (!tileHintSeen[tileType]) {
                                tileHintSeen[tileType] = true;
                            } else {
                                tileHintSeen[tileType] = false;
                                ++count;
                            }
                        }
                    }
                }
            }
        }
        return count;
    }

    //mezcla los tipos de fichas en posiciones aleatorias hasta haber pares usables
    private void shuffleBoard() {
        byte[] tileTypeBytes = new byte[42];
        for (int i = 0; i < 42; ++i) {
            tileTypeBytes[i] = 0;
        }
        Vector grid = new Vector();
        byte layer = 4;
        while (layer >= 0) {
            for (int diagStart = 0; diagStart < 23; ++diagStart) {
                byte xPos;
                for (xPos = (byte) (diagStart <= 10 ? 0 : diagStart - 10); diagStart - xPos >= 0 && xPos < 13; xPos = (byte) (xPos + 1)) {
                    if (diagStart - xPos >= 0 && xPos >= 0 && diagStart - xPos < 9 && xPos < 14) {
                        if (board[layer][(diagStart - xPos) * 14 + xPos] >= tileBase) {
                            ++tileTypeBytes[board[layer][(diagStart - xPos) * 14 + xPos] - tileBase];
                            board[layer][(diagStart - xPos) * 14 + xPos] = 1;
                        }
                    }
                }
            }
            --layer;
        }
        for (int i = 0; i < 42; ++i) {
            if (tileTypeBytes[i] > 0) {
                byte[] bd = new byte[]{(byte) i, tileTypeBytes[i]};
                grid.addElement(bd);
            }
        }
        for (layer = 4; layer >= 0; --layer) {
            for (int diagStart = 0; diagStart < 23; ++diagStart) {
                byte xPos;
                for (xPos = (byte) (diagStart <= 10 ? 0 : diagStart - 10); diagStart - xPos >= 0 && xPos < 13; xPos = (byte) (xPos + 1)) {
                    if (diagStart - xPos >= 0 && xPos >= 0 && diagStart - xPos < 9 && xPos < 14 && board[layer][(diagStart - xPos) * 14 + xPos] == 1) {
                        int randomIdx = Math.abs(randomInt(grid.size()));
                        byte[] tb = (byte[]) grid.elementAt(randomIdx);
                        board[layer][(diagStart - xPos) * 14 + xPos] = (byte) (tb[0] + tileBase);
                        --tb[1];
                        if (tb[1] <= 0) {
                            grid.removeElementAt(randomIdx);
                        }
                    }
                }
            }
        }
        if (countPairs() == 0) shuffleBoard();
        countPairs();
        shuffleActive = 1;
    }

    public final void keyPressed(int keyCode) {
        keyPad.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keyPad.keyReleased(keyCode);
    }

    private void handleKeys() {
        char kc;
        if (keyPad == null) return;

        while (keyPad.hasChar) {
            kc = keyPad.readChar();
            switch (keyPad.kind) {
                case 0: {
                    handleCheatKey(kc);
                    handleKeyPress(kc);
                    break;
                }
                case 1: {
                    handleKeyRelease(kc);
                    break;
                }
                default: {
                    continue;
                }
            }
            keyPad.kind = -100;
        }
    }

    private void handleKeyRelease(char kc) {
        switch (gameState) {
            case 1: {
                return;
            }
            case 2: {
                handleReleaseKey(kc);
                break;
            }
            default:
        }
    }

    private static void handleReleaseKey(char kc) {
        switch (kc) {
            case 3: {
                repeatLeft = false;
                return;
            }
            case 4: {
                repeatRight = false;
                return;
            }
            case 5: {
                repeatUp = false;
                return;
            }
            case 6: {
                repeatDown = false;
                break;
            }
            default:
        }
    }

    private void handleKeyPress(char kc) {
        switch (gameState) {
            case 0: {
                return;
            }
            case 1:
            case 7: {
                handleListKey(kc);
                return;
            }
            case 2: {
                handleGameKey(kc);
                return;
            }
            case 3: {
                handleResultsKey(kc);
                break;
            }
            case 6: {
                handleSplashKey(kc);
                return;
            }
            default:
        }
    }

    //pulsar fuego en la pantalla de presentacion abre el menu
    private static void handleSplashKey(char kc) {
        switch (kc) {
            case '\0':
            case '\u0002':
            case '5':
                gameState = 1;
                subState = 1;
                break;
            default:
        }
    }

    //gestiona teclas de navegacion en la lista de menu
    private void handleListKey(char keyChar) {
        if (tabLabels != null) {
            switch (keyChar) {
                case '\u0003':
                case '4': {
                    tabIndex = tabIndex - 1 >= 0 ? tabIndex - 1 : 0;
                    tabMode = tabModeA;
                    break;
                }
                case '\u0004':
                case '6': {
                    tabIndex = tabIndex + 1 < tabLabels.length ? tabIndex + 1 : tabLabels.length - 1;
                    tabMode = tabModeB;
                    break;
                }
                default:
            }
        }
        switch (keyChar) {
            case '\0':
            case '\u0002':
            case '5': {
                if (handleOptionSelect(selectedIndex)) {
                    return;
                }
                handleMenuItem(menuItems[selectedIndex]);
                break;
            }
            case '\u0001': {
                switch (gameState) {
                    case 1: {
                        if (stackTop >= 0) {
                            if (menuState == 2 || menuState == 1) {
                                tabMode = tabModeA;
                            }
                            if (menuState == 13) {
                                pageOffset = 0;
                                pageEnd = pageOffset + entriesPerPage - 1;
                                if (!loadAuthorList()) {
                                    enterState((byte) 0, (byte) 1);
                                    return;
                                }
                            }
                            popState();
                        }
                        break;
                    }
                    default:
                }
                return;
            }
            case '\u0003':
            case '4': {
                return;
            }
            case '\u0004':
            case '6': {
                return;
            }
            case '\u0005':
            case '2': {
                selectedIndex = selectedIndex - 1 >= 0 ? selectedIndex - 1 : 0;
                if (selectedIndex <= firstVisible) {
                    firstVisible = firstVisible - 1 >= 0 ? firstVisible - 1 : 0;
                    clampListWindow();
                }
                return;
            }
            case '\u0006':
            case '8': {
                selectedIndex = selectedIndex + 1 < menuItems.length ? selectedIndex + 1 : menuItems.length - 1;
                if (selectedIndex >= lastVisible && menuItems.length > lastVisible + 1) {
                    firstVisible = firstVisible + 1 < menuItems.length - visibleCount ? firstVisible + 1 : menuItems.length - visibleCount;
                    clampListWindow();
                }
                return;
            }
            default:
        }
    }

    //gestiona la seleccion de opcion en el menu activo
    private boolean handleOptionSelect(int itemIndex) {
        if (menuState == 1) {
            tabMode = tabIndex;
            selectedListItem = (byte) itemIndex;
            if (itemIndex < 15) {
                selectLevel(itemIndex);
            } else {
                Mid.loadSlots();
                tabMode = tabModeA;
                enterState((byte) 2, (byte) 5);
            }
            return true;
        }
        if (menuState == 2) {
            if (slotDeleteMode) {
                byte nextState;
                byte nextFlags;
                int confirm = DialogScreen.runScreen(1, 1, texts[113].toCharArray(), texts[86].toCharArray(), font, this, 3);
                if (confirm == 1) {
                    Mid.clearSlot(itemIndex);
                    slotDeleteMode = false;
                    nextState = 9;
                    nextFlags = 3;
                } else {
                    nextState = 0;
                    nextFlags = 1;
                }
                enterState(nextState, nextFlags);
            } else if (!slotNames[itemIndex].equals(Mid.emptySlot)) {
                selectLevel(itemIndex);
            }
            return true;
        }
        if (menuState == 10) {
            if (sendRequest(6, itemIndex)) {
                DialogScreen.runScreen(0, 1, texts[114].toCharArray(), texts[37].toCharArray(), font, this, 1);
                enterState((byte) 0, (byte) 1);
            }
            return true;
        }
        if (menuState == 11) {
            if (sendRequest(6, itemIndex)) {
                DialogScreen.runScreen(0, 1, texts[114].toCharArray(), texts[38].toCharArray(), font, this, 1);
                enterState((byte) 0, (byte) 1);
            }
            return true;
        }
        if (menuState == 12) {
            if (menuItems[itemIndex] != texts[111] && menuItems[itemIndex] != texts[112]) {
                selectedAuthor = itemIndex;
                pageOffset = 0;
                pageEnd = pageOffset + entriesPerPage - 1;
                if (sendRequest(12, selectedAuthor)) {
                    enterState((byte) 13, (byte) 5);
                }
            } else {
                int offset;
                if (menuItems[itemIndex] == texts[111]) {
                    offset = pageOffset - entriesPerPage;
                    if (offset <= 0) {
                        offset = 0;
                    }
                    pageOffset = offset;
                } else if (menuItems[itemIndex] == texts[112]) {
                    offset = pageOffset + entriesPerPage;
                    pageOffset = offset;
                } else {
                    return true;
                }
                pageEnd = pageOffset + entriesPerPage - 1;
                openAuthorList();
            }
            return true;
        }
        if (menuState == 13) {
            if (menuItems[itemIndex] != texts[111] && menuItems[itemIndex] != texts[112]) {
                if (sendRequest(6, itemIndex)) {
                    DialogScreen.runScreen(1, 1, texts[114].toCharArray(), texts[40].toCharArray(), font, this, 1);
                    enterState((byte) 0, (byte) 1);
                }
            } else {
                int offset;
                if (menuItems[itemIndex] == texts[111]) {
                    offset = pageOffset - entriesPerPage;
                    if (offset <= 0) {
                        offset = 0;
                    }
                    pageOffset = offset;
                } else if (menuItems[itemIndex] == texts[112]) {
                    offset = pageOffset + entriesPerPage;
                    pageOffset = offset;
                } else {
                    return true;
                }
                pageEnd = pageOffset + entriesPerPage - 1;
                openAuthorMaps();
            }
            return true;
        }
        return false;
    }

    private void selectLevel(int levelIndex) {
        selectedLevel = (byte) levelIndex;
        startLevel(selectedLevel);
    }

    //gestiona la opcion seleccionada en el menu
    private void handleMenuItem(String itemName) {
        if (menuState == 5) return;

        int textIndex = -1;
        for (int i = 0; i < menuItemIds[menuState].length; ++i) {
            if (!texts[menuItemIds[menuState][i]].equals(itemName)) continue;

            textIndex = menuItemIds[menuState][i];
            break;
        }
        if (textIndex == -1) {
            return;
        }
        switch (textIndex) {
            case 15: {
                enterState((byte) 1, (byte) 5);
                return;
            }
            case 17: {
                enterState((byte) 4, (byte) 5);
                return;
            }
            case 18: {
                enterState((byte) 8, (byte) 5);
                return;
            }
            case 20: {
                if (Mid.purchaseEnabled) {
                    try {
                        inDialog = true;
                        int result = DialogScreen.runScreen(1, 1, texts[53].toCharArray(), texts[20].toCharArray(), font, this, 3);
                        if (result == 1) {
                            openPurchaseUrl();
                        } else {
                            enterState((byte) 0, (byte) 1);
                        }
                    } catch (Exception ex) {
                        enterState((byte) 0, (byte) 1);
                    }
                    inDialog = false;
                    return;
                }
                inDialog = true;
                DialogScreen.runScreen(0, 1, texts[54].toCharArray(), texts[20].toCharArray(), font, this, 4);
                inDialog = false;
                break;
            }
            case 21: {
                enterState((byte) 7, (byte) 5);
                return;
            }
            case 22: {
                inDialog = true;
                DialogScreen.runScreen(0, 1, (texts[45] + "\n\nV." + Mid.version + texts[46]).toCharArray(), texts[22].toCharArray(), font, this, 4);
                inDialog = false;
                return;
            }
            case 23: {
                inDialog = true;
                smallFont.setAlign(1);
                int quitConfirm = DialogScreen.runScreen(1, 1, texts[55].toCharArray(), texts[23].toCharArray(), smallFont, this, 3);
                inDialog = false;
                if (quitConfirm == 1) {
                    running = false;
                    return;
                }
                break;
            }
            case 24: {
                if (hasSaveFile()) {
                    enterState((byte) 3, (byte) 5);
                    return;
                }
                gameState = 5;
                subState = 0;
                moveCursorUp(false);
                repeatUp = true;
                return;
            }
            case 26:
            case 27: {
                return;
            }
            case 30: {
                enterState((byte) 5, (byte) 5);
                return;
            }
            case 33: {
                if (ensureRegistered() && sendScore((byte) 1)) {
                    score = 0;
                    DialogScreen.runScreen(4, 1, texts[18].toCharArray(), texts[33].toCharArray(), font, this, 1);
                }
                return;
            }
            case 34: {
                if (ensureRegistered() && sendScore((byte) 0)) {
                    score = 0;
                    DialogScreen.runScreen(4, 1, texts[18].toCharArray(), texts[34].toCharArray(), font, this, 1);
                }
                return;
            }
            case 36: {
                if (findFreeSlot() != -1) {
                    enterState((byte) 9, (byte) 5);
                    return;
                }
                DialogScreen.runScreen(1, 1, texts[107].toCharArray(), texts[37].toCharArray(), font, this, 1);
                slotDeleteMode = true;
                Mid.loadSlots();
                tabMode = tabModeA;
                enterState((byte) 2, (byte) 3);
                return;
            }
            case 37: {
                if (sendRequest(10, -1)) {
                    enterState((byte) 10, (byte) 5);
                    return;
                }
                DialogScreen.runScreen(0, 1, texts[110].toCharArray(), texts[37].toCharArray(), font, this, 1);
                return;
            }
            case 38: {
                if (sendRequest(4, -1)) {
                    enterState((byte) 11, (byte) 5);
                    return;
                }
                DialogScreen.runScreen(1, 1, texts[110].toCharArray(), texts[38].toCharArray(), font, this, 1);
                return;
            }
            case 39: {
                pageOffset = 0;
                pageEnd = pageOffset + entriesPerPage - 1;
                openAuthorList();
                return;
            }
            case 40: {
                pageOffset = 0;
                pageEnd = pageOffset + entriesPerPage - 1;
                openAuthorMaps();
                return;
            }
            case 41: {
                DialogScreen.runScreen(0, 1, texts[43].toCharArray(), texts[41].toCharArray(), font, this, 4);
                return;
            }
            case 42: {
                DialogScreen.runScreen(0, 1, texts[44].toCharArray(), texts[42].toCharArray(), font, this, 4);
                return;
            }
            case 47: {
                gameState = 2;
                return;
            }
            case 48: {
                releaseGameImages();
                loadLobbyImages();
                gameState = 1;
                break;
            }
            case 86: {
                tabMode = tabModeA;
                enterState((byte) 2, (byte) 3);
                Mid.loadSlots();
                return;
            }
            default: {
                return;
            }
        }
        enterState((byte) 0, (byte) 1);
    }

    //abre la lista de mapas del usuario elegido
    private void openAuthorMaps() {
        if (sendRequest(12, selectedAuthor)) {
            if (mapNames == null) {
                DialogScreen.runScreen(0, 1, texts[110].toCharArray(), texts[40].toCharArray(), font, this, 1);
                return;
            }
            enterState((byte) 13, (byte) 5);
            return;
        }
        DialogScreen.runScreen(0, 1, texts[110].toCharArray(), texts[39].toCharArray(), font, this, 1);
    }

    private boolean loadAuthorList() {
        if (sendRequest(11, -1)) {
            if (authorNames == null) {
                DialogScreen.runScreen(0, 1, texts[106].toCharArray(), texts[39].toCharArray(), font, this, 1);
                return false;
            }
            return true;
        }
        return false;
    }

    //abre la lista de usuarios
    private void openAuthorList() {
        if (loadAuthorList()) {
            enterState((byte) 12, (byte) 5);
        }
    }

    //gestiona el ingreso de teclas durante el juego
    private void handleGameKey(char kc) {
        switch (kc) {
            case '\0':
            case '\u0002':
            case '5': {
                if (gameState == 2) {
                    if (subState == 1) {
                        updateSelection();
                        if (hintActive == 1) {
                            tileSprite.setState(1);
                        }
                    } else if (subState == 10) {
                        gameState = 2;
                        subState = 1;
                    }
                }
                break;
            }
            case '\u0001': {
                if (gameState == 2 && subState == 1) {
                    gameState = 7;
                    openPauseMenu();
                    cursorIndex = 0;
                }
                break;
            }
            case '\u0003':
            case '4': {
                if (gameState == 2 && subState == 1) {
                    moveCursorLeft(false);
                    repeatLeft = true;
                }
                break;
            }
            case '\u0004':
            case '6': {
                if (gameState == 2 && subState == 1) {
                    moveCursorRight(false);
                    repeatRight = true;
                }
                break;
            }
            case '\u0005':
            case '2': {
                switch (gameState) {
                    case 1:
                    case 5: {
                        --cursorIndex;
                        cursorIndex = cursorIndex == -1 ? 0 : cursorIndex;
                        if (cursorIndex <= menuItems.length - 1 - (visibleRows - 1) && pageStart > 0 && cursorIndex - pageStart == 0) {
                            --pageStart;
                        }
                        break;
                    }
                    case 2: {
                        if (subState == 1) {
                            moveCursorUp(false);
                            repeatUp = true;
                        }
                        break;
                    }
                    default:
                }
                break;
            }
            case '\u0006':
            case '8': {
                switch (gameState) {
                    case 1:
                    case 5: {
                        ++cursorIndex;
                        cursorIndex = cursorIndex == menuItems.length ? menuItems.length - 1 : cursorIndex;
                        if (cursorIndex >= visibleRows - 1 && pageStart < menuItems.length - 1 - (visibleRows - 1) && cursorIndex - pageStart == visibleRows - 1) {
                            ++pageStart;
                        }
                        break;
                    }
                    case 2: {
                        if (subState == 1) {
                            moveCursorDown(false);
                            repeatDown = true;
                        }
                        break;
                    }
                    default:
                }
                break;
            }
            case '#': {
                if (gameState == 2 && shuffleActive == 0) {
                    useShuffle();
                }
                break;
            }
            case '*': {
                if (gameState == 2 && hintActive == 0) {
                    useHint();
                }
                break;
            }
            case '0': {
                if (gameState == 2 && clockStopActive == 0) {
                    useClockStop();
                }
                break;
            }
            default:
        }
    }

    //gestiona teclas en la pantalla de resultados
    private void handleResultsKey(char keyChar) {
        switch (keyChar) {
            case '\0':
            case '\u0002':
            case '5': {
                if (gameState == 3) {
                    if (Mid.onlineEnabled && score != 0 && confirmAction(onlineTexts[0]) == 1 && ensureRegistered() && sendScore((byte) 1)) {
                        DialogScreen.runScreen(4, 1, texts[18].toCharArray(), texts[33].toCharArray(), font, this, 1);
                        score = 0;
                    }
                }
                leaveResults();
                break;
            }
            default:
        }
    }

    //detecta el codigo secreto
    private void handleCheatKey(char kc) {
        if (cheatUnlocked) return;
        if (kc == cheatCode[cheatIndex]) {
            ++cheatIndex;
            if (cheatIndex == cheatCode.length) {
                cheatUnlocked = true;
            } else {
                return;
            }
        }
        cheatIndex = 0;
    }

    public final void runLoop() {
        keyPad.reset();
        lastFrameMillis = System.currentTimeMillis();
        accumulatedTime = 0;
        running = true;
        while (running) {
            repaintNeeded = false;
            int pending = (int) (accumulatedTime + updateTimeDelta());
            while (true) {
                accumulatedTime = pending;
                if (accumulatedTime < 80 || !running) {
                    break;
                }
                repaintNeeded = true;
                updateFrame();
                pending = accumulatedTime - 80;
            }
            if (repaintNeeded) {
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        keyPad.reset();
    }

    public static long updateTimeDelta() {
        long now = System.currentTimeMillis();
        long dt = now - lastFrameMillis;
        lastFrameMillis = now;
        elapsedTotal += dt;
        if (dt > 2000) {
            pauseGame();
        }
        return dt < 160 ? dt : 160;
    }

    //genera el mazo de grupos de fichas; 34-37 y 38-41 cuentan como un solo grupo
    private void generateDeck() {
        int tile = 0;
        boolean[] tileExists = new boolean[42];
        int i;
        int remaining;
        for (i = 0; i < deckSets; ++i) {
            tile = randomInt(42);
            tile = tile < 0 ? tile * -1 : tile;
            while (tileExists[tile]) {
                tile = (tile + 1) % 42;
            }
            tileExists[tile] = true;
            if (38 <= tile && tile <= 41) {
                for (remaining = 38; remaining <= 41; ++remaining) {
                    tileExists[remaining] = true;
                }
            }
            if (34 <= tile && tile <= 37) {
                for (remaining = 34; remaining <= 37; ++remaining) {
                    tileExists[remaining] = true;
                }
            }
        }
        deck = new Vector(deckSets);
        for (i = 0; i < deckSets; ++i) {
            tile = randomInt(42);
            tile = tile < 0 ? tile * -1 : tile;
            while (!tileExists[tile]) {
                tile = (tile + 1) % 42;
            }
            if (38 <= tile && tile <= 41) {
                tile = 38;
                for (remaining = 38; remaining <= 41; ++remaining) {
                    tileExists[remaining] = false;
                }
            } else if (34 <= tile && tile <= 37) {
                tile = 34;
                for (remaining = 34; remaining <= 37; ++remaining) {
                    tileExists[remaining] = false;
                }
            } else {
                tileExists[tile] = false;
            }
            //tipo en los bits altos, fichas restantes del grupo en los 3 bits bajos
            tile = (tile << 3) + 4;
            deck.addElement(new Short((short) tile));
        }
        tilesLeft = deckSets * 4 + fixedTiles;
    }

    //toma una ficha aleatoria del mazo
    private short drawDeckTile() {
        int index = randomInt(deck.size());
        index = index < 0 ? index * -1 : index;
        short entry = ((Short) deck.elementAt(index)).shortValue();
        int remainingPairs = entry & 7;
        short realTile = (short) (entry >> 3 != 38 && entry >> 3 != 34 ? entry >> 3 : (entry >> 3) + (remainingPairs - 1));
        if (--remainingPairs > 0) {
            deck.setElementAt(new Short((short) (entry - 1)), index);
        } else {
            deck.removeElementAt(index);
        }
        return realTile;
    }

    //rellena con fichas aleatorias los huecos marcados con 1
    private void fillBoard() {
        generateDeck();
        for (int i = 4; i >= 0; --i) {
            for (int iso_i = 0; iso_i < 23; ++iso_i) {
                int iso_j = iso_i <= 10 ? 0 : iso_i - 10;
                while (iso_i - iso_j >= 0 && iso_j < 13) {
                    if (iso_i - iso_j >= 0 && iso_j >= 0 && iso_i - iso_j < 9 && iso_j < 14 && board[i][(iso_i - iso_j) * 14 + iso_j] == 1) {
                        board[i][(iso_i - iso_j) * 14 + iso_j] = (byte) (drawDeckTile() + 3);
                    }
                    ++iso_j;
                }
            }
        }
    }

    //cuenta las fichas del mapa y marca con 2 las celdas que ocupa cada ficha
    private void countTiles() {
        int remaining = 0;
        fixedTiles = 0;
        for (int layer = 0; layer < 5; ++layer) {
            for (int row = 0; row < 9; ++row) {
                for (int col = 0; col < 13; ++col) {
                    if (board[layer][row * 14 + col] != 1 && board[layer][row * 14 + col] < 3) continue;
                    if (board[layer][row * 14 + col] == 1) {
                        ++remaining;
                    } else if (board[layer][row * 14 + col] >= 3) {
                        ++fixedTiles;
                    }
                    board[layer][(row + 1) * 14 + col] = 2;
                    board[layer][(row + 1) * 14 + col + 1] = 2;
                    board[layer][row * 14 + col + 1] = 2;
                }
            }
        }
        if (totalTiles == 0) {
            totalTiles = remaining;
            deckSets = remaining / 4;
        }
    }

    public static String[] split(String source, char delimiter) {
        Vector result = new Vector();
        int start = 0;
        int offset = source.indexOf(delimiter);
        while (offset >= 0) {
            String field = source.substring(start, offset);
            if (field.equals("")) {
                field = null;
            }
            result.addElement(field);
            start = offset + 1;
            offset = source.indexOf(delimiter, start);
        }
        String field = source.substring(start, source.length());
        if (field.equals("")) {
            field = null;
        }
        result.addElement(field);
        String[] strings = new String[result.size()];
        for (int i = 0; i < strings.length; ++i) {
            strings[i] = (String) result.elementAt(i);
        }
        return strings;
    }

    private void writeScore(byte slot, DataOutputStream dos) throws IOException {
        int computed;
        dos.writeByte(slot);
        NetworkTask.collectStats();
        NetworkTask.writeStats(dos);
        dos.writeByte(5);
        dos.write(Mid.toBytes(Mid.deviceId));
        dos.write(Mid.toBytes(Mid.version));
        if (score > 0) {
            if (tabMode == tabModeA) {
                if (!doubleBonus) {
                    computed = score * (levelTier[selectedLevel] + 1) - hintUses * penaltyPerHint - shuffleUses * penaltyPerShuffle - clockStopUses * penaltyPerClockStop + bonusPoints;
                } else {
                    computed = score * (levelTier[selectedLevel] + 1) * 2 - hintUses * penaltyPerHint - shuffleUses * penaltyPerShuffle - clockStopUses * penaltyPerClockStop + bonusPoints;
                }
            } else if (livesLeft < 3) {
                computed = score * (levelTier[selectedLevel] + 1) - hintUses * penaltyPerHint - shuffleUses * penaltyPerShuffle - clockStopUses * penaltyPerClockStop + bonusPoints;
            } else {
                computed = score * (levelTier[selectedLevel] + 1) * 2 - hintUses * penaltyPerHint - shuffleUses * penaltyPerShuffle - clockStopUses * penaltyPerClockStop + bonusPoints;
            }
        } else {
            computed = 0;
        }
        score = computed;
        dos.writeInt(score);
    }

    private boolean readHighScores(ByteArrayInputStream loadedStream) throws IOException {
        DataInputStream dis = new DataInputStream(loadedStream);
        byte count = dis.readByte();
        if (count == 0) {
            highScores = new HighScoreRecord[0];
        }
        if (count != 0) {
            highlightRank = dis.readInt();
            highScores = new HighScoreRecord[count];
            for (int i = 0; i < highScores.length; ++i) {
                highScores[i] = new HighScoreRecord();
                highScores[i].score = dis.readInt();
                highScores[i].name = Mid.readString(loadedStream).toUpperCase();
                byte[] countryBytes = new byte[3];
                dis.read(countryBytes);
                highScores[i].country = new String(countryBytes);
                highScores[i].recordTime = dis.readLong();
                highScores[i].rank = dis.readInt();
            }
        }
        return true;
    }

    private int confirmAction(String msg) {
        return DialogScreen.runScreen(1, 1, msg.toCharArray(), texts[18].toCharArray(), font, this, 3);
    }

    private void connectTo(String connectMsg, Thread thread) throws Exception {
        DialogScreen.runAndWait(connectMsg.toCharArray(), texts[18].toCharArray(), font, thread, this);
    }

    private void showError(String errMsg) {
        DialogScreen.runScreen(0, 1, errMsg.toCharArray(), texts[18].toCharArray(), font, this, 1);
    }

    private String requestText(String qMsg, int keyMask, int maxLength) {
        return DialogScreen.runTextDialog(qMsg.toCharArray(), texts[18].toCharArray(), font, this, keyMask, maxLength);
    }

    //cierra los flujos y la conexion de una tarea de red
    private static void closeTask(NetworkTask task) {
        if (task != null && task.input != null) {
            try {
                task.input.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (task != null && task.connection != null) {
            try {
                task.connection.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        System.gc();
    }

    //comprueba que el usuario tiene codigo; si no, lo solicita al servidor
    private boolean ensureRegistered() {
        if (!Mid.userCode.equals("")) {
            return true;
        }
        if (confirmAction(onlineTexts[2]) == 2) {
            return false;
        }
        NetworkTask task = null;
        request: {
            try {
                boolean done = false;
                do {
                    if (done) {
                        break request;
                    }
                    task = new NetworkTask(3, new ByteArrayOutputStream());
                    Thread thread = new Thread(task);
                    thread.start();
                    connectTo(onlineTexts[8], thread);
                    if (task.status == 0) {
                        closeTask(task);
                        return enterCode();
                    }
                    done = handleStatus(task);
                    closeTask(task);
                } while (Mid.userCode.equals(""));
                Mid.saveSettings();
                return true;
            } catch (Exception ex) {
                showError("-1: " + onlineTexts[7]);
                closeTask(task);
                return false;
            }
        }
        closeTask(task);
        return false;
    }

    private boolean enterCode() {
        Mid.pendingCode = requestText(onlineTexts[5], 3, 14);
        if (!Mid.pendingCode.equals("")) {
            return registerCode();
        }
        return false;
    }

    //envia el codigo introducido al servidor
    private boolean registerCode() {
        NetworkTask task = null;
        try {
            boolean done = false;
            while (!done) {
                task = new NetworkTask(2, new ByteArrayOutputStream());
                Thread thread = new Thread(task);
                task.output.write(Mid.pendingCode.getBytes());
                thread.start();
                connectTo(onlineTexts[6], thread);
                if (task.status == 0) {
                    Mid.userCode = Mid.pendingCode;
                    Mid.saveSettings();
                    closeTask(task);
                    return true;
                }
                done = handleStatus(task);
                closeTask(task);
            }
        } catch (Exception ex) {
            showError("-2: " + onlineTexts[7]);
            closeTask(task);
            return false;
        }
        closeTask(task);
        return false;
    }

    //envia una peticion al servidor y procesa la respuesta segun su tipo
    private boolean sendRequest(int type, int index) {
        if (!ensureRegistered()) {
            return false;
        }
        NetworkTask task = null;
        try {
            boolean done = false;
            while (!done) {
                task = new NetworkTask(type, new ByteArrayOutputStream());
                Thread thread = new Thread(task);
                DataOutputStream dos = new DataOutputStream(task.output);
                try {
                    switch (type) {
                        case 4:
                            writeRankingRequest(dos);
                            break;
                        case 6:
                            writeDownloadRequest(dos, index);
                            break;
                        case 10:
                            writeTopRequest(dos);
                            break;
                        case 11:
                            authorNames = null;
                            writeUserListRequest(dos);
                            break;
                        case 12:
                            mapNames = null;
                            writeUserLevelsRequest(dos, index);
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                    return false;
                }
                thread.start();
                connectTo(onlineTexts[6], thread);
                dos.close();
                if (task.status == 0) {
                    DataInputStream dis = new DataInputStream(task.input);
                    switch (type) {
                        case 4:
                            readRanking(dis);
                            break;
                        case 6:
                            readDownload(dis, mapNames[index]);
                            break;
                        case 10:
                            readTopList(dis);
                            break;
                        case 11:
                            readUserList(dis);
                            break;
                        case 12:
                            readUserLevels(dis);
                            break;
                        default:
                            break;
                    }
                    closeTask(task);
                    return true;
                }
                done = handleStatus(task);
                closeTask(task);
            }
        } catch (Exception ex) {
            showError("-8: " + onlineTexts[7]);
            closeTask(task);
            return false;
        }
        closeTask(task);
        return false;
    }

    private static void writeTopRequest(DataOutputStream dos) throws IOException {
        dos.write(10);
        dos.write(1);
        dos.writeInt(20);
    }

    private void readTopList(DataInputStream dis) throws IOException {
        dis.available();
        byte count = dis.readByte();
        mapAuthors = new String[count];
        mapNames = new String[count];
        mapIds = new int[count];
        mapFlags = new byte[count];
        for (int i = 0; i < count; ++i) {
            mapAuthors[i] = Mid.readString(dis).toUpperCase();
            mapIds[i] = dis.readInt();
            mapNames[i] = Mid.readString(dis).toUpperCase();
            mapFlags[i] = dis.readByte();
        }
    }

    private void writeDownloadRequest(DataOutputStream dos, int index) throws IOException {
        dos.write(6);
        dos.writeInt(mapIds[index]);
    }

    //lee el mapa descargado y lo guarda en el primer hueco libre
    private void readDownload(DataInputStream dis, String name) throws IOException {
        int length = dis.readInt();
        byte[] data = readBlock(dis, length);
        Mid.storeSlot(findFreeSlot(), data, name);
    }

    //lee length bytes en bloques, reservando memoria solo para lo recibido
    private static byte[] readBlock(DataInputStream dis, int length) throws IOException {
        if (length < 0) {
            throw new IOException();
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(length, 4096));
        byte[] buffer = new byte[Math.min(length, 1024)];
        int remaining = length;
        while (remaining > 0) {
            int n = dis.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n == -1) {
                throw new EOFException();
            }
            baos.write(buffer, 0, n);
            remaining -= n;
        }
        return baos.toByteArray();
    }

    private static int findFreeSlot() {
        Mid.loadSlots();
        for (int i = 0; i < 5; ++i) {
            if (slotNames[i].equals(Mid.emptySlot)) {
                return i;
            }
        }
        return -1;
    }

    private void writeUserListRequest(DataOutputStream dos) throws IOException {
        dos.write(11);
        dos.write(1);
        dos.writeInt(pageOffset);
        dos.writeInt(pageEnd);
    }

    private void readUserList(DataInputStream dis) throws IOException {
        dis.available();
        byte count = dis.readByte();
        String[] names = new String[count];
        if (count == 0) {
            return;
        }
        for (int i = 0; i < count; ++i) {
            names[i] = Mid.readString(dis).toUpperCase();
        }
        hasNextPage = dis.readBoolean();
        authorNames = addPageNames(names);
    }

    //anade las entradas de pagina anterior y siguiente a la lista
    private String[] addPageNames(String[] names) {
        String[] result = new String[names.length + (pageOffset > 0 ? 1 : 0) + (hasNextPage ? 1 : 0)];
        int pos = 0;
        if (pageOffset > 0) {
            result[0] = texts[111];
            pos++;
        }
        for (int i = 0; i < names.length; ++i, ++pos) {
            result[pos] = names[i];
        }
        if (hasNextPage) {
            result[pos] = texts[112];
        }
        return result;
    }

    private byte[] addPageFlags(byte[] flags) {
        byte[] result = new byte[flags.length + (pageOffset > 0 ? 1 : 0) + (hasNextPage ? 1 : 0)];
        int pos = 0;
        if (pageOffset > 0) {
            result[0] = -1;
            pos++;
        }
        for (byte i = 0; i < flags.length; ++i, ++pos) {
            result[pos] = flags[i];
        }
        if (hasNextPage) {
            result[pos] = -1;
        }
        return result;
    }

    private int[] addPageIds(int[] values) {
        int[] result = new int[values.length + (pageOffset > 0 ? 1 : 0) + (hasNextPage ? 1 : 0)];
        int pos = 0;
        if (pageOffset > 0) {
            result[0] = -1;
            pos++;
        }
        for (int i = 0; i < values.length; ++i, ++pos) {
            result[pos] = values[i];
        }
        if (hasNextPage) {
            result[pos] = -1;
        }
        return result;
    }

    private void writeUserLevelsRequest(DataOutputStream dos, int index) throws IOException {
        dos.write(12);
        dos.write(Mid.toBytes(authorNames[index]));
        dos.write(1);
        dos.writeInt(pageOffset);
        dos.writeInt(pageEnd);
    }

    private void readUserLevels(DataInputStream dis) throws IOException {
        dis.available();
        byte count = dis.readByte();
        if (count == 0) {
            return;
        }
        String[] names = new String[count];
        byte[] flags = new byte[count];
        int[] ids = new int[count];
        for (int i = 0; i < count; ++i) {
            ids[i] = dis.readInt();
            names[i] = Mid.readString(dis).toUpperCase();
            flags[i] = dis.readByte();
        }
        hasNextPage = dis.readBoolean();
        mapIds = addPageIds(ids);
        mapNames = addPageNames(names);
        mapFlags = addPageFlags(flags);
    }

    private static void writeRankingRequest(DataOutputStream dos) throws IOException {
        dos.write(4);
        dos.write(1);
        dos.writeInt(20);
    }

    private void readRanking(DataInputStream dis) throws IOException {
        dis.available();
        byte count = dis.readByte();
        mapAuthors = new String[count];
        mapIds = new int[count];
        mapNames = new String[count];
        mapFlags = new byte[count];
        rankStats = new int[count];
        for (int i = 0; i < count; ++i) {
            mapAuthors[i] = Mid.readString(dis).toUpperCase();
            mapIds[i] = dis.readInt();
            mapNames[i] = Mid.readString(dis).toUpperCase();
            mapFlags[i] = dis.readByte();
            rankStats[i] = dis.readInt();
        }
    }

    //envia la puntuacion de la partida y lee la tabla de puntuaciones
    private boolean sendScore(byte mode) {
        NetworkTask task = null;
        try {
            boolean done = false;
            while (!done) {
                task = new NetworkTask(0, new ByteArrayOutputStream());
                Thread thread = new Thread(task);
                DataOutputStream dos = new DataOutputStream(task.output);
                writeScore(mode, dos);
                thread.start();
                connectTo(onlineTexts[6], thread);
                dos.close();
                if (task.status == 0) {
                    boolean result = readHighScores(task.input);
                    closeTask(task);
                    return result;
                }
                done = handleStatus(task);
                closeTask(task);
            }
        } catch (Exception ex) {
            showError("-3: " + onlineTexts[7]);
            closeTask(task);
            return false;
        }
        closeTask(task);
        return false;
    }

    //trata el estado de error de una tarea de red; devuelve true si hay que dejar de reintentar
    private boolean handleStatus(NetworkTask task) throws Exception {
        switch (task.status) {
            case 1:
                showError(onlineTexts[9]);
                return true;
            case 2: {
                showError(onlineTexts[10]);
                enterCode();
                return true;
            }
            case 3: {
                Mid.pendingCode = Mid.readString(task.input).toUpperCase();
                if (confirmAction(onlineTexts[11] + " " + Mid.pendingCode) == 2) {
                    enterCode();
                    return true;
                }
                break;
            }
            case 4:
                Mid.userCode = Mid.readString(task.input).toUpperCase();
                Mid.saveSettings();
                showError(onlineTexts[13] + " " + Mid.userCode);
                return true;
            case 5:
                showError(onlineTexts[12]);
                Mid.pendingCode = "";
                return true;
            case 6: {
                if (confirmAction(String.valueOf((byte) task.input.read()) + ": " + onlineTexts[7] + ". " + onlineTexts[14]) == 2) {
                    return true;
                }
                break;
            }
            default: {
                if (confirmAction(onlineTexts[7] + ". " + onlineTexts[14]) == 2) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private static void openPurchaseUrl() throws Exception {
        int code = Integer.parseInt(Mid.purchaseData.substring(0, 3));
        byte[] data = hexToBytes(Mid.purchaseData.substring(3));
        ByteArrayOutputStream boutd = new ByteArrayOutputStream();
        DataOutputStream doutd = new DataOutputStream(boutd);
        doutd.writeShort(code);
        doutd.write(data);
        doutd.write(102);
        doutd.write(1);
        doutd.writeInt(1001);
        String body = Mid.encode(Mid.encrypt(boutd.toByteArray()), false);
        Mid.instance.platformRequest(Mid.purchaseUrl + "?dat=" + body);
        running = false;
    }

    private static byte[] hexToBytes(String hexStr) {
        byte[] bytes = new byte[hexStr.length() / 2];
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = (byte) Integer.parseInt(hexStr.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private int randomInt(int bound) {
        return random.nextInt() % bound;
    }

    private static int tierOfTile(int tile) {
        return (tile < 0 || tile > 8) ? ((tile < 9 || tile > 17) ? ((tile < 18 || tile > 26) ? ((tile < 27 || tile > 29) ? ((tile < 30 || tile > 33) ? ((tile < 34 || tile > 37) ? ((tile < 38 || tile > 41) ? -1 : 6) : 5) : 4) : 3) : 2) : 1) : 0;
    }

    //suma puntuacion y actualiza combo
    private void addScore(int tile) {
        int points = 0;
        int tierNow = tierOfTile(tile);
        int tierLast = tierOfTile(lastTile);
        lastTile = tile;
        if (tierNow == tierLast) {
            ++comboCount;
            if (comboCount > 4) {
                comboCount = 4;
            }
        } else {
            comboCount = 1;
        }
        switch (tierNow) {
            case 0: {
                points = (tile + 1) * comboCount * 2;
                break;
            }
            case 1: {
                points = (tile + 1 - 9) * comboCount * 2;
                break;
            }
            case 2: {
                points = (tile + 1 - 18) * comboCount * 2;
                break;
            }
            case 3:
            case 4:
            case 5:
            case 6: {
                points += 10;
                break;
            }
            default:
        }
        if ((tierNow == 3 || tierNow == 4 || tierNow == 5 || tierNow == 6) && comboCount == 4) {
            points += 100;
        }
        lastScore = points;
        if (tabMode == tabModeB) {
            if (livesComboCount == 0) {
                ++livesComboCount;
            } else if (tierNow != tierLast) {
                livesComboCount = 1;
            } else {
                ++livesComboCount;
                if (livesComboCount >= 4) {
                    lastScore = 100;
                    score += lastScore;
                    livesComboCount = 0;
                }
            }
        }
        if (tabMode == tabModeA && subState == 1) {
            doubleBonus = levelTier[selectedLevel] == 0 ? minutes > 4 : (levelTier[selectedLevel] == 1 ? minutes > 6 : (levelTier[selectedLevel] == 2 ? minutes > 7 : false));
        }
        score += points;
    }

    public MahjongCanvas() {
        setFullScreen(true);
    }
}

class HighScoreRecord {
    public int score;
    public String country;
    public String name;
    public long recordTime;
    public int rank;
}
