/*
 * Drives a full-screen MIDP game in which a UFO lowers a beam to lift walking sheep, and sometimes
 * unwanted bulls, while flying Meteor projectiles drain its energy. The same class also runs the
 * logos, loading, menus, options, tutorial, credits, high-score entry and end screen. The
 * constructor loads settings, builds shared objects and starts a thread on run, which ticks every
 * 85 ms: it dispatches on state and subState to read input, move and collide objects and switch
 * screens, then repaints synchronously so that paint draws that same state. Key events only set
 * and clear bits in keyState and keyHeld, and the loop consumes them. All data is static and
 * shared by the loop, paint and the helpers; one RMS record holds flags, language and the five
 * high scores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class UfoCanvas extends Canvas implements Runnable {
    
    /**
     * Indexed by energy (0 to 5). drawEnergyBar paints every lit segment in energyColors[energy],
     * so the whole bar changes colour as energy falls, and entry 0 fills the unlit segments.
     * Tutorial page 5 reuses the table with a simulated count.
     */
    static final int[] energyColors = new int[]{3355443, 16711680, 16755200, 16776960, 11206400, 65280};
    
    /**
     * Pairs of x, y for fixed text lines. Entries 0 to 3 place the four endTexts lines in
     * drawEndScreen, and entries 4 to 11 place the eight creditTexts lines in drawCredits.
     */
    static final short[][] textPositions = new short[][]{/*final*/{88, 63}, {88, 78}, {88, 88}, {88, 103}, /*créditos*/{88, 38}, {88, 48}, {88, 63}, {88, 73}, {88, 93}, {88, 103}, {88, 123}, {88, 133}};

    /**
     * Seeded from the clock, so each run rolls differently. Every random helper below draws from
     * this single generator.
     */
    static Random random = new Random(System.currentTimeMillis());
    
    /**
     * Holds the Graphics handed to the current paint call. The static draw helpers all use it, so
     * they may only run from inside paint.
     */
    static Graphics graphics;
    
    private Thread gameThread;
    
    /**
     * Ends the run loop when set, either by the quit menu item or by any key on an error screen.
     * Once the loop exits, run calls destroyApp(true).
     */
    static boolean stopped;
    
    /**
     * True while paint is drawing, so a paint call that arrives meanwhile returns without drawing.
     * It is volatile so that each thread calling paint sees the latest value.
     */
    volatile boolean painting;
    
    /**
     * Set by hideNotify. The next loop frame clears both keyState and this flag, so no key bit set
     * before the canvas was hidden carries on afterwards.
     */
    static boolean hidden;
    
    /**
     * Current screen as read by run and paint: 0 play, 1, 2 and 30 the logos, 3 loading, 4 top
     * menu, 5 in-game menu, 6 options, 7 world select, 8 high scores, 9 tutorial, 10 credits, 11
     * game over, 12 end screen, 13 level intro, 20 and 21 error screens. Use setState for moves
     * that must be undoable through previousState.
     */
    static byte state;
    /**
     * Written only by setState. restorePreviousState goes back to it from options, credits and the
     * tutorial, so each of those screens returns to whichever menu opened it.
     */
    static byte previousState;
    /**
     * Step within the current state. In play, 0 is normal flight, 1 the descent into the scene and
     * 2 the exit after the last sheep. In the level intro, 0 to 3 sequence the stamp, load, wait
     * and fly-past. In the tutorial, -1 is setup, 0 to 7 are the pages and 8 is the exit. While
     * loading, it is the next resource index. updateMeteors activates projectiles only while this
     * is 0.
     */
    static byte subState;
    
    /**
     * Cycles 0 to 5, one step per frame through advanceFrame. Halved, it gives the 0 to 2 px bob
     * of the corner arrows.
     */
    static byte frameCounter;
    
    static Menu menu;
    static MessageBox messageBox;
    static TextDrawer textDrawer;
    static HudBar hud;
    
    /**
     * Row used in every text table, following the order of their inline labels (0 to 6).
     * resetSettings picks it from the locale, and cycleLanguage steps it through
     * Menu.languageNames.
     */
    static byte languageIndex;
    
    /**
     * Null when opening failed, in which case the constructor shows state 21. readSettings and
     * writeRecord only use the first record the enumeration returns.
     */
    static RecordStore recordStore;
    
    /**
     * The main menu's first reachable item: 1 keeps Load Game out of reach until a world has been
     * finished, then 0.
     */
    static byte firstMenuItem;
    /**
     * 1 means on and 0 means off. Gameplay checks these before its playMusic and vibrate calls,
     * and both are stored as bytes in the record.
     */
    static byte soundOn;
    static byte vibrateOn;
    
    /**
     * keyPressed sets keyHeld and one bit per key in keyState, while keyReleased clears only that
     * bit. The loop reads keyHeld with keyState 0 as all keys up and clears keyHeld at that point.
     * Menu handlers zero keyState after acting, so a single press acts only once.
     */
    static boolean keyHeld;
    static int keyState;
    
    /**
     * lastFrameTime paces the 85 ms frame. stateStartTime times the logo screens, pauseStartTime
     * times the 1.5 s wait of the level intro, and lastAnimTime gates wobble to one step per 100
     * ms.
     */
    static long lastFrameTime;
    static long stateStartTime;
    static long pauseStartTime;
    static long lastAnimTime;
    /**
     * Gates updateBidonAnim to one frame step per 100 ms.
     */
    static long bidonFrameTime;
    
    /**
     * world (0 to 5, with 5 the bonus world) and level (0 to 3) give the scene index world * 4 +
     * level. That index selects rows of levelParams, worldColors and sceneLayout; for example,
     * world 2 level 1 uses row 9.
     */
    static byte world;
    static byte level;
    /**
     * Highlighted row on the world select screen. Only rows up to unlockedWorld + 1 start a game.
     */
    static byte menuSelection;
    
    /**
     * Set when a hit leaves energy at 0. From then on, spent projectiles are not replaced and
     * updateExplosions runs each frame until the game over screen appears.
     */
    static boolean crashed;
    /**
     * Play in the bonus world: collected sheep and landed bulls get flyOff, and the level never
     * ends by sheep count.
     */
    static boolean bonusMode;
    
    /**
     * Animation counter for the tutorial picture box, reset to 0 on every page change. It wraps at
     * Meteor.FRAMES, 30 or 3 depending on the page.
     */
    static byte animFrame;
    
    /**
     * Index of the highest world finished, stored in the record. World select allows every world
     * up to one past it.
     */
    static byte unlockedWorld;
    /**
     * 1 once world 4 has been finished. It adds the sixth row to world select and is persisted.
     */
    static byte bonusUnlocked;
    static byte extraFlag;
    
    /**
     * True while the name for a new high score is being edited in state 8. scoreRank is that
     * entry's row (0 is best), and nameCursor is the edited letter, where 10 means the OK field.
     */
    static boolean enteringName;
    static int scoreRank;
    static byte nameCursor;
    
    /**
     * alphabet indices for the ten name letters being edited. insertHighScore resets them to 'A'
     * followed by nine spaces (index 37).
     */
    static final byte[] nameLetters = new byte[]{0, 37, 37, 37, 37, 37, 37, 37, 37, 37, -1};
    /**
     * Thirty-eight symbols. changeNameLetter wraps between index 0 and 37, so that bound must
     * follow this length. The last entry is a space, which the trim in readSettings removes from
     * saved names.
     */
    static final String[] alphabet = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "X", "Y", "Z", "0", "1", "2", "3",
            "4", "5", "6", "7", "8", "9", "-", ".", " "};
    
    /**
     * Blink phase of the edited row and letter: shown for 500 ms, hidden for 250 ms, timed from
     * blinkTime by updateBlink.
     */
    static boolean nameBlink;
    static long blinkTime;
    
    /**
     * Centre of the UFO sprite. Hit tests use ufoHalfWidth and ufoHalfHeight around it, and the
     * beam hangs down from playerY.
     */
    static short playerX;
    static short playerY;
    
    /**
     * Position saved when the in-game menu opens and restored on resume, because the tutorial
     * reachable from that menu moves the UFO.
     */
    static short savedX;
    static short savedY;
    
    /**
     * Column in the 27 px wide ufoImage strip: 0 to 3 cycle while idle, 4 is set while moving
     * right and 5 while moving left.
     */
    static byte ufoFrame;
    static byte wobbleIndex;

    /**
     * Vertical nudges applied one per idle wobble step. They sum to 0, so a full cycle of eight
     * steps returns the UFO to its starting height, and wobble can finish a partial cycle by
     * adding the remaining offsets.
     */
    static byte[] wobbleOffsets = new byte[]{(byte) -1, (byte) 0, (byte) -1, (byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0};
    
    /**
     * 0 means no input, 1 left or up, 2 right or down. While a direction is 0, moveUfo decays that
     * axis's velocity by 1 per frame; otherwise applyAcceleration changes it.
     */
    static short moveDirX;
    static short moveDirY;
    
    /**
     * Pixels moved per frame. approach keeps these within -6..6 under input, but hits set ±9 and
     * clampToScreen sets other values, which decelerate then winds down.
     */
    static short velocityX;
    static short velocityY;
    
    /**
     * Remaining hits, from 0 to 5. A hit that leaves 0 starts the crash, and catching the bidon
     * adds 2, capped at 5.
     */
    static short energy;
    /**
     * Capped at 999999 by addScore, so every score fits the six characters reserved per score in
     * the record.
     */
    static int score;
    
    /**
     * One counter per explosion slot (the four UFO corners, then its centre), with -1 meaning
     * idle. enterLevel recreates the array for each level.
     */
    static byte[] explosionFrames;
    static byte explosionCount;
    /**
     * comboActive shows the combo art while the play loop advances comboTimer each frame. The flag
     * clears once the timer passes 18, about 19 frames in all.
     */
    static boolean comboActive;
    static byte comboTimer;
    
    /**
     * sheepCaughtThisFrame counts the sheep collected in one updateSheep pass. Two or more form a
     * combo, whose size comboSheep keeps for drawComboText.
     */
    static int sheepCaughtThisFrame;
    static int comboSheep;
    
    /**
     * The bidon crosses the screen at y 20 while bidonActive is true. bidonSpawned limits it to
     * one launch per level outside bonus mode.
     */
    static boolean bidonActive;
    static short bidonX;
    static short bidonY;
    static short bidonVelX;
    static boolean bidonSpawned;
    
    /**
     * Maps the 8-step bidonFrame counter to one of three 15 px frames of bidonImage.
     */
    static byte[] bidonFrameTable = new byte[]{(byte) 0, (byte) 0, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 2, (byte) 2};
    /**
     * Index into bidonFrameTable, advanced every 100 ms.
     */
    static byte bidonFrame;
    
    /**
     * beamHeight is the beam's length below playerY: 9 when retracted and 64 at full reach.
     * beamSpeed is +6 while extending, -6 while retracting and 0 at rest.
     */
    static short beamHeight;
    static short beamSpeed;
    static boolean beamActive;
    
    /**
     * Rebuilt for each level by spawnSheep or createSheep. Indices stay fixed during the level
     * because drawOrder refers to them.
     */
    static Sheep[] sheep;
    static Bull[] bulls;
    
    /**
     * One [kind, index] pair per animal, where kind 0 is a sheep, 1 a bull and -1 empty.
     * drawAnimals paints in this order, so later entries cover earlier ones.
     */
    static byte[][] drawOrder;
    
    /**
     * Sized by entry 2 of the levelParams row. Slots are replaced in place by newMeteor once a
     * flight and its splash have ended.
     */
    static Meteor[] meteors;
    
    /**
     * Bubble plume of world 3: its offset from the bubbleRect origin, its frame, and whether it is
     * rising. bubbleStartTime marks the start of the 3 s pause between rises.
     */
    static short bubbleX;
    static short bubbleY;
    static short bubbleFrame;
    static boolean bubblesActive;
    static long bubbleStartTime;
    
    /**
     * Sprite half sizes and hit offsets in pixels, set once by initConstants. Together with the
     * cell sizes in the draw methods (24 x 17 sheep, 29 x 20 bulls, 27 x 20 UFO, 15 x 14 bidon, 17
     * x 17 splash), they define every hit box and clip.
     */
    static int sheepOffsetX;
    static int sheepOffsetY;
    static int sheepSpreadX;
    static int ufoHalfWidth;
    static int ufoHalfHeight;
    static int bullOffsetX;
    static int bullOffsetY;
    static int bullSpreadX;
    static int beamHalfWidth;
    static int bidonOffsetX;
    static int bidonOffsetY;
    static int bidonHitX;
    static int bidonHitY;
    static int comboOffsetX;
    static int comboOffsetY;
    static int splashOffset;
    
    /**
     * Rectangle in which animals are placed, derived by initConstants from the screen size and the
     * sheep offsets.
     */
    static int minSpawnX;
    static int maxSpawnX;
    static int minSpawnY;
    static int maxSpawnY;
    
    /**
     * Images are loaded on demand, and several are dropped again: the logos after the intro, the
     * world select buttons, the game over and end pictures after their screens, and the world art
     * on each change of world.
     */
    static Image logoA;
    static Image logoB;
    static Image logoC;
    static Image titleImage;
    static Image ufoImage;
    static Image hookImage;
    static Image sheepImage;
    static Image bullImage;
    static Image bidonImage;
    static Image meteorImage;
    static Image splashImage;
    static Image comboImage;
    static Image earthImage;
    static Image menuButtonImage;
    static Image endScreenImage;
    static Image buttonsImage;
    static Image gameOverImage;
    static Image bubblesImage;
    /**
     * levelImages holds the current world's background pieces, placed by worldLayout. objectImages
     * holds the scene object sheets, indexed like objectRects and null where objectLoadTable skips
     * a sheet.
     */
    static Image[] levelImages;
    static Image[] objectImages;
    
    /**
     * One row per language in languageIndex order, with eight pages each. The tutorial state shows
     * them one page at a time through MessageBox.
     */
    static final String[][] tutorialTexts = new String[][]{/*español*/{"Captura con tu OVNI todas las ovejas que puedas. /1Solo as/ai salvar/aas tu planeta!", "Para abducir ovejas usa la tecla 5 o acci/aon. Para moverte usa 2, 4, 6, 8 o las flechas.", "Cuantas mas ovejas recojas mayor sera la recompensa.", "Evita los toros, pesan mucho y si los atrapas te mover/aas mas despacio.", "Cuidado con los proyectiles, /1que si te dan te chafan!", "Esta barra indica la energ/aia que le queda a tu OVNI.", "Si pillas el coraz/aon recuperas energ/aia.", "~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ /1A por ellas!"}, /*inglés*/{"Grab with your UFO all the sheep you can. That/'s your only way to save your planet!", "To grab the sheep use key 5 or action. For moving use 2, 4, 6, 8 or the arrows.", "The more sheep you capture, the bigger the reward.", "Avoid the bulls. They are heavy and when you capture them you will slowly.", "Be careful with the projectiles, if they touch you, they destroy you!", "This bar shows the energy remaining in your UFO.", "If you get the heart you/'ll recover energy.", "~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ Go, catch them all!"}, /*francés*/{"Prenez avec votre OVNI tous les moutons que possible. Vous sauverez ainsi votre plan/eete !", "Pour l/'abduction des moutons employer la touche 5 ou action. Pour bouger utiliser 2, 4, 6, 8 ou les fl/aech/aees.", "Aussi de moutons vous prenez, majeur sera le prix.", "aEvitez les taureaux, ils pr/eesent beaucoup et si vous les attrapez, bougerez plus lentement.", "Attention aux projectiles: s/'ils font blanc en vous vous /aecrasent!", "Cette barre indique l/'energie qui lui reste /ea ta votre OVNI.", "Si vous rattrapez le coeur, recup/aererez de l/'energie.", "~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ /eA \u00f1a charge!"}, /*alemán*/{"Fang mit deinem UFO alle Schafe ide du kriegen kannst. Nur so rettest du deinen Planeten!", "Entferne schafe mit der Taste 5 oder Aktion. Zum bewegen nutze Tasten 2, 4, 6, 8 oder die Pfeile.", "Um so mehr Schafe du aufnimmst, um so h/ooher its die Behlonung.", "Vermeide die Stiere, sie sind zu schwer und wenn du sie f/oangast bew egst du dich langsamer.", "Vorsicht vor den Geschossen. Treffen sie dich, zerquest-schen sie dich!", "Diese Zeile zeigt dir wieviel Energie du noch hast in deinem UFO", "Triffst du das Herz, bekommst du Energie zur/ouck", "~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ Auf, Fang sie Alle!"}, /*italiano*/{"Cattura con il tuo OVNI tutte le pecore che puoi. Solamente cosi salverai il tuo pianeta!", "Per prendere pecore, usa il tasto 5 o azione. Per muoverti usa 2, 4, 6, 8 o le frecce.", "Pi/eu pecore raccolte, pi/eu grande la ricompensa.", "Evita i tori, pesano troppo e se li prendi ti muoverai pi\u00f9 lentamente.", "Attento con i missili, se ti prendono ti distruggono.", "Questa barra indica l'energia che li rimane al tuo OVNI.", "Se prendi il cuore riprenderai anche l'energia.", "~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ Prendile!!"}, /*catalán*/{"Captura amb el teu OVNI totes les ovelles que puguis. /aes l'/aunica manera de salvar el planeta!", "Per abduir ovelles usa la tecla 5 o acci/ao. Per moure't usa 2, 4, 6, 8 o les fletxes.", "Quantes mes ovelles recullis major ser\u00e0 la recompensa.", "Evita els toros, s/aon molt pesats i si els atrapes, et mour\u00e0s m/aes poc a poc.", "Ves en compte amb els projectils. Si et colpegen t'esclafen! ", "Aquesta barra t'indica la energia que li queda al teu OVNI.", "Si reculls el cor recuperes energia.", "~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ A per elles!"}, /*euskera*/{"Zure OHEaren bidez ahalik eta ardi gehien gorde itzazu. Zure planeta salbatzeko era bakarra da!", "Ardiak hartzeko 5 edo akzio botoia aukeratu. Mugitzeko erabil izazu 2, 4, 6, 8 edo geziak", "Gero eta ardi gehiago harrapatu handiagoa izango da saria", "Zezenak saihestu, oso astunak dira eta harrapatuz gero mantsoago mugituko zara", "Kontuz jaurtigaiekin,emanez gero suntsituko zaituzte !", "Barra honek zure OHEari geratzen zaion energia adierazten du ", "Bihotza harrapatuz gero energia berreskuratuko duzu ", "~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ Ardien bila!"}};

    /**
     * Eight lines per language, drawn by drawCredits at textPositions 4 to 11.
     */
    static final String[][] creditTexts = new String[][]{/*español*/{"Imagen gr/aafica:", "/0 Lanaverde 2005", "Idea y desarrollo:", "/0 Pixelgranja 2005", "www.lanaverde.example", "www.pixelgranja.example", "Todos los derechos", "reservados"}, /*inglés*/{"Graphic Design:", "/0 Lanaverde 2005", "Development:", "/0 Pixelgranja 2005", "www.lanaverde.example", "www.pixelgranja.example", "", "All rights reserved"}, /*francés*/{"Graphisme :", "/0 Lanaverde 2005", "D/aeveloppement :", "/0 Pixelgranja 2005", "www.lanaverde.example", "www.pixelgranja.example", "Tous droits", "r/aeserv/aes"}, /*alemán*/{"Graphic Bilder:", "/0 Lanaverde 2005", "Herstellung:", "/0 Pixelgranja 2005", "www.lanaverde.example", "www.pixelgranja.example", "Alle rechte", "vorbehalten"}, /*italiano*/{"Immagine grafica:", "/0 Lanaverde 2005", "Idea e suiloppo:", "/0 Pixelgranja 2005", "www.lanaverde.example", "www.pixelgranja.example", "Tutti i diritti", "reservati."}, /*catalán*/{"Imatge grafica:", "/0 Lanaverde 2005", "Desenvolupament:", "/0 Pixelgranja 2005", "www.lanaverde.example", "www.pixelgranja.example", "Tots els drets", "reservats."}, /*euskera*/{"Irudi grafikoak:", "/0 Lanaverde 2005", "Ideia eta garapena:", "/0 Pixelgranja 2005", "www.lanaverde.example", "www.pixelgranja.example", "Eskubide guztiak", "erreserbaturik"}};

    /**
     * Entry 0 is the heading on both error screens. State 21 adds entries 1 and 2, and state 20
     * adds entry 3.
     */
    static final String[][] errorTexts = new String[][]{/*español*/{"ERROR!", "Error cr/aitico.", "Reinstale el juego.", "No hay suficiente memoria"}, /*inglés*/{"ERROR!", "Critical error.", "Reinstall the game.", "Memory error."}, /*francés*/{"Erreur!", "Erreur grave.", "r/aeinstaller jeu", "erreur m/aemoire"}, /*alemán*/{"FEHLER!", "schwerwiegender Fehler.", "Starte das Spiel neu.", "Es gibt nicht genug Speicherplatz."}, /*italiano*/{"Errore!", "Errore grave.", "Riinstallare il gioco.", "Non c/'/ee Memoria sufficente."}, /*catalán*/{"ERROR!", "Error cr/aitic.", "Reinstalli el joc.", "Falta memoria."}, /*euskera*/{"ERROREA!", "Errore larria.", "Jokua berriro instalatu.", "Memoria falta."}};

    /**
     * Shown by the intro, the HUD and world select. Index 5 is the bonus world.
     */
    static final String[] worldNames = new String[]{"Natur", "Arizona", "Himalaya", "Abyss", "Krakatoa", "Panic!!!"};

    /**
     * Four lines per language, drawn on the end screen at textPositions 0 to 3.
     */
    static final String[][] endTexts = new String[][]{/*español*/{"Enhorabuena!!!", "Has repoblado tu planeta", "de ovejas.", "BEEEEEEEEEEEEEEEEH!"}, /*inglés*/{"Congratulations!!!", "You have repopulate your", "planet with sheep.", "BEEEEEEEEEEEEEEEEH!"}, /*francés*/{"F/aelicitations !", "tu as repeupl/ae ta", "plan/eete de Brebis", "M/ie/ie/ie/ie/ie/ie/ieeeeeee !"}, /*alemán*/{"Gl/ouckwunsch!!!", "Du hast dein Planet mit", "Schafe wiederbev/oolkert", "BEEEEEEEEEEEEEEEEH!"}, /*italiano*/{"Complimenti!!!", "Hai ripopolato il tuo", "pianeta di pecore.", "BEEEEEEEEEEEEEEEEH!"}, /*catalán*/{"Enhorabona!!!", "Has repoblat el teu", "planeta d/'ovelles!", "BEEEEEEEEEEEEEEEEH!"}, /*euskera*/{"Zorionak!!!", "Zure planeta ardiz", "birpopulatu duzu.", "MEEEEEEEEEEEEEEEEH!"}};

    /**
     * One row per scene index (world * 4 + level): [0] sheep spawned, [1] bulls, [2] projectiles
     * created, [3] the most that may fly at once. Row 20 is the bonus world: 12 sheep, 3 bulls and
     * 6 projectiles, all of which may fly together.
     */
    static final byte[][] levelParams = new byte[][]{{4, 0, 2, 2}, {5, 0, 3, 2}, {6, 0, 4, 3}, {7, 0, 5, 3}, {6, 1, 4, 4}, {7, 1, 5, 4}, {8, 1, 5, 5}, {9, 1, 6, 5}, {8, 2, 3, 3}, {9, 2, 4, 4}, {10, 2, 5, 4}, {11, 2, 6, 5}, {10, 3, 5, 5}, {11, 3, 6, 6}, {12, 3, 7, 6}, {13, 3, 8, 7}, {12, 4, 5, 5}, {13, 4, 6, 5}, {14, 4, 6, 6}, {15, 4, 7, 6}, {12, 3, 6, 6},};

    // por mundo: número de imágenes de fondo y, por cada una, su x e y
    static final int[][] worldLayout = new int[][]{
            {1, 0, 107},
            {4, 0, 106, 34, 93, 46, 104, 121, 101},
            {4, 0, 106, 32, 97, 85, 93, 150, 101},
            {5, 0, 106, 2, 103, 67, 105, 110, 89, 149, 103},
            {3, 0, 106, 37, 98, 94, 99},
            {1, 0, 139}
    };

    /**
     * Bubble clip values: [0], [1] origin, [2], [3] width and height of one frame, [5] pixels
     * risen per update, [6] the frame count after which the rise stops.
     */
    static final int[] bubbleRect = new int[]{65, 69, 10, 37, 0, 2, 12};

    /**
     * For each world, a 1 in column i makes loadObjectImages load sheet i. That world's scenes
     * should only reference sheets marked here.
     */
    static final byte[][] objectLoadTable = new byte[][]{{1, 1, 1, 1}, {1, 1, 1, 1}, {0, 1, 1, 0}, {0, 0, 0, 0}, {1, 1, 1, 0}, {1, 0, 0, 0},};

    // por escena: número de objetos y, por objeto, imagen, recorte, x e y
    static final int[][] sceneLayout = new int[][]{{4, 1, 2, 27, 53, 1, 4, 70, 63, 1, 3, 108, 36, 3, 0, 2, 104}, {2, 1, 1, 17, 50, 1, 3, 133, 33}, {1, 3, 0, 127, 99}, {5, 0, 0, 14, 55, 0, 1, 92, 70, 0, 1, 152, 53, 0, 2, 122, 35, 2, 0, 65, 21}, {1, 3, 0, 12, 32}, {0}, {1, 3, 0, 137, 63}, {4, 0, 0, 132, 51, 0, 1, 17, 46, 0, 2, 105, 17, 0, 2, 68, 55}, {0}, {1, 1, 3, 6, 47}, {2, 1, 1, -20, 43, 1, 3, 135, 33}, {1, 2, 0, 118, 45}, {0}, {0}, {0}, {0}, {0}, {2, 1, 0, 22, 40, 1, 0, 107, 22}, {0}, {6, 0, 1, 7, 66, 0, 1, 87, 19, 0, 1, 127, 50, 0, 2, 71, 56, 0, 2, 151, 36, 2, 0, 30, 36}, {6, 0, 1, 37, 23, 0, 1, 74, 55, 0, 1, 119, 26, 0, 1, 137, 83, 0, 1, 21, 90, 0, 1, 33, 58}};

    /**
     * Source rectangles {x, y, width, height} within each object sheet, addressed by the image and
     * rect fields of sceneLayout.
     */
    static final int[][][] objectRects = new int[][][]{/*obj0*/{{0, 0, 24, 22}, {24, 0, 14, 13}, {38, 0, 14, 13}}, /*obj1*/{{0, 0, 36, 26}, {36, 0, 52, 18}, {57, 18, 21, 10}, {0, 26, 57, 21}, {57, 28, 32, 15}}, /*obj2*/{{0, 0, 17, 26}}, /*obj3*/{{0, 0, 26, 25}},};

    /**
     * For each scene index, the colour filled above y 151 and the colour for the band from y 156,
     * both used by drawScene.
     */
    static final int[][] worldColors = new int[][]{{16252291, 4879872}, {7271633, 4878592}, {16763904, 4873216}, {102, 4870656}, {16775482, 15790978}, {11593727, 13408563}, {16761198, 9924864}, {2634830, 10253132}, {11924444, 16777163}, {9817343, 12512507}, {6050512, 8761851}, {197968, 7702004}, {5561000, 29155}, {6737356, 26316}, {5463770, 23736}, {3342489, 21930}, {16777011, 8295478}, {10287329, 6715181}, {16763955, 5069091}, {3631764, 3818266}, {102, 10190084},};

    /**
     * Default table in descending order, replaced by readSettings. insertHighScore keeps it sorted
     * by shifting lower rows down.
     */
    static final int[] highScores = new int[]{2000, 1500, 1000, 500, 250};
    
    /**
     * Default names, padded to ten characters like the ones writeRecord stores.
     */
    static final String[] highScoreNames = new String[]{"Alba      ", "Bruno     ", "Clara     ", "Dario     ", "Elena     "};
    
    /**
     * Twelve MIDI players indexed by sound number, null where creation failed. currentSound is the
     * one last started, or -1 for none.
     */
    static Player[] players;
    static byte currentSound = -1;

    /**
     * Without a record store, the constructor stops in error state 21 and returns before settings
     * are read or the thread is started. Otherwise settings are read before initGame so that
     * Menu.configure gets the stored flags and language. The thread starts with the game paused,
     * so the loop does nothing until resume clears the flag.
     */
    public UfoCanvas() {
        setFullScreenMode(true);
        openConfig();
        if (recordStore == null) {
            state = 21;
            return;
        }
        readSettings();
        initGame();
        Display.getDisplay(GameMIDlet.instance).setCurrent(this);
        GameMIDlet.paused = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Clears the pause flag the loop waits on and makes this canvas current again, then asks for a
     * redraw.
     */
    protected final void resume() {
        if (GameMIDlet.paused) {
            GameMIDlet.paused = false;
            Display.getDisplay(GameMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    /**
     * Only raises the flag. The loop does the key clearing on its own thread during its next
     * frame.
     */
    public final void hideNotify() {
        hidden = true;
    }

    public final void showNotify() {
    }

    /**
     * Opens the settings store, creating it if absent. It holds a single record.
     */
    private static void openConfig() {
        recordStore = openStore("ConfigKukufo");
    }

    /**
     * Returns null instead of throwing. The constructor treats a null store as fatal.
     */
    private static RecordStore openStore(String name) {
        try {
            return RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException ex) {
            return null;
        }
    }

    /**
     * When initial is true, sets first-run defaults: Load Game out of reach, sound and vibration
     * on, nothing unlocked. It then picks the language from the first two letters of the locale.
     * Locales that match none of the five tests, including those for the table's last two
     * languages, fall back to index 1. It then writes the record, adding a new one when initial is
     * true.
     */
    private static void resetSettings(boolean initial) {
        if (initial) {
            firstMenuItem = 1;
            soundOn = 1;
            vibrateOn = 1;
            unlockedWorld = 0;
            bonusUnlocked = 0;
            extraFlag = 0;
            String property = System.getProperty("microedition.locale");
            // For example, "fr-FR" gives "fr" and language 2. A value of two characters or fewer
            // is used whole.
            String lang = property.length() > 2 ? property.substring(0, 2) : property;
            if (lang.equals("es")) {
                languageIndex = 0;
            } else {
                if (lang.equals("en")) {
                    languageIndex = 1;
                } else if (lang.equals("fr")) {
                    languageIndex = 2;
                } else if (lang.equals("de")) {
                    languageIndex = 3;
                } else if (lang.equals("it")) {
                    languageIndex = 4;
                } else {
                    languageIndex = 1;
                }
            }
        }
        writeRecord(initial);
    }

    /**
     * Overwrites the existing record. Nothing is written if no record exists yet.
     */
    private static void saveSettings() {
        writeRecord(false);
    }

    /**
     * Parses the first record in the layout writeRecord produces: seven flag bytes, then for each
     * score six chars of digits and ten chars of name, both space padded. With no record, it
     * writes the defaults. A full store is ignored, and any other failure switches to error state
     * 20.
     */
    private static void readSettings() {
        try {
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                byte[] buffer = new byte[recordStore.getRecordSize(recordId)];
                recordStore.getRecord(recordId, buffer, 0);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
                DataInputStream dataInputStream = new DataInputStream(inputStream);
                firstMenuItem = dataInputStream.readByte();
                soundOn = dataInputStream.readByte();
                vibrateOn = dataInputStream.readByte();
                unlockedWorld = dataInputStream.readByte();
                bonusUnlocked = dataInputStream.readByte();
                extraFlag = dataInputStream.readByte();
                languageIndex = dataInputStream.readByte();
                for (int i = 0; i < 5; i++) {
                    StringBuffer scoreBuffer = new StringBuffer(6);
                    for (int s = 0; s < 6; s++) {
                        scoreBuffer.append(dataInputStream.readChar());
                    }
                    // A score that does not parse keeps that row's default value.
                    try {
                        highScores[i] = Integer.parseInt(scoreBuffer.toString().trim());
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("NUMBER EXCEPTION ").append(i).toString());
                    }
                    StringBuffer nameBuffer = new StringBuffer(10);
                    for (int n = 0; n < 10; n++) {
                        nameBuffer.append(dataInputStream.readChar());
                    }
                    // Trimmed here, so names lose their padding. writeRecord pads them again.
                    highScoreNames[i] = nameBuffer.toString().trim();
                }
                return;
            }
            // First run: there is no record, so the defaults are set and a new record is added.
            resetSettings(true);
            return;
        } catch (RecordStoreFullException rsfe) {
            return;
        } catch (Exception ex) {
            state = 20;
            return;
        }
    }

    /**
     * Serialises all settings into one buffer and either replaces the first record or, when
     * initial is true, adds a new one. writeChars stores two bytes per char, so each row takes 12
     * bytes for the score and 20 for the name, making the record 7 + 5 x 32 = 167 bytes. Returns
     * the replaced record's id, or 0 when adding or when nothing was written.
     */
    private static int writeRecord(boolean initial) {
        try {
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            // With no existing record, nothing is written unless initial asks for one to be
            // created.
            if (enumeration.hasNextElement() || initial) {
                int recordId = 0;
                ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(byteOutputStream);
                out.writeByte(firstMenuItem);
                out.writeByte(soundOn);
                out.writeByte(vibrateOn);
                out.writeByte(unlockedWorld);
                out.writeByte(bonusUnlocked);
                out.writeByte(extraFlag);
                out.writeByte(languageIndex);
                for (int i = 0; i < 5; i++) {
                    // Padding to 6 chars relies on the score never exceeding 999999 and on names
                    // having at most 10 chars, which addScore, buildName and the defaults keep.
                    String scoreString = String.valueOf(highScores[i]);
                    int scoreLength = scoreString.length();
                    out.writeChars(scoreString);
                    for (int j = scoreLength; j < 6; j++) {
                        out.writeChar(' ');
                    }
                    int nameLength = highScoreNames[i].length();
                    out.writeChars(highScoreNames[i]);
                    for (int k = nameLength; k < 10; k++) {
                        out.writeChar(' ');
                    }
                }
                byte[] buffer = byteOutputStream.toByteArray();
                // The enumeration is still at its start here, so nextRecordId gives the same first
                // record that readSettings parsed.
                if (!initial) {
                    recordId = enumeration.nextRecordId();
                    recordStore.setRecord(recordId, buffer, 0, buffer.length);
                } else {
                    recordStore.addRecord(buffer, 0, buffer.length);
                }
                return recordId;
            }
            return 0;
        } catch (Exception ex) {
            state = 20;
            return 0;
        }
    }

    /**
     * Loops until stopped, doing no work while the game is paused. Each frame starts at least 85
     * ms after the previous one. It advances frameCounter, runs the branch for the current state,
     * drops keys left over from a hide, then repaints and waits for paint to finish, so updating
     * and drawing strictly alternate.
     */
    public final void run() {
        stopped = false;
        while (!stopped) {
            if (!GameMIDlet.paused) {
                int boxShift, lastWorld;
                long now = System.currentTimeMillis();
                // For example, a pass 60 ms after the last frame goes to the else branch and
                // sleeps the remaining 25 ms.
                if (85L <= now - lastFrameTime) {
                    lastFrameTime = now;
                    advanceFrame();
                    // Play state. subState 0 is normal flight, 1 the descent into the scene and 2
                    // the exit to the next level; sheep and bulls update in all three.
                    if (state == 0) {
                        if (subState == 0) {
                            if (keyHeld) {
                                // All keys are up. applyInput with no bits set zeroes both
                                // directions, so moveUfo decelerates, and keyHeld is then cleared.
                                if (keyState == 0) {
                                    applyInput();
                                    clearInput();
                                } else {
                                    // Fire alone starts a beam only if none is out, and it stops
                                    // the UFO dead so it hangs still under the beam. keyState is
                                    // zeroed so that holding fire does not retrigger.
                                    if (keyState == 512) {
                                        if (!beamActive) {
                                            beamActive = true;
                                            beamSpeed = 6;
                                            velocityX = 0;
                                            velocityY = 0;
                                        }
                                        keyState = 0;
                                    } else if ((keyState & 511) > 0) {
                                        if (!beamActive) {
                                            applyInput();
                                        }
                                    } else if (keyState == 2048 || keyState == 32768 || keyState == 16384 || keyState == 524288) {
                                        savedX = playerX;
                                        savedY = playerY;
                                        Menu.configure(88, 209, 3, 1, soundOn, vibrateOn, 0, languageIndex);
                                        setState((byte) 5);
                                        keyState = 0;
                                    } else {
                                        keyState = 0;
                                    }
                                }
                            }
                            // Order matters here. clampToScreen overrides the velocity chosen from
                            // input so that moveUfo brings the UFO back inside. wobble runs after
                            // the move. The catch tests use the beam length that updateBeam has
                            // just set.
                            clampToScreen();
                            moveUfo();
                            wobble();
                            if (beamActive) {
                                updateBeam();
                                checkSheepCatch();
                                checkBullCatch();
                            }
                            if (bidonActive) {
                                checkBidonCatch();
                                updateBidon();
                            }
                            // Also runs after a crash, but exploded projectiles have no steps left
                            // and cannot hit again.
                            checkMeteorHit();
                            // After a crash, updateExplosions runs instead of checking
                            // for level completion; bonus mode never ends by sheep count.
                            if (!crashed) {
                                if (!bonusMode) {
                                    checkLevelComplete();
                                }
                            } else {
                                updateExplosions();
                            }
                            updateMeteors();
                            if (comboActive) {
                                if (++comboTimer > 18) {
                                    comboTimer = 0;
                                    comboActive = false;
                                }
                            }
                            // Only world 3 has the bubble plume, whose image enterLevel loads.
                            if (world == 3) {
                                updateBubbles();
                            }
                        } else if (subState == 1) {
                            moveUfo();
                            if (playerY > 58) {
                                moveDirY = 0;
                                setSubState((byte) 0);
                                clearInput();
                            }
                        } else if (subState == 2) {
                            if ((moveDirX == 2 && playerX > 88 - velocityX) || (moveDirX == 1 && playerX < 88 - velocityX)) {
                                ufoFrame = 0;
                                moveDirX = 0;
                                moveDirY = 1;
                                velocityY = -4;
                            } else if (playerY < -40) {
                                moveDirY = 0;
                                advanceLevel();
                            }
                            moveUfo();
                            // startLanding exploded the projectiles, so this only lets their
                            // splashes finish. The bidon can still be caught during the exit.
                            updateMeteors();
                            if (comboActive) {
                                if (++comboTimer > 18) {
                                    comboTimer = 0;
                                    comboActive = false;
                                }
                            }
                            if (bidonActive) {
                                checkBidonCatch();
                                updateBidon();
                            }
                        }
                        // Animals keep walking during the descent and the exit as well.
                        updateSheep();
                        updateBulls();
                    } else if (state == 13) {
                        switch (subState) {
                            case 0:
                                pauseStartTime = System.currentTimeMillis();
                                setSubState((byte) 1);
                                break;
                            case 1:
                                enterLevel();
                                setSubState((byte) 2);
                                break;
                            case 2:
                                if (1500L < System.currentTimeMillis() - pauseStartTime) {
                                    setSubState((byte) 3);
                                    switch (level) {
                                        case 0:
                                            // The entry side depends on the level: from the top
                                            // for level 0, from the left for levels 1 and 3, from
                                            // the right for level 2. It always starts just outside
                                            // the screen and moves 4 px per frame.
                                            resetUfo((short) 88, (short) (-ufoHalfHeight), (byte) 0, (short) 0, (short) 4);
                                            moveDirY = 2;
                                            ufoFrame = 0;
                                            break;
                                        case 1:
                                        case 3:
                                            resetUfo((short) (-ufoHalfWidth), (short) 110, (byte) 0, (short) 4, (short) 0);
                                            moveDirX = 2;
                                            ufoFrame = 4;
                                            break;
                                        case 2:
                                            resetUfo((short) (176 + ufoHalfWidth), (short) 110, (byte) 0, (short) -4, (short) 0);
                                            moveDirX = 1;
                                            ufoFrame = 5;
                                            break;
                                    }
                                    // Discards keys pressed during the wait so they do not cut the
                                    // fly-past short.
                                    keyState = 0;
                                }
                                break;
                            case 3:
                                boolean offScreen = false;
                                // Any key press ends the fly-past early.
                                if (keyHeld) {
                                    if (keyState == 0) {
                                        clearInput();
                                    } else {
                                        offScreen = true;
                                        keyState = 0;
                                    }
                                }
                                moveUfo();
                                switch (level) {
                                    case 0:
                                        if (playerY > 220 + ufoHalfHeight) {
                                            offScreen = true;
                                        }
                                        break;
                                    case 1:
                                    case 3:
                                        if (playerX > 176 + ufoHalfWidth) {
                                            offScreen = true;
                                        }
                                        break;
                                    case 2:
                                        if (playerX < -ufoHalfWidth) {
                                            offScreen = true;
                                        }
                                        break;
                                }
                                // Starts play with the UFO dropping in from the top centre.
                                if (offScreen) {
                                    beginDescent();
                                    setState((byte) 0);
                                    break;
                                }
                                break;
                        }
                    } else if (state == 1) {
                        long elapsed = System.currentTimeMillis() - stateStartTime;
                        if ((keyHeld && 1500L < elapsed) || 3000L < elapsed) {
                            state++;
                            keyState = 0;
                            stateStartTime = System.currentTimeMillis();
                        }
                    } else if (state == 2) {
                        long elapsed = System.currentTimeMillis() - stateStartTime;
                        if ((keyHeld && 1500L < elapsed) || 3000L < elapsed) {
                            state = 30;
                            keyState = 0;
                            stateStartTime = System.currentTimeMillis();
                        }
                    } else if (state == 30) {
                        long elapsed = System.currentTimeMillis() - stateStartTime;
                        if ((keyHeld && 1500L < elapsed) || 3000L < elapsed) {
                            releaseLogos();
                            state = 3;
                            loadTitle();
                            keyState = 0;
                            subState = 0;
                            stateStartTime = System.currentTimeMillis();
                        }
                    } else if (state == 3) {
                        if (loadImageFor(subState)) {
                            HudBar.advance((byte) 10);
                            subState++;
                        } else {
                            if (soundOn == 1) {
                                playMusic((byte) 0);
                            }
                            subState = 0;
                            state++;
                        }
                    } else if (state == 4) {
                        if (keyHeld) {
                            if (keyState == 0) {
                                clearInput();
                            } else {
                                if (keyState == 512) {
                                    // Items: 0 world select, 1 new game from world 0, 2 options, 3
                                    // high scores, 4 tutorial, 5 credits, 6 quit.
                                    switch (Menu.selectedItem) {
                                        case 0:
                                            stopMusic();
                                            menuSelection = 0;
                                            resetUfo((short) 88, (short) 27, (byte) 0, (short) 0, (short) 0);
                                            setState((byte) 7);
                                            loadButtons();
                                            break;
                                        case 1:
                                            stopMusic();
                                            resetScore();
                                            world = 0;
                                            level = 0;
                                            setState((byte) 13);
                                            setSubState((byte) 0);
                                            break;
                                        case 2:
                                            Menu.configure(88, 209, 3, 2, soundOn, vibrateOn, 0, languageIndex);
                                            setState((byte) 6);
                                            break;
                                        case 3:
                                            setState((byte) 8);
                                            break;
                                        case 4:
                                            setState((byte) 9);
                                            // subState -1 makes the tutorial's first frame do its
                                            // setup.
                                            setSubState((byte) -1);
                                            break;
                                        case 5:
                                            setState((byte) 10);
                                            break;
                                        case 6:
                                            stopped = true;
                                            break;
                                    }
                                } else if (keyState == 16 || keyState == 32768) {
                                    Menu.moveSelection(1, firstMenuItem);
                                } else if (keyState == 32 || keyState == 16384) {
                                    Menu.moveSelection(0, firstMenuItem);
                                }
                                keyState = 0;
                            }
                        }
                    } else if (state == 5) {
                        if (keyHeld) {
                            if (keyState == 0) {
                                clearInput();
                            } else {
                                if (keyState == 512) {
                                    switch (Menu.selectedItem) {
                                        case 0:
                                            // The tutorial may have replaced and then freed the
                                            // projectile image, so it is reloaded for this world,
                                            // or as type 0 in bonus mode. The saved position is
                                            // restored with all motion stopped.
                                            setState((byte) 0);
                                            releaseMeteorImage();
                                            if (bonusMode) {
                                                loadMeteorImage((byte) 0);
                                            } else {
                                                loadMeteorImage(world);
                                            }
                                            resetUfo(savedX, savedY, (byte) 0, (short) 0, (short) 0);
                                            break;
                                        case 1:
                                            Menu.configure(88, 209, 3, 2, soundOn, vibrateOn, 0, languageIndex);
                                            setState((byte) 6);
                                            break;
                                        case 2:
                                            setState((byte) 9);
                                            setSubState((byte) -1);
                                            break;
                                        case 3:
                                            setState((byte) 10);
                                            break;
                                        case 4:
                                            bonusMode = false;
                                            Menu.configure(88, 209, 3, 0, soundOn, vibrateOn, firstMenuItem, languageIndex);
                                            setState((byte) 4);
                                            break;
                                    }
                                } else if (keyState == 16 || keyState == 32768) {
                                    Menu.moveSelection(1, 0);
                                } else if (keyState == 32 || keyState == 16384) {
                                    Menu.moveSelection(0, 0);
                                }
                                keyState = 0;
                            }
                        }
                    } else if (state == 6) {
                        if (keyHeld) {
                            if (keyState == 0) {
                                clearInput();
                            } else {
                                if (keyState == 512) {
                                    switch (Menu.selectedItem) {
                                        case 0:
                                            toggleSound();
                                            break;
                                        case 1:
                                            toggleVibration();
                                            break;
                                        case 2:
                                            cycleLanguage();
                                            break;
                                        case 3:
                                            restorePreviousState();
                                            // Rebuilds the menu of the state returned to, with the
                                            // highlight on the item that opened options: 2 on the
                                            // top menu, 1 in game.
                                            if (state == 4) {
                                                Menu.configure(88, 209, 3, 0, soundOn, vibrateOn, firstMenuItem, languageIndex);
                                                Menu.selectedItem = 2;
                                            } else if (state == 5) {
                                                Menu.configure(88, 209, 3, 1, soundOn, vibrateOn, 0, languageIndex);
                                                Menu.selectedItem = 1;
                                            }
                                            break;
                                    }
                                } else if (keyState == 16 || keyState == 32768) {
                                    Menu.moveSelection(1, 0);
                                } else if (keyState == 32 || keyState == 16384) {
                                    Menu.moveSelection(0, 0);
                                }
                                keyState = 0;
                            }
                        }
                    } else if (state == 7) {
                        wobble();
                        if (keyHeld) {
                            if (keyState == 0) {
                                clearInput();
                            } else {
                                if (keyState == 512 || keyState == 16384 || keyState == 32) {
                                    if (menuSelection <= unlockedWorld + 1) {
                                        // Row 5 is the bonus world, so choosing it turns on
                                        // bonusMode.
                                        if (menuSelection == 5) {
                                            bonusMode = true;
                                        }
                                        releaseButtons();
                                        resetScore();
                                        world = menuSelection;
                                        level = 0;
                                        setState((byte) 13);
                                        setSubState((byte) 0);
                                    } else if (soundOn == 1) {
                                        playMusic((byte) 10);
                                    }
                                } else if (keyState == 4) {
                                    lastWorld = bonusUnlocked == 1 ? 5 : 4;
                                    if (--menuSelection < 0) {
                                        menuSelection = (byte) lastWorld;
                                    }
                                } else if (keyState == 128) {
                                    lastWorld = bonusUnlocked == 1 ? 5 : 4;
                                    if (++menuSelection == lastWorld + 1) {
                                        menuSelection = 0;
                                    }
                                } else if (keyState == 16 || keyState == 524288 || keyState == 32768) {
                                    setState((byte) 4);
                                    releaseButtons();
                                }
                                keyState = 0;
                            }
                        }
                    } else if (state == 8) {
                        if (enteringName) {
                            updateBlink();
                        }
                        if (keyHeld) {
                            if (keyState == 0) {
                                clearInput();
                            } else {
                                if (enteringName) {
                                    if (keyState == 512) {
                                        if (nameCursor == 10) {
                                            saveSettings();
                                            enteringName = false;
                                        } else {
                                            nameCursor = 10;
                                        }
                                    } else if (keyState == 16 || keyState == 32768) {
                                        moveNameCursor(-1);
                                    } else if (keyState == 32 || keyState == 16384) {
                                        moveNameCursor(1);
                                    } else if (keyState == 4) {
                                        changeNameLetter(1);
                                        recordHighScore();
                                    } else if (keyState == 128) {
                                        changeNameLetter(6);
                                        recordHighScore();
                                    }
                                } else {
                                    Menu.configure(88, 209, 3, 0, soundOn, vibrateOn, firstMenuItem, languageIndex);
                                    setState((byte) 4);
                                    Menu.selectedItem = 3;
                                }
                                keyState = 0;
                            }
                        }
                    } else if (state == 9) {
                        if (subState == -1) {
                            MessageBox.show(tutorialTexts[languageIndex][++subState], (short) 15, (short) 53, (short) 10, (short) 146, (byte) 5);
                            resetUfo((short) 88, (short) 143, (byte) 0, (short) 0, (short) 0);
                            loadMeteorImage((byte) 0);
                            animFrame = 0;
                        } else if (subState == 8) {
                            moveUfo();
                            wobble();
                            if (playerY >= 220 + ufoHalfHeight) {
                                releaseMeteorImage();
                                subState = 0;
                                restorePreviousState();
                            }
                        } else {
                            wobble();
                            if (keyHeld) {
                                if (keyState == 0) {
                                    clearInput();
                                } else {
                                    // Fire, key 6 or bit 16384 moves forward a page. Key 4 or bit
                                    // 32768 moves back. Stepping past either end starts the exit
                                    // at subState 8.
                                    if (keyState == 32 || keyState == 512 || keyState == 16384) {
                                        if (++subState > 7) {
                                            if (soundOn == 1) {
                                                playMusic((byte) 8);
                                            }
                                            subState = 8;
                                            moveDirY = 2;
                                            ufoFrame = 0;
                                            resetUfo((short) 88, (short) 143, (byte) 0, (short) 0, (short) 4);
                                        } else {
                                            boxShift = 0;
                                            // Pages 2..6 move the text box 15 px lower to leave
                                            // room for the picture box drawn by drawTutorialPage.
                                            if (subState >= 2 && subState <= 6) {
                                                boxShift = 15;
                                            }
                                            MessageBox.show(tutorialTexts[languageIndex][subState], (short) 15, (short) (53 + boxShift), (short) 10, (short) 146, (byte) 5);
                                            animFrame = 0;
                                        }
                                    } else if (keyState == 16 || keyState == 32768) {
                                        if (--subState < 0) {
                                            subState = 8;
                                            moveDirY = 2;
                                            ufoFrame = 0;
                                            resetUfo((short) 88, (short) 143, (byte) 0, (short) 0, (short) 4);
                                        } else {
                                            boxShift = 0;
                                            if (subState >= 2 && subState <= 6) {
                                                boxShift = 15;
                                            }
                                            MessageBox.show(tutorialTexts[languageIndex][subState], (short) 15, (short) (53 + boxShift), (short) 10, (short) 146, (byte) 5);
                                            animFrame = 0;
                                        }
                                    }
                                    keyState = 0;
                                }
                            }
                            // Per-page animation counters: page 4 cycles through Meteor.FRAMES
                            // projectile frames, page 5 through 30 steps of the energy demo, page
                            // 6 through 3 bidon cells.
                            switch (subState) {
                                case 4:
                                    if (++animFrame == Meteor.FRAMES) {
                                        animFrame = 0;
                                    }
                                    break;
                                case 5:
                                    if (++animFrame == 30) {
                                        animFrame = 0;
                                    }
                                    break;
                                case 6:
                                    if (++animFrame == 3) {
                                        animFrame = 0;
                                    }
                                    break;
                            }
                        }
                    } else if (state == 10) {
                        if (keyHeld) {
                            if (keyState == 0) {
                                clearInput();
                            } else {
                                restorePreviousState();
                                keyState = 0;
                            }
                        }
                    } else if (state == 11) {
                        if (keyHeld) {
                            if (keyState == 0) {
                                clearInput();
                            } else {
                                releaseGameOver();
                                scoreRank = findScoreRank();
                                if (scoreRank != -1) {
                                    insertHighScore();
                                    setState((byte) 8);
                                } else {
                                    Menu.configure(88, 209, 3, 0, soundOn, vibrateOn, firstMenuItem, languageIndex);
                                    setState((byte) 4);
                                }
                            }
                            keyState = 0;
                        }
                    } else if (state == 12) {
                        wobble();
                        updateSheep();
                        if (keyHeld) {
                            if (keyState == 0) {
                                clearInput();
                            } else {
                                releaseEndScreen();
                                bonusMode = true;
                                level = 0;
                                setState((byte) 13);
                                setSubState((byte) 0);
                            }
                            keyState = 0;
                        }
                    } else if (state == 20 || state == 21) {
                        if (keyHeld) {
                            stopped = true;
                        }
                    }
                    // Keys set before the canvas was hidden are dropped once the hide has been
                    // seen.
                    if (hidden) {
                        keyState = 0;
                        hidden = false;
                    }
                    // serviceRepaints returns only after the pending paint has run, so the next
                    // update never overlaps drawing of this frame.
                    repaint();
                    serviceRepaints();
                } else {
                    // Waits out the rest of the 85 ms frame.
                    sleep(85L - (now - lastFrameTime));
                }
            }
        }
        // Reached only after stopped has been set.
        GameMIDlet.instance.destroyApp(true);
    }

    /**
     * Places the UFO and sets its frame and velocity, restarting the wobble cycle from index 0.
     * The move directions are left for the caller to set.
     */
    private static void resetUfo(short x, short y, byte frame, short vx, short vy) {
        playerX = x;
        playerY = y;
        ufoFrame = frame;
        wobbleIndex = 0;
        velocityX = vx;
        velocityY = vy;
    }

    /**
     * Turns the held keys into directions, then steps the velocity once toward them.
     */
    private static void applyInput() {
        setInputDirection();
        applyAcceleration();
    }

    /**
     * Keys 4, 1 and 7 steer left, 6, 3 and 9 steer right, 2, 1 and 3 go up, and 8, 7 and 9 go
     * down, so the corner keys give diagonals. If a left and a right bit are both set, left wins;
     * if up and down are both set, up wins.
     */
    private static void setInputDirection() {
        if ((keyState & 16) > 0 || (keyState & 2) > 0 || (keyState & 64) > 0) {
            moveDirX = 1;
            ufoFrame = 5;
        } else if ((keyState & 32) > 0 || (keyState & 8) > 0 || (keyState & 256) > 0) {
            moveDirX = 2;
            ufoFrame = 4;
        } else {
            moveDirX = 0;
            ufoFrame = 0;
        }
        if ((keyState & 4) > 0 || (keyState & 2) > 0 || (keyState & 8) > 0) {
            moveDirY = 1;
        } else if ((keyState & 128) > 0 || (keyState & 64) > 0 || (keyState & 256) > 0) {
            moveDirY = 2;
        } else {
            moveDirY = 0;
        }
    }

    /**
     * Only axes with input change their velocity here. An axis at 0 is decayed later by moveUfo.
     */
    private static void applyAcceleration() {
        if (moveDirX == 2) {
            velocityX = approach(velocityX, (short) 1);
        } else if (moveDirX == 1) {
            velocityX = approach(velocityX, (short) -1);
        }
        if (moveDirY == 2) {
            velocityY = approach(velocityY, (short) 1);
        } else if (moveDirY == 1) {
            velocityY = approach(velocityY, (short) -1);
        }
    }

    /**
     * Moves a velocity one step toward +6 or -6 and pins anything beyond those limits. For
     * example, 4 becomes 5, 6 stays 6, and a knockback of 9 is cut to 6 when steering the same
     * way. A positive direction adds direction; any other value subtracts 1.
     */
    private static short approach(short current, short direction) {
        if (direction > 0) {
            if (current < 6) {
                current = (short) (current + direction);
            } else if (current != 6) {
                current = 6;
            }
        } else if (current > -6) {
            current = (short) (current - 1);
        } else if (current != -6) {
            current = -6;
        }
        return current;
    }

    /**
     * Shrinks the magnitude by 1 and keeps the sign. For example, -3 becomes -2, and 1 or -1
     * becomes 0.
     */
    private static short decelerate(short value) {
        int negative = value < 0 ? 1 : 0;
        short magnitude = (short) Math.abs(value);
        if (magnitude <= 1) {
            value = 0;
        } else {
            value = (short) (magnitude - 1);
        }
        if (negative != 0) {
            value = (short) (value * -1);
        }
        return value;
    }

    /**
     * Corrects the velocity rather than the position, so the next moveUfo brings the UFO back.
     * Past the 0..176 width, the velocity becomes the overshoot plus 1 in the opposite direction;
     * for example, x -3 gives +4. The top edge is handled the same way, and the bottom of the
     * sprite is kept above y 151.
     */
    private static void clampToScreen() {
        if (playerX < 0) {
            velocityX = (short) (0 - playerX + 1);
        }
        if (playerX > 176) {
            velocityX = (short) (176 - playerX - 1);
        }
        if (playerY - ufoHalfHeight < 0) {
            velocityY = (short) (0 - (playerY - ufoHalfHeight) + 1);
        }
        // Brakes near y 151. With a gap g under the sprite, the allowed fall is 0 at g 0, 1 at g
        // 1, and otherwise g / 2 + 1. A faster fall is cut to that amount and a slower one is
        // halved. For example, g 4 with velocity 6 gives 3, which moveUfo then decays to 2.
        // Clearing moveDirY lets that decay happen even while key 8 is held.
        if (playerY + ufoHalfHeight + velocityY >= 151) {
            if (velocityY > 0) {
                short median = 0;
                if (151 - (playerY + ufoHalfHeight) == 0) {
                    median = 0;
                } else if (151 - (playerY + ufoHalfHeight) == 1) {
                    median = 1;
                } else if (151 - (playerY + ufoHalfHeight) > 1) {
                    median = (short) ((151 - (playerY + ufoHalfHeight) >> 1) + 1);
                }
                if (velocityY >= median) {
                    velocityY = median;
                } else {
                    velocityY >>= 1;
                }
            } else {
                velocityY = 0;
            }
            moveDirY = 0;
        }
    }

    /**
     * Adds velocity to position on each axis. An axis without input decays its velocity first.
     * When both axes steer, each moves 3/4 of its velocity, so 6 moves 4. Each bull in the beam
     * divides the step by twice the bull count, so 6 moves 3 with one bull and 1 with two.
     */
    private static void moveUfo() {
        if (moveDirX == 0) {
            if (velocityX != 0) {
                velocityX = decelerate(velocityX);
                if (Bull.inBeam > 0) {
                    playerX = (short) (playerX + velocityX / (Bull.inBeam << 1));
                } else {
                    playerX = (short) (playerX + velocityX);
                }
            }
        } else if (moveDirX == 0 || moveDirY == 0) {
            if (Bull.inBeam > 0) {
                playerX = (short) (playerX + velocityX / (Bull.inBeam << 1));
            } else {
                playerX = (short) (playerX + velocityX);
            }
        } else {
            if (Bull.inBeam > 0) {
                playerX = (short) (playerX + ((velocityX * 3) / 4) / (Bull.inBeam << 1));
            } else {
                playerX = (short) (playerX + (velocityX * 3) / 4);
            }
        }
        if (moveDirY == 0) {
            if (velocityY != 0) {
                velocityY = decelerate(velocityY);
                if (Bull.inBeam > 0) {
                    playerY = (short) (playerY + velocityY / (Bull.inBeam << 1));
                } else {
                    playerY = (short) (playerY + velocityY);
                }
            }
        } else if (moveDirX == 0 || moveDirY == 0) {
            if (Bull.inBeam > 0) {
                playerY = (short) (playerY + velocityY / (Bull.inBeam << 1));
            } else {
                playerY = (short) (playerY + velocityY);
            }
        } else {
            if (Bull.inBeam > 0) {
                playerY = (short) (playerY + ((velocityY * 3) / 4) / (Bull.inBeam << 1));
            } else {
                playerY = (short) (playerY + (velocityY * 3) / 4);
            }
        }
    }

    /**
     * Runs at most every 100 ms. While the UFO is idle with no key down, it animates frames 0 to 3
     * and bobs by wobbleOffsets.
     */
    private static void wobble() {
        if (System.currentTimeMillis() - lastAnimTime > 100L) {
            lastAnimTime = System.currentTimeMillis();
            if (velocityX == 0 && velocityY == 0 && !keyHeld) {
                if (++ufoFrame >= 4) {
                    ufoFrame = 0;
                }
                playerY = (short) (playerY + wobbleOffsets[wobbleIndex]);
                if (++wobbleIndex >= 8) {
                    wobbleIndex = 0;
                }
            } else {
                // As soon as the UFO moves, the rest of the cycle's offsets are added at once so
                // the baseline height returns. For example, at index 2 they sum to +1 and undo the
                // earlier -1.
                if (wobbleIndex != 0) {
                    do {
                        playerY = (short) (playerY + wobbleOffsets[wobbleIndex++]);
                    } while (wobbleIndex < 8);
                    wobbleIndex = 0;
                }
            }
        }
    }

    /**
     * Stops all steering and velocity before a hit applies its knockback.
     */
    private static void resetMotion() {
        moveDirX = 0;
        moveDirY = 0;
        velocityX = 0;
        velocityY = 0;
    }

    /**
     * A sheep is caught when its top (y - sheepOffsetY) lies strictly within 7 px of the beam end
     * (playerY + beamHeight) and its centre, or a point 6 px to either side, is strictly within 4
     * px of playerX. That allows centres up to 9 px away; for example, playerX 88 catches x 96
     * through its left point at 90.
     */
    private static void checkSheepCatch() {
        int count = sheep.length;
        for (int i = 0; i < count; i++) {
            if (!sheep[i].caught) {
                if ((sheep[i].x > playerX - beamHalfWidth && sheep[i].x < playerX + beamHalfWidth && sheep[i].y - sheepOffsetY > playerY + beamHeight - 7 && sheep[i].y - sheepOffsetY < playerY + beamHeight + 7) || (sheep[i].x - sheepSpreadX > playerX - beamHalfWidth && sheep[i].x - sheepSpreadX < playerX + beamHalfWidth && sheep[i].y - sheepOffsetY > playerY + beamHeight - 7 && sheep[i].y - sheepOffsetY < playerY + beamHeight + 7) || (sheep[i].x + sheepSpreadX > playerX - beamHalfWidth && sheep[i].x + sheepSpreadX < playerX + beamHalfWidth && sheep[i].y - sheepOffsetY > playerY + beamHeight - 7 && sheep[i].y - sheepOffsetY < playerY + beamHeight + 7)) {
                    // reorderDraw must run while caught is still false, because it searches for
                    // the last uncaught animal and this sheep has to count as one.
                    reorderDraw((byte) 0, i);
                    sheep[i].caught = true;
                    sheep[i].frame = 0;
                    sheep[i].x = playerX;
                    Sheep.inBeam++;
                }
            }
        }
    }

    /**
     * Handles each sheep in turn. A free sheep is re-rolled when its timer runs out, nudged back
     * and re-rolled at a screen edge, or else walks and may turn. A caught sheep hangs at the beam
     * end until collected. Afterwards, the number collected in this pass decides the sound, the
     * combo bonus and the bidon launch.
     */
    private void updateSheep() {
        int count = sheep.length;
        sheepCaughtThisFrame = 0;
        for (int i = 0; i < count; i++) {
            byte type;
            if (!sheep[i].removed) {
                if (!sheep[i].caught) {
                    if (System.currentTimeMillis() - sheep[i].timer >= sheep[i].delay) {
                        // Delay until the next re-roll: up to 5 s, plus 100 ms (20% chance) or 500
                        // ms, plus 1 s unless a roll under 4 x level succeeds. Level 3 then
                        // quarters it; for example, 4000 + 500 + 1000 = 5500 ms becomes 1375 ms.
                        long delay = (randomLong(5000L) + (randomPercent() < 20 ? 100L : 500L)) + (randomPercent() < 4 * level ? 0L : 1000L);
                        if (level == 3) {
                            delay >>= 2;
                        }
                        sheep[i].reset(randomSheepType(), delay);
                    } else if (sheep[i].x < sheepOffsetX) {
                        sheep[i].x += sheep[i].speed;
                        long delay = (randomLong(5000L) + (randomPercent() < 20 ? 100L : 500L)) + (randomPercent() < 4 * level ? 0L : 1000L);
                        while ((type = randomSheepType()) == 0) {
                        }
                        if (level == 3) {
                            delay >>= 2;
                        }
                        sheep[i].reset(type, delay);
                    } else if (sheep[i].x > 176 - sheepOffsetX) {
                        sheep[i].x -= sheep[i].speed;
                        long delay = (randomLong(5000L) + (randomPercent() < 20 ? 100L : 500L)) + (randomPercent() < 4 * level ? 0L : 1000L);
                        while ((type = randomSheepType()) == 1) {
                        }
                        if (level == 3) {
                            delay >>= 2;
                        }
                        sheep[i].reset(type, delay);
                    } else {
                        // State 0 walks toward smaller x and state 1 toward larger x.
                        // sheepShouldTurn may reverse the sheep once as it approaches the beam.
                        if (sheep[i].state == 0) {
                            if (sheepShouldTurn(i, (byte) 0)) {
                                sheep[i].state = 1;
                            } else {
                                sheep[i].x -= sheep[i].speed;
                            }
                        } else if (sheep[i].state == 1) {
                            if (sheepShouldTurn(i, (byte) 1)) {
                                sheep[i].state = 0;
                            } else {
                                sheep[i].x += sheep[i].speed;
                            }
                        }

                        sheep[i].animate();
                    }

                } else {
                    // Caught sheep use state 3 and ride the beam end, with playerX as their x.
                    if (sheep[i].state != 3) {
                        sheep[i].state = 3;
                    }
                    // A sheep is collected once the next retraction step would reach the 9 px rest
                    // length. Each one scores 10.
                    if (beamHeight + beamSpeed <= 9) {
                        sheep[i].removed = true;
                        Sheep.collected++;
                        Sheep.inBeam--;
                        sheepCaughtThisFrame++;
                        addScore(10);
                        if (bonusMode) {
                            sheep[i].flyOff((short) (randomBit() == 0 ? -24 : 200));
                        }
                    } else {
                        sheep[i].y = (playerY + beamHeight) + sheepOffsetY;
                        sheep[i].x = playerX;
                    }
                }
            }
        }

        // Two or more sheep in one pass form a combo worth 90 more per sheep, so each counts as
        // 100; three give 30 + 270 = 300. Three or more also launch the bidon, only once per level
        // outside bonus mode.
        if (sheepCaughtThisFrame > 1) {
            if (soundOn == 1) {
                playMusic((byte) 6);
            }
            if (sheepCaughtThisFrame >= 3) {
                if (!bidonSpawned) {
                    if (!bonusMode) {
                        bidonSpawned = true;
                    }
                    bidonActive = true;
                    spawnBidon();
                }
            }
            comboActive = true;
            comboTimer = 0;
            comboSheep = sheepCaughtThisFrame;
            addScore((sheepCaughtThisFrame * 100) - (sheepCaughtThisFrame * 10));
            return;
        }
        if (sheepCaughtThisFrame == 1) {
            if (soundOn == 1) {
                playMusic((byte) 4);
            }
        }
    }

    /**
     * Creates the level's sheep inside the spawn area.
     */
    private static void spawnSheep(int amount) {
        createSheep(amount, true);
    }

    /**
     * Gives each sheep a re-roll delay drawn like updateSheep's, except that type 2 halves the
     * base. Speed is 2 + scene index / 8, which is 2 in worlds 0 and 1, 3 in worlds 2 and 3, and 4
     * from world 4 on.
     */
    private static void createSheep(int amount, boolean spawn) {
        sheep = new Sheep[amount];
        for (int i = 0; i < amount; i++) {
            int y1, y2;
            byte type = randomSheepType();
            long base = randomLong(5000L);
            if (type == 2) {
                base >>= 1;
            }
            long delay = base + (randomPercent() < 20 ? 100L : 500L) + (randomPercent() < 4 * level ? 0L : 1000L);
            if (level == 3) {
                delay >>= 2;
            }
            // With spawn false the sheep go to y between 173 and 210, the band the end screen
            // uses.
            if (!spawn) {
                y1 = 173;
                y2 = 210;
            } else {
                y1 = minSpawnY;
                y2 = maxSpawnY;
            }
            sheep[i] = new Sheep(randomRange(minSpawnX, maxSpawnX),
                    randomRange(y1, y2),
                    type,
                    delay,
                    2 + (world * 4 + level) / 8);
        }
    }

    /**
     * Rolls 0 or 1 with 45% each, and 2 with 10%.
     */
    private static byte randomSheepType() {
        int dice = randomPercent();
        if (dice < 45) {
            return 0;
        }
        if (dice < 90) {
            return 1;
        }
        return 2;
    }

    /**
     * A sheep may turn away once (tracked by turned). This happens when it is within 20 px of
     * playerX on the approach side of the beam and its top is above the beam end. The chance is 5%
     * per scene index: 30% at world 1 level 2, and 100% in the bonus world. direction 1 tests
     * sheep to the left moving right; 0 is the mirror case.
     */
    private static boolean sheepShouldTurn(int index, byte direction) {
        if (!sheep[index].turned) {
            if (direction == 1) {
                if (sheep[index].x < playerX - beamHalfWidth && sheep[index].x > playerX - 20 && sheep[index].y - sheepOffsetY < playerY + beamHeight) {
                    sheep[index].turned = true;
                    return randomPercent() < (level + world * 4) * 5;
                }
            } else if (direction == 0) {
                if (sheep[index].x > playerX + beamHalfWidth && sheep[index].x < playerX + 20 && sheep[index].y - sheepOffsetY < playerY + beamHeight) {
                    sheep[index].turned = true;
                    return randomPercent() < (level + world * 4) * 5;
                }
            }
        }
        return false;
    }

    /**
     * Same window test as checkSheepCatch, but with bull offsets; the 7 px spread lets centres up
     * to 10 px away be caught. A caught bull records caughtTime and raises Bull.inBeam, which
     * slows moveUfo.
     */
    private void checkBullCatch() {
        int count = bulls.length;
        for (int i = 0; i < count; i++) {
            if (!bulls[i].caught) {
                if ((bulls[i].x > playerX - beamHalfWidth && bulls[i].x < playerX + beamHalfWidth && bulls[i].y - bullOffsetY > playerY + beamHeight - 7 && bulls[i].y - bullOffsetY < playerY + beamHeight + 7) || (bulls[i].x - bullSpreadX > playerX - beamHalfWidth && bulls[i].x - bullSpreadX < playerX + beamHalfWidth && bulls[i].y - bullOffsetY > playerY + beamHeight - 7 && bulls[i].y - bullOffsetY < playerY + beamHeight + 7) || (bulls[i].x + bullSpreadX > playerX - beamHalfWidth && bulls[i].x + bullSpreadX < playerX + beamHalfWidth && bulls[i].y - bullOffsetY > playerY + beamHeight - 7 && bulls[i].y - bullOffsetY < playerY + beamHeight + 7)) {
                    if (soundOn == 1) {
                        playMusic((byte) 9);
                    }
                    reorderDraw((byte) 1, i);
                    bulls[i].caught = true;
                    bulls[i].frame = 0;
                    bulls[i].x = playerX;
                    bulls[i].caughtTime = System.currentTimeMillis();
                    Bull.inBeam++;
                }
            }
        }
    }

    /**
     * Free bulls walk and are re-rolled like sheep but never turn. A caught bull hangs 2 px right
     * of the beam end for 10 s, then falls 6 px per frame until it is below the screen, when it is
     * marked done and, in bonus mode, given flyOff.
     */
    private static void updateBulls() {
        long delay;
        int count = bulls.length;
        for (int i = 0; i < count; i++) {
            if (!bulls[i].done) {
                if (!bulls[i].caught) {
                    if (System.currentTimeMillis() - bulls[i].timer >= bulls[i].delay) {
                        delay = randomLong(3000L) + (randomPercent() < 4 * level ? 0L : 1000L);
                        bulls[i].reset(randomBullType(), delay);
                    } else if (bulls[i].x < bullOffsetX) {
                        bulls[i].x += bulls[i].speed;
                        // At the left edge the bull restarts as type 1, at the right edge as type
                        // 0.
                        bulls[i].reset((byte) 1,
                                randomLong(3000L) + (randomPercent() < 4 * level ? 0L : 1000L));
                    } else if (bulls[i].x > 176 - bullOffsetX) {
                        bulls[i].x -= bulls[i].speed;
                        bulls[i].reset((byte) 0,
                                randomLong(3000L) + (randomPercent() < 4 * level ? 0L : 1000L));
                    } else {
                        if (bulls[i].state == 0) {
                            bulls[i].x -= bulls[i].speed;
                        } else if (bulls[i].state == 1) {
                            bulls[i].x += bulls[i].speed;
                        }
                    }
                } else {
                    if (!bulls[i].removed) {
                        if (bulls[i].state != 2) {
                            bulls[i].state = 2;
                        }
                        bulls[i].y = (playerY + beamHeight) + bullOffsetY;
                        bulls[i].x = playerX + 2;
                        if (System.currentTimeMillis() - bulls[i].caughtTime >= 10000L) {
                            bulls[i].removed = true;
                            Bull.collected++;
                            Bull.inBeam--;
                        }
                    } else {
                        bulls[i].y += 6;
                        if (bulls[i].y > 220 + bullOffsetY) {
                            bulls[i].done = true;
                            Bull.collected++;
                            if (bonusMode) {
                                bulls[i].flyOff((short) (randomBit() == 0 ? -29 : 205));
                            }
                        }
                    }
                }
                bulls[i].animate();
            }
        }
    }

    /**
     * Bulls share the sheep's spawn area and speed formula. The delay is up to 3 s, plus 1 s
     * unless the roll under 4 x level succeeds.
     */
    private static void spawnBulls(int amount) {
        bulls = new Bull[amount];
        for (int i = 0; i < amount; i++) {
            randomBullType();
            long delay = randomLong(3000L) + (randomPercent() < 4 * level ? 0L : 1000L);
            bulls[i] = new Bull(randomRange(minSpawnX, maxSpawnX),
                    randomRange(minSpawnY, maxSpawnY),
                    randomBullType(),
                    delay,
                    2 + (world * 4 + level) / 8);
        }
    }

    /**
     * Even 0 or 1 roll.
     */
    private static byte randomBullType() {
        int roll = randomPercent();
        if (roll < 50) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * At level end, every carried bull is let go at once, which also lowers Bull.inBeam so the
     * exit flight is not slowed.
     */
    private static void releaseBulls() {
        int count = bulls.length;
        for (int i = 0; i < count; i++) {
            if (bulls[i].caught) {
                if (!bulls[i].removed) {
                    bulls[i].removed = true;
                    Bull.collected++;
                    Bull.inBeam--;
                }
            }
        }
    }

    // Ordena ovejas y toros por su y para dibujarlos de fondo a frente
    private static void computeDrawOrder() {
        // Selection sort by y. Each slot gets the smallest y not yet placed, so animals higher on
        // the screen are drawn first and lower ones overlap them. Only a strictly smaller y
        // replaces the current pick, so ties go to the sheep and then to the lower index.
        // isInDrawOrder makes each candidate check a full scan of the slots.
        int animalCount = bulls.length + sheep.length;
        drawOrder = new byte[animalCount][2];
        clearDrawOrder(animalCount);
        int minY = 1000;
        int kind = -1;
        byte index = -1;
        for (int order = 0; order < animalCount; order++) {
            int i;
            for (i = 0; i < sheep.length; i++) {
                if (sheep[i].y < minY) {
                    if (!isInDrawOrder(animalCount, (byte) 0, (byte) i)) {
                        minY = sheep[i].y;
                        kind = 0;
                        index = (byte) i;
                    }
                }
            }
            for (i = 0; i < bulls.length; i++) {
                if (bulls[i].y < minY) {
                    if (!isInDrawOrder(animalCount, (byte) 1, (byte) i)) {
                        minY = bulls[i].y;
                        kind = 1;
                        index = (byte) i;
                    }
                }
            }
            drawOrder[order][0] = (byte) kind;
            drawOrder[order][1] = index;
            minY = 1000;
        }
    }

    /**
     * Moves a just-caught animal from its slot to just after the last animal still walking,
     * shifting the entries in between down by one, so carried animals draw over walking ones. A
     * sheep lands behind animals carried earlier; a bull goes after every sheep. For example, [s0,
     * b0, s1] with s0 caught becomes [b0, s1, s0].
     */
    private static void reorderDraw(byte kind, int index) {
        int count = sheep.length + bulls.length;
        int from = 0;
        byte savedKind = 0;
        byte savedIndex = 0;
        int i;
        for (i = 0; i < count; i++) {
            if (drawOrder[i][0] == kind) {
                if (drawOrder[i][1] == index) {
                    from = i;
                    savedKind = drawOrder[i][0];
                    savedIndex = drawOrder[i][1];
                    break;
                }
            }
        }

        // Searches from the end for the target slot. Because the animal is not yet flagged caught,
        // its own slot qualifies, so the target is never before the source.
        int to = 0;
        for (i = count - 1; i >= 0; i--) {
            if (kind == 1) {
                if (drawOrder[i][0] == 0 || drawOrder[i][0] == 1 && !bulls[drawOrder[i][1]].caught) {
                    to = i;
                    break;
                }
            } else if ((drawOrder[i][0] == 0 && !sheep[drawOrder[i][1]].caught) || (drawOrder[i][0] == 1 && !bulls[drawOrder[i][1]].caught)) {
                to = i;
                break;
            }
        }

        for (i = from; i < to; i++) {
            drawOrder[i][0] = drawOrder[i + 1][0];
            drawOrder[i][1] = drawOrder[i + 1][1];
        }

        drawOrder[to][0] = savedKind;
        drawOrder[to][1] = savedIndex;
    }

    /**
     * Linear search for a [kind, index] pair among the first count slots.
     */
    private static boolean isInDrawOrder(int count, byte kind, byte index) {
        for (int i = 0; i < count; i++) {
            if (drawOrder[i][0] == kind) {
                if (drawOrder[i][1] == index) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills the slots with -1 so that no real pair matches a slot before it has been filled.
     */
    private static void clearDrawOrder(int count) {
        for (int i = 0; i < count; i++) {
            drawOrder[i][0] = -1;
            drawOrder[i][1] = -1;
        }
    }

    /**
     * Handles each projectile slot. An idle one launches after its delay, but only during normal
     * flight and while under the level's cap. A flying one moves one step. One whose flight has
     * ended plays its splash through tick, and a finished one is replaced unless the UFO crashed.
     */
    private static void updateMeteors() {
        int count = meteors.length;
        for (int i = 0; i < count; i++) {
            if (!meteors[i].active) {
                if (subState == 0) {
                    if (System.currentTimeMillis() - meteors[i].spawnTime >= meteors[i].spawnDelay) {
                        int activeCount = 0;
                        for (int j = 0; j < count; j++) {
                            if (meteors[j].active) {
                                activeCount++;
                            }
                        }
                        // The cap is entry 3 of the levelParams row. When the cap is full, the
                        // launch is retried 250 ms later.
                        if (activeCount < levelParams[level + world * 4][3]) {
                            meteors[i].active = true;
                        } else {
                            meteors[i].spawnDelay += 250L;
                        }
                    }
                }
            } else if (meteors[i].steps != 0) {
                int stepX;
                int stepY;
                switch (world) {
                    case 0:
                    case 2:
                    case 5:
                        // Straight flight: each step covers the remaining distance divided by the
                        // remaining steps; 200 px over 80 steps moves 2 px. When that rounds to 0,
                        // the timer counts frames and adds 1 px each time it passes its limit.
                        stepX = (meteors[i].targetX - meteors[i].x) / meteors[i].steps;
                        if (stepX == 0) {
                            if (++meteors[i].xTimer > meteors[i].xLimit) {
                                meteors[i].xTimer = 0;
                                stepX = 1;
                            }
                        }
                        meteors[i].x += stepX;
                        stepY = (meteors[i].targetY - meteors[i].y) / meteors[i].steps;
                        if (stepY == 0) {
                            if (++meteors[i].yTimer > meteors[i].yLimit) {
                                meteors[i].yTimer = 0;
                                stepY = 1;
                            }
                        }
                        meteors[i].y += stepY;
                        meteors[i].updatePosition();
                        meteors[i].steps--;
                        break;
                    // World 1 keeps the horizontal aim but zigzags vertically instead of heading
                    // for targetY: 8 frames up, one level frame, 8 frames down, with yLimit
                    // remembering the next direction.
                    case 1:
                        stepX = (meteors[i].targetX - meteors[i].x) / meteors[i].steps;
                        if (stepX == 0) {
                            if (++meteors[i].xTimer > meteors[i].xLimit) {
                                meteors[i].xTimer = 0;
                                stepX = 1;
                            }
                        }
                        meteors[i].x += stepX;
                        if (meteors[i].yTimer < 0) {
                            stepY = -1;
                            if (--meteors[i].yTimer < -8) {
                                meteors[i].yTimer = 0;
                                meteors[i].yLimit = 1;
                            }
                        } else if (meteors[i].yTimer > 0) {
                            stepY = 1;
                            if (++meteors[i].yTimer > 8) {
                                meteors[i].yTimer = 0;
                                meteors[i].yLimit = -1;
                            }
                        } else {
                            stepY = 0;
                            meteors[i].yTimer = meteors[i].yLimit == -1 ? -1 : 1;
                        }
                        meteors[i].y += stepY;
                        randomBelow(1);
                        meteors[i].updatePosition();
                        meteors[i].steps--;
                        break;
                    // Same zigzag as world 1 but with 12-frame legs.
                    case 3:
                        stepX = (meteors[i].targetX - meteors[i].x) / meteors[i].steps;
                        if (stepX == 0) {
                            if (++meteors[i].xTimer > meteors[i].xLimit) {
                                meteors[i].xTimer = 0;
                                stepX = 1;
                            }
                        }
                        meteors[i].x += stepX;
                        if (meteors[i].yTimer < 0) {
                            stepY = -1;
                            if (--meteors[i].yTimer < -12) {
                                meteors[i].yTimer = 0;
                                meteors[i].yLimit = 1;
                            }
                        } else if (meteors[i].yTimer > 0) {
                            stepY = 1;
                            if (++meteors[i].yTimer > 12) {
                                meteors[i].yTimer = 0;
                                meteors[i].yLimit = -1;
                            }
                        } else {
                            stepY = 0;
                            meteors[i].yTimer = meteors[i].yLimit == -1 ? -1 : 1;
                        }
                        meteors[i].y += stepY;
                        meteors[i].updatePosition();
                        meteors[i].steps--;
                        break;
                    // Same straight flight as worlds 0, 2 and 5.
                    case 4:
                        stepX = (meteors[i].targetX - meteors[i].x) / meteors[i].steps;
                        if (stepX == 0) {
                            if (++meteors[i].xTimer > meteors[i].xLimit) {
                                meteors[i].xTimer = 0;
                                stepX = 1;
                            }
                        }
                        meteors[i].x += stepX;
                        stepY = (meteors[i].targetY - meteors[i].y) / meteors[i].steps;
                        if (stepY == 0) {
                            if (++meteors[i].yTimer > meteors[i].yLimit) {
                                meteors[i].yTimer = 0;
                                stepY = 1;
                            }
                        }
                        meteors[i].y += stepY;
                        meteors[i].updatePosition();
                        meteors[i].steps--;
                        break;
                }
            } else if (meteors[i].state != 0 && meteors[i].state != 14) {
                meteors[i].tick();
            } else {
                if (!crashed) {
                    meteors[i] = newMeteor();
                }
            }
        }
    }

    /**
     * Tests each flying, on-screen projectile box, shrunk by 1 px, against the UFO box one corner
     * at a time. The first corner found inside picks the splash code and the knockback side. Each
     * hit costs one energy. If energy is 0 afterwards the crash starts; otherwise the hit is
     * marked by vibration, or by a sound when vibration is off.
     */
    private void checkMeteorHit() {
        int count = meteors.length;
        int right = playerX + ufoHalfWidth;
        int bottom = playerY + ufoHalfHeight;
        int left = playerX - ufoHalfWidth;
        int top = playerY - ufoHalfHeight + 1;
        boolean hit = false;
        for (int i = 0; i < count; i++) {
            int meteorRight = meteors[i].x + Meteor.halfWidth - 1;
            int meteorBottom = meteors[i].y + Meteor.halfHeight - 1;
            int meteorLeft = meteors[i].x - Meteor.halfWidth + 1;
            int meteorTop = meteors[i].y - Meteor.halfHeight + 1;
            // Projectiles still outside the 0..176 width, or already stopped, cannot hit.
            if (meteorRight + 1 > 0 && meteorLeft - 1 < 176 && meteors[i].steps != 0) {
                if (meteorRight > left && meteorRight < right && meteorBottom > top && meteorBottom < bottom) {
                    hit = true;
                    hitMeteor(i, (byte) 0, (byte) 3);
                } else if (meteorRight > left && meteorRight < right && meteorTop > top && meteorTop < bottom) {
                    hit = true;
                    hitMeteor(i, (byte) 0, (byte) 1);
                } else if (meteorLeft > left && meteorLeft < right && meteorTop > top && meteorTop < bottom) {
                    hit = true;
                    hitMeteor(i, (byte) 1, (byte) 0);
                } else if (meteorLeft > left && meteorLeft < right && meteorBottom > top && meteorBottom < bottom) {
                    hit = true;
                    hitMeteor(i, (byte) 1, (byte) 2);
                }
            }
        }
        // Evaluated once after the loop, so every hit in the frame has already cost energy before
        // the crash test.
        if (hit) {
            if (energy == 0) {
                crashed = true;
                // Crash: every projectile is set to explode and the bidon is removed.
                // updateExplosions then runs each frame.
                explodeMeteors();
                bidonActive = false;
                if (vibrateOn == 1) {
                    vibrate();
                }
                if (soundOn == 1) {
                    playMusic((byte) 2);
                }
            } else {
                if (vibrateOn == 1) {
                    vibrate();
                } else if (soundOn == 1) {
                    playMusic((byte) 5);
                }
            }
        }
    }

    /**
     * Stops the UFO, turns the projectile into its splash, throws the UFO 9 px per frame away from
     * it, and takes one energy without going below 0.
     */
    private static void hitMeteor(int index, byte side, byte code) {
        resetMotion();
        setMeteorState(index, code);
        // side 0 means the projectile's right edge touched, so the UFO is pushed right. Otherwise
        // it is pushed left.
        velocityX = side == 0 ? (short) 9 : (short) -9;
        if (--energy < 0) {
            energy = 0;
        }
    }

    /**
     * Fills every slot with a fresh projectile, each waiting its own random delay.
     */
    private static void spawnMeteors(int amount) {
        meteors = new Meteor[amount];
        for (int index = 0; index < amount; index++) {
            meteors[index] = newMeteor();
        }
    }

    /**
     * Starts just off the left edge at a random y of 1..110 (35..144 in worlds 1 and 3) and aims
     * just off the right edge, 28 to 137 px lower. Half the time the x ends swap, so it flies
     * right to left.
     */
    private static Meteor newMeteor() {
        int startX = 0 - Meteor.halfWidth;
        int startY = randomRange(0, 110);
        switch (world) {
            case 1:
            case 3:
                startY += 34;
                break;
        }
        int endX = 176 + Meteor.halfWidth;
        short endY = randomRange(startY + 27, startY + 27 + 110);
        // Upper bound of the launch delay: 5000 ms less 50 per scene index, so 4550 ms at world 2
        // level 1. randomIntRange(45, 90) supplies a value from 45 to 89.
        int delay = (int) (5000L - (world * 4 + level) * 50);
        if (randomBit() == 0) {
            return new Meteor(startX, startY,
                    endX, endY,
                    randomIntRange(45, 90), randomLong(delay), (byte) 0);
        } else {
            return new Meteor(endX, startY,
                    startX, endY,
                    randomIntRange(45, 90), randomLong(delay), (byte) 1);
        }
    }

    /**
     * Sets every slot to state 4 with steps 0, which stops all flight. Used both for the crash and
     * for the end of a level.
     */
    private static void explodeMeteors() {
        int count = meteors.length;
        for (int index = 0; index < count; index++) {
            setMeteorState(index, (byte) 4);
        }
    }

    /**
     * Clearing steps first makes the slot count as stopped for both movement and hit tests.
     */
    private static void setMeteorState(int index, byte code) {
        meteors[index].steps = 0;
        meteors[index].setState(code);
    }

    /**
     * Extends 6 px per frame from 9 to 64 (clamped), rests one frame at 64 while reversing, then
     * retracts 6 px per frame down to 9. The frame after reaching 9, the beam ends.
     */
    private static void updateBeam() {
        if (beamSpeed > 0) {
            if (beamHeight == 64) {
                beamSpeed = -6;
                return;
            }
            beamHeight = (short) (beamHeight + beamSpeed);
            if (beamHeight >= 64) {
                beamHeight = 64;
            }
        } else {
            if (beamHeight == 9) {
                beamSpeed = 0;
                beamActive = false;
            } else {
                beamHeight = (short) (beamHeight + beamSpeed);

                if (beamHeight <= 9) {
                    beamHeight = 9;
                }
            }
        }
    }

    /**
     * Catches the bidon when any of its four corner points, 3 px from its centre, lies inside the
     * UFO box.
     */
    private void checkBidonCatch() {
        if ((bidonX + bidonHitX > playerX - ufoHalfWidth && bidonX + bidonHitX < playerX + ufoHalfWidth && bidonY + bidonHitY > playerY - ufoHalfHeight && bidonY + bidonHitY < playerY + ufoHalfHeight) || (bidonX + bidonHitX > playerX - ufoHalfWidth && bidonX + bidonHitX < playerX + ufoHalfWidth && bidonY - bidonHitY > playerY - ufoHalfHeight && bidonY - bidonHitY < playerY + ufoHalfHeight) || (bidonX - bidonHitX > playerX - ufoHalfWidth && bidonX - bidonHitX < playerX + ufoHalfWidth && bidonY + bidonHitY > playerY - ufoHalfHeight && bidonY + bidonHitY < playerY + ufoHalfHeight) || (bidonX - bidonHitX > playerX - ufoHalfWidth && bidonX - bidonHitX < playerX + ufoHalfWidth && bidonY - bidonHitY > playerY - ufoHalfHeight && bidonY - bidonHitY < playerY + ufoHalfHeight)) {
            if (soundOn == 1) {
                playMusic((byte) 7);
            }
            bidonActive = false;
            // Restores 2 energy, capped at 5; for example, 4 becomes 5.
            energy = energy + 2 > 5 ? (short) 5 : (short) (energy + 2);
        }
    }

    /**
     * Moves 2 px per frame at a fixed y of 20 and ends once fully past the far edge.
     */
    private static void updateBidon() {
        bidonX = (short) (bidonX + bidonVelX);
        if (bidonVelX > 0) {
            if (bidonX > 176 + bidonOffsetX) {
                bidonActive = false;
            }
        } else if (bidonX < -bidonOffsetX) {
            bidonActive = false;
        }
        updateBidonAnim();
    }

    /**
     * Steps through the 8 table entries at 100 ms each.
     */
    private static void updateBidonAnim() {
        if (System.currentTimeMillis() - bidonFrameTime > 100L) {
            bidonFrameTime = System.currentTimeMillis();
            if (++bidonFrame == 8) {
                bidonFrame = 0;
            }
        }
    }

    /**
     * Enters from a random side, just outside the screen, heading toward the other side.
     */
    private static void spawnBidon() {
        if (randomBit() == 0) {
            bidonX = (short) (176 + bidonOffsetX);
            bidonVelX = -2;
        } else {
            bidonX = (short) -bidonOffsetX;
            bidonVelX = 2;
        }
        bidonY = 20;
    }

    /**
     * Clamping keeps the score within the six digits that writeRecord reserves.
     */
    private static void addScore(int amount) {
        score += amount;
        if (score > 999999) {
            score = 999999;
        }
    }

    /**
     * A level ends once the collected sheep reach the spawned count while energy remains.
     */
    private static void checkLevelComplete() {
        if (energy != 0) {
            if (sheep.length <= Sheep.collected) {
                startLanding();
            }
        }
    }

    // Explosiones encadenadas en las esquinas del OVNI; al acabar la última, fin de partida
    private static void updateExplosions() {
        // explosionFrames holds one explosion counter per slot, -1 meaning idle; explosionCount -1
        // means no sequence is running. Each counter rises by 2 per frame. At 8 the next slot
        // starts, and at 14 the slot ends. Slot 4's end, about 22 frames after the crash, opens
        // the game over screen.
        if (explosionCount == -1) {
            explosionCount++;
        }
        for (int i = 0; i < 5; i++) {
            if (i > explosionCount) {
                return;
            }
            if (explosionFrames[i] == -1) {
                explosionFrames[i] = 0;
            }
            explosionFrames[i] = (byte) (explosionFrames[i] + 2);
            if (explosionFrames[i] == 8) {
                // The increment happens even for slot 4, which takes explosionCount to 5. The < 5
                // guard keeps explosionFrames[5] from being written.
                if (++explosionCount < 5) {
                    explosionFrames[i + 1] = 0;
                }
            } else if (explosionFrames[i] == 14) {
                explosionFrames[i] = -1;
                if (i == 4) {
                    System.gc();
                    explosionCount = -1;
                    setState((byte) 11);
                    loadGameOver();
                    bonusMode = false;
                }
            }
        }
    }

    /**
     * Begins the exit: steers toward the middle at speed 4 from whichever side the UFO is on, and
     * stops any bubble rise, restarting its pause.
     */
    private static void startLanding() {
        if (playerX > 88) {
            moveDirX = 1;
            velocityX = -4;
            ufoFrame = 5;
        } else {
            moveDirX = 2;
            velocityX = 4;
            ufoFrame = 4;
        }
        if (bubblesActive) {
            bubblesActive = false;
            bubbleStartTime = System.currentTimeMillis();
        }
        setSubState((byte) 2);
        // Releasing carried bulls lowers Bull.inBeam so the exit runs at full speed, and exploding
        // the projectiles means nothing can hit during it.
        releaseBulls();
        explodeMeteors();
    }

    /**
     * Plays the level-end tune and moves to the next level's intro. After level 3, it records the
     * finished world, which also makes the world select item reachable, and saves. After world 4
     * it builds the end screen instead.
     */
    private void advanceLevel() {
        if (soundOn == 1) {
            playMusic((byte) 1);
        }
        if (++level >= 4) {
            level = 0;
            // Only ever raises unlockedWorld, so replaying an earlier world keeps later unlocks.
            if (unlockedWorld <= world) {
                unlockedWorld = world;
                firstMenuItem = 0;
                saveSettings();
            }
            if (++world < 5) {
                setState((byte) 13);
                setSubState((byte) 0);
            } else {
                resetUfo((short) 88, (short) 33, (byte) 0, (short) 0, (short) 0);
                // The end screen shows 20 sheep in the lower band, no bulls, and the UFO near the
                // top.
                createSheep(20, false);
                spawnBulls(0);
                computeDrawOrder();
                setState((byte) 12);
                loadEndScreen();
                // bonusUnlocked 1 adds the sixth entry to world select; playing it sets bonusMode.
                bonusUnlocked = 1;
                saveSettings();
                if (soundOn == 1) {
                    playMusic((byte) 3);
                }
            }
        } else {
            setState((byte) 13);
            setSubState((byte) 0);
        }
    }

    /**
     * Gives 0 to 99 from the absolute value of nextInt.
     */
    private static int randomPercent() {
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return value % 100;
    }

    /**
     * Returns minimum + 1 up to maximum inclusive; for example, (0, 110) gives 1..110.
     */
    private static short randomRange(int minimum, int maximum) {
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return (short) (value % (maximum - minimum) + 1 + minimum);
    }

    /**
     * Gives 0 or 1.
     */
    private static byte randomBit() {
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return (byte) (value % 2);
    }

    /**
     * Gives min up to max - 1; for example, (45, 90) gives 45..89.
     */
    private static int randomIntRange(int min, int max) {
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return min + value % (max - min);
    }

    private static int randomBelow(int max) {
        return random.nextInt() % max;
    }

    /**
     * Gives 0 up to bound - 1.
     */
    private static long randomLong(long bound) {
        long value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return value % bound;
    }

    /**
     * Each state change requests garbage collection and records the old state for
     * restorePreviousState. subState is left unchanged, so callers set it separately.
     */
    private static void setState(byte newState) {
        System.gc();
        previousState = state;
        state = newState;
    }

    /**
     * Does not update previousState, so calling it twice returns to the same state.
     */
    private static void restorePreviousState() {
        state = previousState;
    }

    private static void setSubState(byte subState) {
        UfoCanvas.subState = subState;
    }

    /**
     * Turning sound off stops the current tune; turning it on plays a confirmation sound. Either
     * way, the setting is saved and the options item is updated.
     */
    private void toggleSound() {
        if (soundOn == 1) {
            soundOn = 0;
            stopMusic();
        } else {
            soundOn = 1;
            playMusic((byte) 11);
        }
        saveSettings();
        Menu.setSound(soundOn);
    }

    /**
     * Turning vibration on vibrates once as feedback. The setting is saved and the options item is
     * updated.
     */
    private void toggleVibration() {
        if (vibrateOn == 1) {
            vibrateOn = 0;
        } else {
            vibrateOn = 1;
            vibrate();
        }
        saveSettings();
        Menu.setVibration(vibrateOn);
    }

    /**
     * Wraps to 0 after the last language name, then saves and updates the options item.
     */
    private static void cycleLanguage() {
        if (++languageIndex >= Menu.languageNames.length) {
            languageIndex = 0;
        }
        saveSettings();
        Menu.setLanguage(languageIndex);
    }

    private static void advanceFrame() {
        if (++frameCounter == 6) {
            frameCounter = 0;
        }
    }

    /**
     * World 3 bubbles: while active, the plume rises 2 px per update for 13 updates. It then stays
     * hidden until 3 s have passed, and restarts from the origin.
     */
    private static void updateBubbles() {
        if (bubblesActive) {
            bubbleY = (short) (bubbleY - bubbleRect[5]);
            if (++bubbleFrame > bubbleRect[6]) {
                bubblesActive = false;
                bubbleStartTime = System.currentTimeMillis();
            }
        } else {

            if (System.currentTimeMillis() - bubbleStartTime > 3000L) {
                bubblesActive = true;
                bubbleX = 0;
                bubbleY = 0;
                bubbleFrame = 0;
            }
        }
    }

    /**
     * Returns the row a new score belongs in, or -1 if it does not beat the fifth score; ties go
     * below existing entries. With 2000, 1500, 1000, 500, 250, a score of 700 passes 250 and 500
     * and stops below 1000, giving row 3. Anything above 2000 gives 0.
     */
    private static int findScoreRank() {
        if (score > highScores[4]) {
            for (int rank = 4; rank >= 0; rank--) {
                if (score <= highScores[rank]) {
                    return rank + 1;
                }
            }
            return 0;
        }
        return -1;
    }

    /**
     * Writes the current score, and the name built from nameLetters, into row scoreRank.
     */
    private static void recordHighScore() {
        highScores[scoreRank] = score;
        highScoreNames[scoreRank] = buildName();
    }

    /**
     * Plays the fanfare, resets the editor to 'A' and nine spaces with the cursor on the first
     * letter, and fills the freed row. The table is saved only when the player confirms on OK.
     */
    private void insertHighScore() {
        if (soundOn == 1) {
            playMusic((byte) 3);
        }
        enteringName = true;
        nameCursor = 0;
        for (int i = 0; i < 10; i++) {
            nameLetters[i] = 37;
        }
        nameLetters[0] = 0;
        nameLetters[10] = -1;
        // Shifts the rows from scoreRank down by one, so the fifth entry falls off the table.
        for (int i = 4; i > scoreRank; i--) {
            highScores[i] = highScores[i - 1];
            highScoreNames[i] = highScoreNames[i - 1];
        }
        recordHighScore();

        nameBlink = true;
        blinkTime = System.currentTimeMillis();
    }

    /**
     * Always ten symbols, trailing spaces included, so the record's ten-char field is exactly
     * filled.
     */
    private static String buildName() {
        String name = "";
        for (int i = 0; i < 10; i++) {
            name = (new StringBuffer().append(name).append(alphabet[nameLetters[i]])).toString();
        }
        return name;
    }

    /**
     * Wraps across 0..10, with 10 being the OK field.
     */
    private static void moveNameCursor(int delta) {
        nameCursor = (byte) (nameCursor + delta);
        if (nameCursor < 0) {
            nameCursor = 10;
        } else {
            if (nameCursor >= 11) {
                nameCursor = 0;
            }
        }
    }

    /**
     * direction 1 steps forward and 6 steps backward through alphabet, wrapping at both ends.
     */
    private static void changeNameLetter(int direction) {
        if (direction == 1) {
            if (nameLetters[nameCursor] < 37) {
                nameLetters[nameCursor] = (byte) (nameLetters[nameCursor] + 1);
            } else {
                nameLetters[nameCursor] = 0;
            }
        } else if (direction == 6) {
            if (nameLetters[nameCursor] > 0) {
                nameLetters[nameCursor] = (byte) (nameLetters[nameCursor] - 1);
            } else {
                nameLetters[nameCursor] = 37;
            }
        }
    }

    /**
     * Shows for 500 ms, then hides for 250 ms.
     */
    private static void updateBlink() {
        if (nameBlink && System.currentTimeMillis() - blinkTime > 500L) {
            nameBlink = false;
            blinkTime = System.currentTimeMillis();
        } else if (!nameBlink && System.currentTimeMillis() - blinkTime > 250L) {
            nameBlink = true;
            blinkTime = System.currentTimeMillis();
        }
    }

    /**
     * Draws the current state. Each branch calls helpers that draw through graphics, clip to
     * sprite cells, and reset the clip afterwards.
     */
    protected final void paint(Graphics g) {
        graphics = g;
        // Skips drawing while another paint is running or the game is paused.
        if (!painting && !GameMIDlet.paused) {
            painting = true;
            switch (state) {
                case 0:
                    drawScene();
                    if (bidonActive) {
                        drawBidon();
                    }
                    if (comboActive) {
                        drawComboText();
                    }
                    drawUfo(true);
                    drawAnimals();
                    drawMeteors();
                    drawEnergyBar();
                    break;
                case 13:
                    drawBackground();
                    switch (subState) {
                        case 0:
                        case 1:
                        case 2:
                            drawWorldName();
                            break;
                        case 3:
                            drawUfo(false);
                            break;
                    }
                    break;
                // Logo screens centre their image on a 0xFFFFFF fill.
                case 1:
                    drawImageOnBackground(logoA,
                            (176 - logoA.getWidth()) / 2,
                            (220 - logoA.getHeight()) / 2, 0xFFFFFF);
                    break;
                case 2:
                    drawImageOnBackground(logoB,
                            (176 - logoB.getWidth()) / 2,
                            (220 - logoB.getHeight()) / 2, 0xFFFFFF);
                    break;
                // Loading screen: the title image with the HudBar over it.
                case 3:
                    graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    HudBar.draw(graphics, true, true, true);
                    resetClip();
                    break;
                // All three menu states share the title image, the Menu row and the two arrow
                // glyphs.
                case 4:
                case 5:
                case 6:
                    graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    Menu.drawItem(graphics);
                    drawArrowButton(2);
                    drawArrowButton(5);
                    break;
                case 7:
                    drawBackground();
                    drawLevelSelect();
                    drawUfo(false);
                    break;
                case 8:
                    drawBackground();
                    drawHighScores();
                    resetClip();
                    if (!enteringName) {
                        drawArrowImage(2);
                        drawArrowImage(5);
                    }
                    break;
                case 9:
                    drawBackground();
                    // Nothing is drawn on the setup frame (-1). On the first page the left arrow
                    // is the plain image, and on the last page the right one is; inner pages use
                    // the glyph arrows.
                    if (subState > -1) {
                        drawTutorialPage();
                        if (subState == 0) {
                            drawArrowImage(2);
                        } else {
                            drawArrowButton(2);
                        }
                        if (subState == 7) {
                            drawArrowImage(5);
                        } else {
                            drawArrowButton(5);
                        }
                    }
                    break;
                case 10:
                    drawBackground();
                    drawCredits();
                    drawArrowImage(2);
                    drawArrowImage(5);
                    break;
                case 11:
                    drawBackground();
                    drawGameOver();
                    drawArrowImage(2);
                    drawArrowImage(5);
                    break;
                case 12:
                    drawEndScreen();
                    drawAnimals();
                    drawArrowImage(2);
                    drawArrowImage(5);
                    break;
                case 20:
                    // Error screens use only drawString and a fill, with no loaded image.
                    fillBackground(0xFFFFFF);
                    graphics.setColor(0xFF0000);
                    graphics.drawString(errorTexts[languageIndex][0], 1, 1, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(errorTexts[languageIndex][3], 1, 15, Graphics.TOP | Graphics.LEFT);
                    break;
                case 21:
                    fillBackground(0xFFFFFF);
                    graphics.setColor(0xFF0000);
                    graphics.drawString(errorTexts[languageIndex][0], 1, 1, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(errorTexts[languageIndex][1], 1, 15, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(errorTexts[languageIndex][2], 1, 30, Graphics.TOP | Graphics.LEFT);
                    break;
                case 30:
                    drawImageOnBackground(logoC,
                            (176 - logoC.getWidth()) / 2,
                            (220 - logoC.getHeight()) / 2, 0xFFFFFF);
                    break;
            }
            painting = false;
        }
    }

    /**
     * Interruptions are ignored, because the loop recomputes its timing on each pass.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Also clears keyHeld, which tells the loop that all keys are up.
     */
    private static void clearInput() {
        keyHeld = false;
        keyState = 0;
    }

    /**
     * Resets the clip first so the fill covers the whole 176 x 220 screen.
     */
    private static void fillBackground(int color) {
        resetClip();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 220);
    }

    private static void resetClip() {
        graphics.setClip(0, 0, 176, 220);
    }

    private static void drawImageOnBackground(Image image, int x, int y, int color) {
        fillBackground(color);
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Glyph arrows at the two bottom corners, sliding outward 0 to 2 px with frameCounter.
     */
    private static void drawArrowButton(int arrowIndex) {
        switch (arrowIndex) {
            case 2:
                TextDrawer.draw(graphics, 3 - (frameCounter >> 1), 209, "/8");
                break;
            case 5:
                TextDrawer.draw(graphics, 168 + (frameCounter >> 1), 209, "/9");
                break;
        }
        resetClip();
    }

    /**
     * Image arrows at the two bottom corners, bobbing down 0 to 2 px with frameCounter.
     */
    private static void drawArrowImage(int arrowIndex) {
        switch (arrowIndex) {
            case 2:
                graphics.drawImage(menuButtonImage, 2, 212 + (frameCounter >> 1), Graphics.TOP | Graphics.LEFT);
                break;
            case 5:
                graphics.drawImage(menuButtonImage, 169, 212 + (frameCounter >> 1), Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * Fills with colour 102 and draws earthImage at (30, 178). Most non-play screens use this as
     * their backdrop.
     */
    private static void drawBackground() {
        fillBackground(102);
        graphics.drawImage(earthImage, 30, 178, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the world name and, outside bonus mode, world and level numbers such as "2-3".
     */
    private static void drawWorldName() {
        TextDrawer.draw(graphics, 88, 83, worldNames[world], (byte) 0);
        if (!bonusMode) {
            TextDrawer.draw(graphics, 88, 93, new StringBuffer().append(world + 1).append("-").append(level + 1).toString(), (byte) 0);
        }
        resetClip();
    }

    /**
     * Draws five rows, or six when the bonus world is unlocked, 21 px apart from y 45. Locked rows
     * get strip row 6 laid over their button and a "?" label.
     */
    private static void drawLevelSelect() {
        int count = bonusUnlocked == 0 ? 5 : 6;
        for (int i = 0; i < count; i++) {
            int visible = i <= unlockedWorld + 1 ? 1 : 0;

            // Each row clips a 28 x 15 window, and shifting buttonsImage up by i x 15 shows strip
            // row i. The 90 px shift used for locked rows selects row 6.
            graphics.setClip(46, 45 + 21 * i + 1, 28, 15);
            graphics.drawImage(buttonsImage, 46, 45 + 21 * i + 1 - i * 15, Graphics.TOP | Graphics.LEFT);
            if (visible == 0) {
                graphics.drawImage(buttonsImage, 46, 45 + 21 * i + 1 - 90, Graphics.TOP | Graphics.LEFT);
            }

            resetClip();
            graphics.setColor(0);
            graphics.drawRect(45, 45 + 21 * i, 29, 16);
            if (i == menuSelection) {
                if (visible == 0) {
                    graphics.setColor(0xFF0000);
                } else {
                    graphics.setColor(0x00FF00);
                }
                graphics.drawRect(44, 45 + 21 * i - 1, 31, 18);
            }
            if (visible == 0) {
                TextDrawer.draw(graphics, 80, 45 + 21 * i + 5, "?");
            } else {
                TextDrawer.draw(graphics, 80, 45 + 21 * i + 5, worldNames[i]);
            }
        }
        resetClip();
    }

    /**
     * Draws the text box and the UFO. Pages 2 to 6 add a picture box for their subject: the sheep,
     * the bull, the projectile animation, the energy demo or the bidon animation.
     */
    private static void drawTutorialPage() {
        MessageBox.draw(graphics, (byte) 0);
        drawUfo(false);
        switch (subState) {
            case 0:
            case 1:
                break;
            case 2:
                drawPictureBox();
                graphics.setClip(88 - sheepOffsetX, 28, 24, 17);
                graphics.drawImage(sheepImage, 88 - sheepOffsetX, 28, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                drawPictureBox();
                graphics.setClip(88 - bullOffsetX, 27, 29, 20);
                graphics.drawImage(bullImage, 88 - bullOffsetX, 27, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                drawPictureBox();
                graphics.setClip(81, 29, Meteor.frameRects[0][3], Meteor.frameRects[0][4]);
                graphics.drawImage(meteorImage, 81 - Meteor.frameRects[0][3] * animFrame, 29, Graphics.TOP | Graphics.LEFT);
                break;
            case 5:
                drawPictureBox();
                // animFrame 0..29 maps to 5..0 lit segments; for example, 12 gives 3. Segments
                // overlap by 1 px (a 7 px pitch), matching the HUD bar.
                int lit = 5 - animFrame / 5;
                int litColor = energyColors[lit];
                for (int i = 0; i < 5; i++) {
                    graphics.setColor(10066329);
                    graphics.fillRect(70 + 8 * i - i, 33, 8, 7);
                    if (lit > 0) {
                        graphics.setColor(litColor);
                    } else {
                        graphics.setColor(energyColors[0]);
                    }
                    graphics.fillRect(70 + 8 * i + 1 - i, 34, 6, 5);
                    lit--;
                }
                break;
            case 6:
                drawPictureBox();
                graphics.setClip(88 - bidonOffsetX, 29, 15, 14);
                graphics.drawImage(bidonImage, 88 - bidonOffsetX - 15 * animFrame, 29, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * A 40 x 25 panel with a 1 px frame, above the text box, which pages 2 to 6 move down to make
     * room.
     */
    private static void drawPictureBox() {
        resetClip();
        graphics.setColor(6192028);
        graphics.fillRect(68, 24, 40, 25);
        graphics.setColor(0);
        graphics.drawRect(67, 23, 41, 26);
    }

    private static void drawGameOver() {
        graphics.drawImage(gameOverImage, 28, 73, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills with colour 102, draws the end picture from y 150 and a solid band from y 167, then
     * the UFO and the four text lines.
     */
    private static void drawEndScreen() {
        resetClip();
        fillBackground(102);
        graphics.drawImage(endScreenImage, 0, 150, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(10190084);
        graphics.fillRect(0, 167, 176, 53);
        drawUfo(false);
        TextDrawer.draw(graphics, textPositions[0][0], textPositions[0][1], endTexts[languageIndex][0], (byte) 0);
        TextDrawer.draw(graphics, textPositions[1][0], textPositions[1][1], endTexts[languageIndex][1], (byte) 0);
        TextDrawer.draw(graphics, textPositions[2][0], textPositions[2][1], endTexts[languageIndex][2], (byte) 0);
        TextDrawer.draw(graphics, textPositions[3][0], textPositions[3][1], endTexts[languageIndex][3], (byte) 0);
        resetClip();
    }

    /**
     * Five rows, 10 px apart. During entry, the edited row and letter blink, and the ten letters
     * sit 7 px apart with dashes beneath them and OK on the right.
     */
    private static void drawHighScores() {
        TextDrawer.draw(graphics, 88, 43, "TOP_SCORE", (byte) 0);
        for (int i = 0; i < 5; i++) {
            if (!enteringName || nameBlink || scoreRank != i) {
                TextDrawer.draw(graphics, 30, 68 + i * 10, highScoreNames[i], (byte) 2);
                TextDrawer.draw(graphics, 146, 68 + i * 10, String.valueOf(highScores[i]), (byte) 1);
            }
        }

        if (enteringName) {
            for (int i = 0; i < 10; i++) {
                if (nameBlink || nameCursor != i) {
                    TextDrawer.draw(graphics, 30 + 7 * i, 133, alphabet[nameLetters[i]], (byte) 2);
                    TextDrawer.draw(graphics, 30 + 7 * i, 140, "-", (byte) 2);
                }
            }

            if (nameBlink || nameCursor != 10) {
                TextDrawer.draw(graphics, 146, 133, "OK", (byte) 1);
            }
        }
    }

    /**
     * Draws the eight lines at textPositions 4 to 11.
     */
    private static void drawCredits() {
        TextDrawer.draw(graphics, textPositions[4][0], textPositions[4][1], creditTexts[languageIndex][0], (byte) 0);
        TextDrawer.draw(graphics, textPositions[5][0], textPositions[5][1], creditTexts[languageIndex][1], (byte) 0);
        TextDrawer.draw(graphics, textPositions[6][0], textPositions[6][1], creditTexts[languageIndex][2], (byte) 0);
        TextDrawer.draw(graphics, textPositions[7][0], textPositions[7][1], creditTexts[languageIndex][3], (byte) 0);
        TextDrawer.draw(graphics, textPositions[8][0], textPositions[8][1], creditTexts[languageIndex][4], (byte) 0);
        TextDrawer.draw(graphics, textPositions[9][0], textPositions[9][1], creditTexts[languageIndex][5], (byte) 0);
        TextDrawer.draw(graphics, textPositions[10][0], textPositions[10][1], creditTexts[languageIndex][6], (byte) 0);
        TextDrawer.draw(graphics, textPositions[11][0], textPositions[11][1], creditTexts[languageIndex][7], (byte) 0);
        resetClip();
    }

    /**
     * Fills the area above y 151 and the band from y 156 in the scene's colours. It then draws the
     * back objects, the world 3 bubbles, the world's background pieces and the front objects, in
     * that order, so each layer covers the one before.
     */
    private static void drawScene() {
        int sceneIndex = level + world * 4;
        graphics.setColor(worldColors[sceneIndex][0]);
        graphics.fillRect(0, 0, 176, 151);
        graphics.setColor(worldColors[sceneIndex][1]);
        graphics.fillRect(0, 156, 176, 55);
        drawLayer((byte) 5, sceneIndex);
        if (world == 3 && bubblesActive) {
            drawBubbles();
        }
        drawLevelImages();
        drawLayer((byte) 6, sceneIndex);
    }

    /**
     * A worldLayout row holds a count, then x and y per piece; world 1, for example, draws four
     * pieces, the first at (0, 106).
     */
    private static void drawLevelImages() {
        for (int i = 0; i < worldLayout[world][0]; i++) {
            graphics.drawImage(levelImages[i], worldLayout[world][(i << 1) + 1], worldLayout[world][(i << 1) + 2], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Clips to one 10 x 37 frame. The frame column is bubbleFrame / 2, so each frame shows for two
     * updates.
     */
    private static void drawBubbles() {
        graphics.setClip(bubbleRect[0] + bubbleX, bubbleRect[1] + bubbleY, bubbleRect[2], bubbleRect[3]);
        graphics.drawImage(bubblesImage, bubbleRect[0] + bubbleX - bubbleRect[2] * (bubbleFrame >> 1), bubbleRect[1] + bubbleY, Graphics.TOP | Graphics.LEFT);
        resetClip();
    }

    // La capa 5 dibuja los objetos de imagen distinta de 0 (detrás); la capa 6, los de imagen 0 (delante)
    private static void drawLayer(byte layer, int sceneIndex) {
        // A row is a count followed by four values per object, so object i starts at 1 + 4i. Scene
        // 0 object 0 is sheet 1 rect 2 = {57, 18, 21, 10} at (27, 53): the clip is 21 x 10 there,
        // and the sheet is drawn at (-30, 35) so that rectangle shows through.
        for (int i = 0; i < sceneLayout[sceneIndex][0]; i++) {
            int base = 1 + (i << 2);
            if (layer == 5) {
                if (sceneLayout[sceneIndex][base] != 0) {
                    int x = sceneLayout[sceneIndex][base + 2];
                    int y = sceneLayout[sceneIndex][base + 3];
                    int srcX = objectRects[sceneLayout[sceneIndex][base]][sceneLayout[sceneIndex][base + 1]][0];
                    int srcY = objectRects[sceneLayout[sceneIndex][base]][sceneLayout[sceneIndex][base + 1]][1];
                    int width = objectRects[sceneLayout[sceneIndex][base]][sceneLayout[sceneIndex][base + 1]][2];
                    int height = objectRects[sceneLayout[sceneIndex][base]][sceneLayout[sceneIndex][base + 1]][3];
                    graphics.setClip(x, y, width, height);
                    graphics.drawImage(objectImages[sceneLayout[sceneIndex][base]], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                }
            } else if (layer == 6 && sceneLayout[sceneIndex][base] == 0) {
                int x = sceneLayout[sceneIndex][base + 2];
                int y = sceneLayout[sceneIndex][base + 3];
                int srcX = objectRects[sceneLayout[sceneIndex][base]][sceneLayout[sceneIndex][base + 1]][0];
                int srcY = objectRects[sceneLayout[sceneIndex][base]][sceneLayout[sceneIndex][base + 1]][1];
                int width = objectRects[sceneLayout[sceneIndex][base]][sceneLayout[sceneIndex][base + 1]][2];
                int height = objectRects[sceneLayout[sceneIndex][base]][sceneLayout[sceneIndex][base + 1]][3];
                graphics.setClip(x, y, width, height);
                graphics.drawImage(objectImages[sceneLayout[sceneIndex][base]], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            }
        }
        resetClip();
    }

    /**
     * Bottom strip: five 8 x 7 segments at a 7 px pitch from x 10, lit from the left up to energy,
     * followed by the world name and the score.
     */
    private static void drawEnergyBar() {
        graphics.setColor(102);
        graphics.fillRect(0, 211, 176, 9);
        int litCount = energy;
        int litColor = energyColors[litCount];
        for (int i = 0; i < 5; i++) {
            graphics.setColor(10066329);
            graphics.fillRect(10 + 8 * i - i, 212, 8, 7);
            if (litCount > 0) {
                graphics.setColor(litColor);
            } else {
                graphics.setColor(energyColors[0]);
            }
            graphics.fillRect(10 + 8 * i + 1 - i, 213, 6, 5);
            litCount--;
        }
        TextDrawer.draw(graphics, 88, 212, worldNames[world], (byte) 0);
        TextDrawer.draw(graphics, 166, 212, String.valueOf(score), (byte) 1);
        resetClip();
    }

    /**
     * The UFO is one 27 x 20 cell of ufoImage. Running explosions draw 17 x 17 splash cells at the
     * four corners (slots 0 to 3) and at the centre (slot 4), using frame explosionFrames / 2.
     */
    private static void drawUfo(boolean withBeam) {
        if (beamActive && withBeam) {
            // The beam is a 9 px wide clip, beamHeight tall, hanging from playerY. hookImage is
            // shifted up by 65 - beamHeight, so it sits 1 px up at full reach and 56 px up when
            // retracted.
            graphics.setClip(playerX - beamHalfWidth, playerY, 9, beamHeight);
            graphics.drawImage(hookImage, playerX - beamHalfWidth, playerY - (65 - beamHeight), Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(playerX - ufoHalfWidth, playerY - ufoHalfHeight, 27, 20);
        graphics.drawImage(ufoImage, playerX - ufoHalfWidth - ufoFrame * 27, playerY - ufoHalfHeight, Graphics.TOP | Graphics.LEFT);
        resetClip();
        if (explosionCount != -1) {
            for (int i = 0; i < 5; i++) {
                if (explosionFrames[i] != -1) {
                    int offsetX = 0;
                    int offsetY = 0;
                    switch (i) {
                        case 0:
                            offsetX = -ufoHalfWidth;
                            offsetY = -ufoHalfHeight;
                            break;
                        case 1:
                            offsetX = ufoHalfWidth;
                            offsetY = -ufoHalfHeight;
                            break;
                        case 2:
                            offsetX = ufoHalfWidth;
                            offsetY = ufoHalfHeight;
                            break;
                        case 3:
                            offsetX = -ufoHalfWidth;
                            offsetY = ufoHalfHeight;
                            break;
                    }
                    graphics.setClip(playerX - splashOffset + offsetX, playerY - splashOffset + offsetY, 17, 17);
                    graphics.drawImage(splashImage, playerX - splashOffset + offsetX - 17 * (explosionFrames[i] >> 1), playerY - splashOffset + offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Hidden whenever comboTimer is a multiple of 3, so the image and count blink. Counts above 9
     * show as 9 so that a single digit is drawn.
     */
    private static void drawComboText() {
        if (comboTimer % 3 != 0) {
            graphics.drawImage(comboImage, playerX - comboOffsetX, playerY - comboOffsetY - 17, Graphics.TOP | Graphics.LEFT);
            if (comboSheep > 9) {
                comboSheep = 9;
            }
            TextDrawer.draw(graphics, playerX, playerY - 17 - 3, new StringBuffer().append("X").append(comboSheep).toString(), (byte) 0);
        }
        resetClip();
    }

    /**
     * Clips to one 15 x 14 cell. bidonFrameTable maps the 8-step counter to one of three cells.
     */
    private static void drawBidon() {
        graphics.setClip(bidonX - bidonOffsetX, bidonY - bidonOffsetY, 15, 14);
        graphics.drawImage(bidonImage, bidonX - bidonOffsetX - 15 * bidonFrameTable[bidonFrame], bidonY - bidonOffsetY, Graphics.TOP | Graphics.LEFT);
        resetClip();
    }

    /**
     * Follows drawOrder, so lower animals and carried ones end up drawn on top.
     */
    private static void drawAnimals() {
        int length = drawOrder.length;
        for (int order = 0; order < length; order++) {
            if (drawOrder[order][0] == 0) {
                drawSheep(drawOrder[order][1]);
            } else if (drawOrder[order][0] == 1) {
                drawBull(drawOrder[order][1]);
            }
        }
        resetClip();
    }

    /**
     * Collected sheep are skipped.
     */
    private static void drawSheep(int index) {
        short srcX;
        if (!sheep[index].removed) {
            // sheepImage is a grid of 24 × 17 cells. The column comes from Sheep.frameOffsets plus
            // the first Sheep.frameOrigins value, the row from the second.
            srcX = (short) (24 * (Sheep.frameOffsets[sheep[index].state][sheep[index].frame] + Sheep.frameOrigins[sheep[index].state][0]));
            short srcY = (short) (17 * Sheep.frameOrigins[sheep[index].state][1]);
            graphics.setClip(sheep[index].x - sheepOffsetX, sheep[index].y - sheepOffsetY, 24, 17);
            graphics.drawImage(sheepImage, sheep[index].x - sheepOffsetX - srcX, sheep[index].y - sheepOffsetY - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Bull cells are 29 x 20, laid out like the sheep grid. Bulls marked done are skipped.
     */
    private static void drawBull(int index) {
        short srcX;
        if (!bulls[index].done) {
            srcX = (short) (29 * (Bull.frameOffsets[bulls[index].state][bulls[index].frame] + Bull.frameOrigins[bulls[index].state][0]));
            short srcY = (short) (20 * Bull.frameOrigins[bulls[index].state][1]);
            graphics.setClip(bulls[index].x - bullOffsetX, bulls[index].y - bullOffsetY, 29, 20);
            graphics.drawImage(bullImage, bulls[index].x - bullOffsetX - srcX, bulls[index].y - bullOffsetY - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A flying projectile draws one frame from its strip. When the world's frameRects entry asks
     * for it, the row is picked by flip. Any state above 0 draws splash cell (state / 2) - 1 at
     * the splash offset.
     */
    private static void drawMeteors() {
        int count = meteors.length;
        for (int i = 0; i < count; i++) {
            if (meteors[i].active) {
                if (meteors[i].state == 0) {
                    graphics.setClip(meteors[i].x - Meteor.halfWidth, meteors[i].y - Meteor.halfHeight, Meteor.frameWidth, Meteor.frameHeight);
                    if (Meteor.frameRects[world][2] == 0) {
                        graphics.drawImage(meteorImage, meteors[i].x - Meteor.halfWidth - Meteor.frameWidth * meteors[i].frame, meteors[i].y - Meteor.halfHeight, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(meteorImage, meteors[i].x - Meteor.halfWidth - Meteor.frameWidth * meteors[i].frame, meteors[i].y - Meteor.halfHeight - meteors[i].flip * Meteor.frameHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (meteors[i].state > 0) {
                    graphics.setClip(meteors[i].x - splashOffset + meteors[i].offsetX, meteors[i].y - splashOffset + meteors[i].offsetY, 17, 17);
                    graphics.drawImage(splashImage, meteors[i].x - splashOffset + meteors[i].offsetX - 17 * ((meteors[i].state >> 1) - 1), meteors[i].y - splashOffset + meteors[i].offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        resetClip();
    }

    // Los bits 0x3fe son direcciones y disparo; cualquier otra tecla los anula
    protected final void keyPressed(int keyCode) {
        // Keeps the held movement and fire bits and drops every other bit, so a new movement key
        // adds to those already held.
        keyState &= 0x3fe;
        switch (keyCode) {
            case -11:
                // Key codes -1, -2, -3, -4 set the same bits as 2, 8, 4, 6, and -5 the same as 5.
                keyState |= 0x80000;
                break;
            case -10:
                keyState |= 0x40000;
                break;
            case -7:
                keyState |= 0x4000;
                break;
            case -6:
                keyState |= 0x8000;
                break;
            case -5:
                keyState |= 0x200;
                break;
            case -4:
                keyState |= 0x20;
                // Each movement key clears its opposite: 6 clears 4, 1 clears 9, 3 clears 7, and
                // so on.
                keyState &= 0xfffef;
                break;
            case -3:
                keyState |= 0x10;
                keyState &= 0xfffdf;
                break;
            case -2:
                keyState |= 0x80;
                keyState &= 0xffffb;
                break;
            case -1:
                keyState |= 4;
                keyState &= 0xfff7f;
                break;
            case KEY_POUND:
                keyState |= 0x800;
                break;
            case KEY_STAR:
                keyState |= 0x400;
                break;
            case KEY_NUM0:
                keyState |= 1;
                break;
            case KEY_NUM1:
                keyState |= 2;
                keyState &= 0xffeff;
                break;
            case KEY_NUM2:
                keyState |= 4;
                keyState &= 0xfff7f;
                break;
            case KEY_NUM3:
                keyState |= 8;
                keyState &= 0xfffbf;
                break;
            case KEY_NUM4:
                keyState |= 0x10;
                keyState &= 0xfffdf;
                break;
            case KEY_NUM5:
                keyState |= 0x200;
                break;
            case KEY_NUM6:
                keyState |= 0x20;
                keyState &= 0xfffef;
                break;
            case KEY_NUM7:
                keyState |= 0x40;
                keyState &= 0xffff7;
                break;
            case KEY_NUM8:
                keyState |= 0x80;
                keyState &= 0xffffb;
                break;
            case KEY_NUM9:
                keyState |= 0x100;
                keyState &= 0xffffd;
                break;
        }
        // A key outside the movement and fire group (0, star, pound or the other codes) stands
        // alone, so all movement and fire bits are dropped.
        if ((keyState & ~0x3fe) != 0) {
            keyState &= ~0x3fe;
        }
        // keyHeld stays true until the loop finds keyState at 0.
        keyHeld = true;
    }

    /**
     * Clears only the bit that the matching keyPressed case set, leaving other held keys in place.
     */
    protected final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -11:
                keyState &= 0x7ffff;
                break;
            case -10:
                keyState &= 0xbffff;
                break;
            case -7:
                keyState &= 0xfbfff;
                break;
            case -6:
                keyState &= 0xf7fff;
                break;
            case -5:
                keyState &= 0xffdff;
                break;
            case -4:
                keyState &= 0xfffdf;
                break;
            case -3:
                keyState &= 0xfffef;
                break;
            case -2:
                keyState &= 0xfff7f;
                break;
            case -1:
                keyState &= 0xffffb;
                break;
            case KEY_POUND:
                keyState &= 0xff7ff;
                break;
            case KEY_STAR:
                keyState &= 0xffbff;
                break;
            case KEY_NUM0:
                keyState &= 0xffffe;
                break;
            case KEY_NUM1:
                keyState &= 0xffffd;
                break;
            case KEY_NUM2:
                keyState &= 0xffffb;
                break;
            case KEY_NUM3:
                keyState &= 0xffff7;
                break;
            case KEY_NUM4:
                keyState &= 0xfffef;
                break;
            case KEY_NUM5:
                keyState &= 0xffdff;
                break;
            case KEY_NUM6:
                keyState &= 0xfffdf;
                break;
            case KEY_NUM7:
                keyState &= 0xfffbf;
                break;
            case KEY_NUM8:
                keyState &= 0xfff7f;
                break;
            case KEY_NUM9:
                keyState &= 0xffeff;
                break;
        }
    }

    /**
     * Loads any of the three logos that are missing. A failure switches to error state 20.
     */
    private static void loadLogos() {
        try {
            if (logoA == null) {
                logoA = Image.createImage("/logoA.png");
            }
            if (logoB == null) {
                logoB = Image.createImage("/logoB.png");
            }
            if (logoC == null) {
                logoC = Image.createImage("/logoC.png");
            }
        } catch (Exception e) {
            state = 20;
        }
    }

    /**
     * Drops the logos once they have been shown and requests collection.
     */
    private static void releaseLogos() {
        logoA = null;
        logoB = null;
        logoC = null;
        System.gc();
    }

    /**
     * Loads the title image once. A failure switches to error state 20.
     */
    private static void loadTitle() {
        try {
            if (titleImage == null) {
                titleImage = Image.createImage("/portada.png");
            }
        } catch (Exception e) {
            state = 20;
        }
    }

    /**
     * Loads one resource per call, skipping those already loaded. Returns true to continue, and
     * false after the last index (10) or on failure, which also sets state 20.
     */
    private boolean loadImageFor(int index) {
        try {
            switch (index) {
                case 0:
                    if (ufoImage == null) {
                        ufoImage = Image.createImage("/ufo.png");
                    }
                    break;
                case 1:
                    if (hookImage == null) {
                        hookImage = Image.createImage("/gancho.png");
                    }
                    break;
                case 2:
                    if (sheepImage == null) {
                        sheepImage = Image.createImage("/oveja.png");
                    }
                    break;
                case 3:
                    if (bidonImage == null) {
                        bidonImage = Image.createImage("/bidon.png");
                    }
                    break;
                case 4:
                    if (bullImage == null) {
                        bullImage = Image.createImage("/toro.png");
                    }
                    break;
                case 5:
                    if (splashImage == null) {
                        splashImage = Image.createImage("/splash.png");
                    }
                    break;
                case 6:
                    if (comboImage == null) {
                        comboImage = Image.createImage("/combo.png");
                    }
                    break;
                case 7:
                    if (earthImage == null) {
                        earthImage = Image.createImage("/tierra.png");
                    }
                    break;
                case 8:
                    if (menuButtonImage == null) {
                        menuButtonImage = Image.createImage("/bmenu.png");
                    }
                    break;
                case 9:
                    // Index 9 creates the sound players rather than loading an image.
                    loadMusic();
                    break;
                case 10:
                    return false;
            }
            return true;
        } catch (Exception e) {
            state = 20;
            return false;
        }
    }

    /**
     * Loads the button strip for world select. It is freed again on leaving that screen.
     */
    private static void loadButtons() {
        try {
            if (buttonsImage == null) {
                buttonsImage = Image.createImage("/botones.png");
            }
        } catch (Exception e) {
            state = 20;
        }
    }

    /**
     * Lets the strip be collected once the world select screen closes.
     */
    private static void releaseButtons() {
        buttonsImage = null;
    }

    /**
     * Loads the picture shown in state 11. A failure switches to error state 20.
     */
    private static void loadGameOver() {
        try {
            if (gameOverImage == null) {
                gameOverImage = Image.createImage("/gameover.png");
            }
        } catch (Exception e) {
            state = 20;
        }
    }

    private static void releaseGameOver() {
        gameOverImage = null;
    }

    /**
     * Loads the end screen picture. A failure switches to error state 20.
     */
    private static void loadEndScreen() {
        try {
            if (endScreenImage == null) {
                endScreenImage = Image.createImage("/fase50.png");
            }
        } catch (Exception e) {
            state = 20;
        }
    }

    private static void releaseEndScreen() {
        endScreenImage = null;
    }

    /**
     * Loads "/fase" + world + i + ".png" for each piece listed in the world's worldLayout row. A
     * failure switches to state 20.
     */
    private static void loadLevelImages() {
        try {
            levelImages = new Image[worldLayout[world][0]];
            for (int i = 0; i < worldLayout[world][0]; i++) {
                levelImages[i] = Image.createImage(new StringBuffer().append("/fase").append(world).append(i).append(".png").toString());
            }
        } catch (Exception e) {
            state = 20;
        }
    }

    /**
     * Nulls each piece so the previous world's images can be collected before the next load.
     */
    private static void releaseLevelImages() {
        if (levelImages != null) {
            for (int i = 0; i < levelImages.length; i++) {
                levelImages[i] = null;
            }
            System.gc();
        }
    }

    /**
     * Creates a new array each time and loads sheet i only where objectLoadTable marks it for this
     * world.
     */
    private static void loadObjectImages() {
        try {
            objectImages = new Image[objectRects.length];
            for (int i = 0; i < objectRects.length; i++) {
                if (objectLoadTable[world][i] == 1) {
                    if (objectImages[i] == null) {
                        objectImages[i] = Image.createImage(new StringBuffer().append("/obj").append(i).append(".png").toString());
                    }
                } else {
                    objectImages[i] = null;
                }
            }
            System.gc();
        } catch (Exception e) {
            state = 20;
        }
    }

    /**
     * Loads the bubble strip for world 3.
     */
    private static void loadBubbles() {
        try {
            if (bubblesImage == null) {
                bubblesImage = Image.createImage("/burbujas.png");
            }
        } catch (Exception e) {
            state = 20;
        }
    }

    private static void releaseBubbles() {
        if (bubblesImage != null) {
            bubblesImage = null;
            System.gc();
        }
    }

    /**
     * Loads "/met" + type + ".png", replacing the current projectile image.
     */
    private static void loadMeteorImage(byte meteorType) {
        try {
            meteorImage = Image.createImage(new StringBuffer().append("/met").append(meteorType).append(".png").toString());
        } catch (Exception e) {
            state = 20;
        }
    }

    /**
     * Drops the projectile image and requests collection when one is held.
     */
    private static void releaseMeteorImage() {
        if (meteorImage != null) {
            meteorImage = null;
            System.gc();
        }
    }

    /**
     * Resets the run-time flags and builds the shared UI objects, then loads the logos. State 1
     * starts the intro.
     */
    private static void initGame() {
        initConstants();
        state = 1;
        frameCounter = 0;
        explosionCount = -1;
        enteringName = false;
        bonusMode = false;
        keyState = 0;
        lastFrameTime = 0L;
        textDrawer = new TextDrawer();
        // TextDrawer.init must return 1; any other result shows error state 20 and skips creating
        // the remaining objects.
        if (TextDrawer.init() == 1) {
            messageBox = new MessageBox();
            menu = new Menu();
            Menu.configure(88, 209, 3, 0, soundOn, vibrateOn, firstMenuItem, languageIndex);
            hud = new HudBar((short) 50, (short) 209, (short) 76, (short) 7, 102, 52377, 102);
            loadLogos();
            lastAnimTime = System.currentTimeMillis();
            bidonFrameTime = System.currentTimeMillis();
            stateStartTime = System.currentTimeMillis();
        } else {
            state = 20;
        }
    }

    /**
     * Fixed geometry for the sprites. The spawn area works out to x 12..164 and y 164..203, which
     * is the band 156..211 less the sheep's 8 px offset.
     */
    private static void initConstants() {
        sheepOffsetX = 12;
        sheepOffsetY = 8;
        sheepSpreadX = 6;
        ufoHalfWidth = 13;
        ufoHalfHeight = 10;
        bullOffsetX = 14;
        bullOffsetY = 10;
        bullSpreadX = 7;
        beamHalfWidth = 4;
        bidonOffsetX = 7;
        bidonOffsetY = 7;
        bidonHitX = 3;
        bidonHitY = 3;
        comboOffsetX = 9;
        comboOffsetY = 5;
        splashOffset = 8;
        minSpawnX = 0 + sheepOffsetX;
        maxSpawnX = 176 - sheepOffsetX;
        minSpawnY = 156 + sheepOffsetY;
        maxSpawnY = 211 - sheepOffsetY;
    }

    /**
     * Starts a fresh game with full energy and plays the start tune when sound is on.
     */
    private void resetScore() {
        if (soundOn == 1) {
            playMusic((byte) 1);
        }
        score = 0;
        energy = 5;
    }

    /**
     * Puts the UFO at the top centre, falling at 4 px per frame with the beam retracted. Play
     * subState 1 then hands over control below y 58.
     */
    private static void beginDescent() {
        setSubState((byte) 1);
        resetUfo((short) 88, (short) 0, (byte) 0, (short) 0, (short) 4);
        moveDirY = 2;
        beamHeight = 9;
    }

    /**
     * Resets per-level flags and explosion slots, loads the world's art on its first level, then
     * spawns the level's animals and projectiles from levelParams.
     */
    private static void enterLevel() {
        bidonActive = false;
        bidonSpawned = false;
        bidonFrame = 0;
        comboSheep = 0;
        explosionFrames = new byte[5];
        for (int s = 0; s < 5; s++) {
            explosionFrames[s] = -1;
        }
        comboActive = false;
        crashed = false;
        int sceneIndex = world * 4 + level;
        // Art, object sheets, bubbles and the projectile image change only with the world, so they
        // load on level 0.
        if (level == 0) {
            releaseLevelImages();
            loadLevelImages();
            loadObjectImages();
            releaseBubbles();
            releaseMeteorImage();
            // The bonus world uses projectile type 0.
            if (bonusMode) {
                Meteor.setType((byte) 0);
                loadMeteorImage((byte) 0);
            } else {
                Meteor.setType(world);
                loadMeteorImage(world);
            }
            if (world == 3) {
                loadBubbles();
                bubbleStartTime = System.currentTimeMillis();
            }
        }
        // computeDrawOrder needs both animal arrays, so it runs after both spawns.
        spawnSheep(levelParams[sceneIndex][0]);
        spawnBulls(levelParams[sceneIndex][1]);
        spawnMeteors(levelParams[sceneIndex][2]);
        computeDrawOrder();
        // Counters are cleared only after the new animals exist.
        Sheep.clearCounts();
        Bull.clearCounts();
        System.gc();
    }

    /**
     * Creates one MIDI player for each sound index 0 to 11. A failure leaves that slot null, and
     * playMusic skips null slots.
     */
    private void loadMusic() {
        String path = "";
        players = new Player[12];
        String type = "audio/midi";
        for (int m = 0; m < 12; m++) {
            switch (m) {
                case 0:
                    path = "/intro.mid";
                    break;
                case 1:
                    path = "/end_fase.mid";
                    break;
                case 2:
                    path = "/gameover.mid";
                    break;
                case 3:
                    path = "/grats.mid";
                    break;
                case 4:
                    path = "/bep_ok.mid";
                    break;
                case 5:
                    path = "/bep_crash.mid";
                    break;
                case 6:
                    path = "/bep_item.mid";
                    break;
                case 7:
                    path = "/heart.mid";
                    break;
                case 8:
                    path = "/help_end.mid";
                    break;
                case 9:
                    path = "/bep_bull.mid";
                    break;
                case 10:
                    path = "/play_no.mid";
                    break;
                case 11:
                    path = "/sound_on.mid";
                    break;
            }
            try {
                InputStream inputStream = getClass().getResourceAsStream(path);
                players[m] = Manager.createPlayer(inputStream, type);
            } catch (Exception ex) {
            }
        }

        System.gc();
    }

    /**
     * Stops the current sound first so only one plays at a time, then prefetches and starts the
     * new one, ignoring any failure.
     */
    private void playMusic(byte sound) {
        stopMusic();
        currentSound = sound;
        if (currentSound == -1 || players[currentSound] == null) {
            return;
        }
        try {
            players[currentSound].prefetch();
            players[currentSound].start();
        } catch (Exception ex) {
        }
    }

    /**
     * stop then deallocate releases the player's resources; playMusic prefetches it again the next
     * time it is used.
     */
    private static void stopMusic() {
        try {
            if (currentSound != -1 && players[currentSound] != null) {
                players[currentSound].stop();
                players[currentSound].deallocate();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Vibrates for 300 ms through the MIDlet's Display.
     */
    private static void vibrate() {
        GameMIDlet.display.vibrate(300);
    }
}
