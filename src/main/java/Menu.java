/*
 * Holds localized menu labels and one cursor over a single menu at a time. configure sets the
 * drawing position, which menu and language are active, the sound and vibration flags and the
 * selected entry. moveSelection then steps that cursor with wraparound, and drawItem renders only
 * the selected label through TextDrawer, adding the current setting to options entries.
 */
import javax.microedition.lcdui.Graphics;

public final class Menu {

    //LANGUAGES SELECTED
    static final String[] languageNames       = {"Castellano","English","Fran/cais","Deutsch","Italiano","Catal/aa","Euskara"};

    //MENU POSITION
    static int posX,posY;
    static int selectedItem;
    static int currentMenu;
    static byte language;

    /**
     * Indexed as [language][menu][item], where language follows languageNames order and menu 0 has
     * 7 entries, menu 1 has 5 and menu 2 has 4 in every language, so a cursor index stays valid
     * when the language changes.
     */
    static final String[][][] menuTexts = {
        //SPANISH
        {
            //MAIN MENU
            {"Cargar Juego","Nuevo Juego","Opciones","Top Score","Ayuda","Cr/aeditos","Salir"},
            //PAUSE MENU
            {"Continuar","Opciones","Ayuda","Cr/aeditos","Men/au"},
            //OPTIONS MENU
            {"Sonido","Vibraci/aon","Idioma","Atr/aas"}
        },
        //ENGLISH
        {
            //MAIN MENU
            {"Load Game","New Game","Options","Top Score","Help","Credits","Exit"},
            //PAUSE MENU
            {"Continue","Options","Help","Credits","Menu"},
            //OPTIONS MENU
            {"Sound","Vibration","Language","Back"}
        },
        //FRENCH
        {
            //MAIN MENU
            {"Charger partie","Nouveau partie","Options","Top Score","Aide","Cr/aedits","Sortir"},
            //PAUSE MENU
            {"Continuer","Options","Aide","Cr/aedits","Menu"},
            //OPTIONS MENU
            {"Son ","Vibration ","Langue ","Derri/eere"}
        },
        //GERMAN
        {
            //MAIN MENU
            {"Spiel laden","Neues Spiel","Optionen","Top Score","Hilfe","Credits","Beenden"},
            //PAUSE MENU
            {"Weiter","Optionen","Hilfe","Credits","Menu"},
            //OPTIONS MENU
            {"Audio","Vibrator","Sprache","zur/ouck"}
        },
        //ITALIAN
        {
            //MAIN MENU
            {"Caricare gioco","Nuovo Gioco","Ozioni","Top Score","Aiuto","Crediti","Uscire"},
            //PAUSE MENU
            {"Continuare","Ozioni","Aiuto","Crediti","Menu"},
            //OPTIONS MENU
            {"Suono","Vibrazione","Lingua","In dietro"}
        },
        //CATALAN
        {
            //MAIN MENU
            {"Carregar joc","Nou joc","Opcions","Top Score","Ajuda","Cr/eedits","Sortir"},
            //PAUSE MENU
            {"Continuar","Opcions","Ajuda","Cr/eedits","Menu"},
            //OPTIONS MENU
            {"so","Vibraci/ao","Idioma","Tornar"}
        },
        //BASQUE
        {
            //MAIN MENU
            {"Jokua kargatu","Joku berria","Aukerak","Top Score","Laguntza","Kredituak","Irten"},
            //PAUSE MENU
            {"Jarraitu","Aukerak","Laguntza","Kredituak","Menua"},
            //OPTIONS MENU
            {"Soinua","Bibrazioa","Hizkuntza","Atzera"}
        }
    };

    /**
     * drawItem reads only bit 0 of these flags, so any even value shows as OFF.
     */
    static byte soundOn;
    static byte vibrationOn;

    /**
     * Must run before moveSelection or drawItem, since currentMenu, language and sel index
     * menuTexts directly; a sel at or beyond the chosen menu's length makes drawItem throw
     * ArrayIndexOutOfBoundsException.
     */
    public static void configure(int px,int py,int menuType,int menuIndex,byte sound,byte vibration,int sel,byte idioma) {
        posX = px;
        posY = py;
        currentMenu = menuIndex;
        soundOn      = sound;
        vibrationOn  = vibration;
        selectedItem = sel;
        language = idioma;
    }

    public static void setSound(byte b) {
        soundOn = b;
    }

    public static void setVibration(byte b) {
        vibrationOn = b;
    }

    public static void setLanguage(byte idioma) {
        language = idioma;
    }

    // direction 1 moves up, 0 moves down; both wrap around
    public static void moveSelection(int direction,int minIndex) {
        // minIndex keeps the cursor off leading entries: on the 7-entry main menu with minIndex 1,
        // moving up from 1 wraps to 6 and moving down from 6 wraps to 1, so entry 0 is never
        // reached.
        if (direction == 1) {
            if (selectedItem > minIndex) {
                selectedItem--;
            } else {
                selectedItem = menuTexts[language][currentMenu].length - 1;
            }
        }
        else {
            // Any direction other than 0 or 1 leaves the selection unchanged.
            if (direction == 0) {
                if (selectedItem < menuTexts[language][currentMenu].length - 1) {
                    selectedItem++;
                } else {
                    selectedItem = minIndex;
                }
            }
        }
    }

    public static void drawItem(Graphics g) {
        String text;

        // Options entries 0 to 2 get their current value appended; with language 0, selection 0
        // and soundOn 1 the text is "Sonido: ON". Entry 3 is drawn as its bare label.
        if (currentMenu == 2) {
            text = menuTexts[language][currentMenu][selectedItem];
            if (selectedItem == 0) {
                if ((soundOn & 1) > 0)
                    text = text + ": ON";
                else
                    text = text + ": OFF";
            }
            else if (selectedItem == 1) {
                if ((vibrationOn & 1) > 0)
                    text = text + ": ON";
                else
                    text = text + ": OFF";
            }
            else if (selectedItem == 2) {
                // Uses the same index as the first dimension of menuTexts, so the label names the
                // active language.
                text = text + ": " + languageNames[language];
            }
        }
        else {
            text = menuTexts[language][currentMenu][selectedItem];
        }
        // Draws at the position last stored by configure.
        TextDrawer.draw(g, posX, posY, text, (byte)0);
    }

}
