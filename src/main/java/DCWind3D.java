/*
 * Runs the application as a state machine: menus (0), intro (1), play (2), the subsystem screens
 * 3, 4, 5 and 7, a one-frame fade (6) and step-by-step loading (8). The host calls tick,
 * handleKey, paintScene and onEvent. Once loading is finished, tick first applies any queued
 * state, then any requested menu screen, then updates the current state. Most transitions are
 * queued through queueState, requestScreen or startTransition, so they take effect at the start of
 * the next tick rather than partway through an update. Options are read from the record "s" during
 * loading and rewritten when a fade completes or when the first-run overlay opens.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all of its working state in static fields, so the menus, the loading progress and the
 * options are shared by every caller rather than kept per instance.
 */
public class DCWind3D extends Display {
    /**
     * State codes used by the switches below; the codes 3, 4, 5, 7 and 8 are written as bare
     * numbers in the code.
     */
    private static final int INTRO = 1;
    private static final int PLAYING = 2;
    private static final int FADE = 6;
    private static final int MENUS = 0;

    /**
     * State to enter on the next tick, or -1 once applyPending has consumed it.
     */
    private static int pendingState;
    /**
     * Chooses which branch handleKey, tick and paintScene run; 8 means loading is still in
     * progress.
     */
    private static int state;

    /**
     * Set from the profile screen's result (true when it returns action 4) and by a language pick
     * whose profile prompt is shown; it decides the keep-open setting left after each options
     * save.
     */
    private static boolean continueGame = false;
    /**
     * Menu screens indexed by screen number (20 slots); slots that no build method fills stay null
     * and must not be requested.
     */
    private static Menu[] screens;
    /**
     * Parent screen for each menu, used by the back command 5; slots that are never assigned
     * default to 0.
     */
    private static int[] screenTargets;
    /**
     * First-run popup drawn over the current menu; while overlayActive is set, it receives all
     * menu input and commands.
     */
    private static Menu overlayScreen;
    private static boolean overlayActive = false;
    /**
     * Screen index waiting for switchScreen, or -1 when none is pending; it is only applied once
     * the state is MENUS.
     */
    private static int requestedScreen;
    private static int currentScreen;
    private static Image[] images;
    /**
     * Any nonzero value makes the intro advance early; a key press during the intro sets bit 0x10.
     */
    public static int loadFlags;
    private static MapScreen mapScreen;
    private static ProfileScreen profileScreen;
    /**
     * Milliseconds spent in the intro: below 2500 the first image is drawn, from 2500 the info
     * panel is drawn, and at 5000 the intro ends by itself.
     */
    private static int introTime;
    /**
     * Shared scratch slots. [0] is the menu-music phase (0 stopped after an event, 1 start on the
     * next screen switch, 2 playing). [1] is the fade counter. [2] marks that saved options or
     * property 7 exist. [3] marks unsaved setting changes. [4] and [5] are the fade's state and
     * screen targets. [6] and [7] are where the profile screen leads when it finishes.
     */
    private static int[] stateVars = new int[8];

    public static boolean terrainVisible = true;
    public static boolean sfxEnabled = true;
    public static boolean hintsEnabled = true;
    public static boolean wallsVisible = true;

    public static TextPanel headerPanel;
    public static TextPanel footerPanel;
    public static TextPanel cursorPanel;
    public static StyledFont titleFont;
    public static StyledFont textFont;
    /**
     * Forces paintScene to draw the progress bar for one frame; paintScene clears it after
     * drawing.
     */
    public static boolean loadingVisible = false;
    public static int loadProgress;
    private static String[][] languageNames;
    /**
     * Index last highlighted on the language screen, compared in handleKey so the command label is
     * only rewritten when the highlight moves.
     */
    public static int selectedLanguage = -1;
    /**
     * Stops the next switchScreen from restarting menu music once, after onEvent has stopped the
     * sound.
     */
    public static boolean suppressNext = false;
    /**
     * Number of upcoming paintScene calls to skip after screens are rebuilt.
     */
    public static int delayFrames = 0;
    /**
     * Cleared and saved when screen 13 is first opened; while it is set, buildAllScreens creates
     * the overlay popup.
     */
    public static boolean firstRun = true;
    /**
     * Index of the next runLoadStep case; it grows on every call, including after step 9.
     */
    public static int loadStep = 0;

    /**
     * Sends each key to whichever component owns the current state; in the intro, a press of type
     * 0 flags an early skip and advances the intro at once.
     */
    public final void handleKey(int key, int type) {
        switch (state) {
            case MENUS:
                // Any key in the menus after onEvent moves the music phase from 0 to 1, so the
                // next screen switch may start music again.
                if (stateVars[0] == 0) {
                    stateVars[0] = 1;
                }
                if (overlayActive) {
                    overlayScreen.handleKey(key, type);
                } else {
                    screens[currentScreen].handleKey(key, type);
                }
                // On the language screen the command label follows the highlighted language; the
                // name pair's second string is the label text.
                if (currentScreen == 0 && type == 0) {
                    int selected = screens[0].selectedIndex;
                    if (selected != selectedLanguage) {
                        selectedLanguage = selected;
                        Display2.setCommandText(0, languageNames[selectedLanguage][1]);
                    }
                }
                break;

            case INTRO:
                if (type == 0) {
                    loadFlags |= 0x10;
                }
                updateIntro();
                return;

            case PLAYING:
                Game.handleKey(key, type);
                // Key 9 of type 3 leaves play for menu screen 4, the screen that offers item 108
                // to resume.
                if (type == 3 && key == 9) {
                    requestScreen(4);
                    return;
                }
                break;

            case 3:
                SmsScreen.handleKey(key, type);
                break;

            case 4:
                mapScreen.handleKey(key, type);
                break;

            case 5:
                LinkMenu.handleKey(key, type);
                break;

            case 7:
                profileScreen.handleKey(key, type);
                break;

            default:
                break;
        }
    }

    /**
     * Event 2 starts loading. Event 0 stops sound and sends play to screen 4, or resets whatever
     * screen is active. Event 5 opens the profile screen and then returns to main menu 2.
     */
    public final void onEvent(int event) {
        if (event == 2) {
            state = 8;
        }
        if (event == 0) {
            stateVars[0] = 0;
            // Play is only interrupted while Game.state is not 0, 3 or 4; in those states play
            // keeps its state and only the sound stops.
            if (state == PLAYING && Game.state != 3 && Game.state != 0 && Game.state != 4) {
                requestScreen(4);
                Game.musicOn = false;
            } else if (state == MENUS) {
                screens[currentScreen].reset();
                if (overlayActive) {
                    overlayScreen.reset();
                }
            } else if (state == 4) {
                // The map and link screens are each fed key code 50 and then key code 56, both
                // with type 1.
                mapScreen.handleKey(50, 1);
                mapScreen.handleKey(56, 1);
            } else if (state == 5) {
                LinkMenu.handleKey(50, 1);
                LinkMenu.handleKey(56, 1);
            }
            Display2.stopSound();
            // When screen 4 was just requested, switchScreen stops the sound for that screen
            // anyway, so the one-shot suppress flag is not set.
            if (requestedScreen != 4) {
                suppressNext = true;
            }
        }
        if (event == 5) {
            queueState(7);
            stateVars[6] = 0;
            stateVars[7] = 2;
        }
    }

    /**
     * Returns one score table whose only entry is text 6.
     */
    public final String[][] getScoreTables() {
        return new String[][]{{Display2.text(6)}};
    }

    public final String toText(int value) {
        return "" + value;
    }

    /**
     * Before loading has finished, only one load step runs per tick. After that, queued state and
     * screen changes are applied before the update, so a change requested during this tick shows
     * up on the next one.
     */
    public final void tick(int elapsed) {
        if (state == 8) {
            runLoadStep();
            return;
        }
        applyPending();
        switchScreen();
        switch (state) {
            case MENUS:
                updateMenus(elapsed);
                return;
            case PLAYING:
                Game.tick(elapsed);
                // When play reports state 2, control goes back to main menu 2 and sound 65538 is
                // started.
                if (Game.state == 2) {
                    requestScreen(2);
                    Display2.playSound(65538, -1);
                }
                break;
            case 3:
                if (SmsScreen.process(elapsed) != 0) {
                    Display2.clearSoftKeys();
                    requestScreen(2);
                    return;
                }
                break;
            case 4:
                if (mapScreen.update(elapsed) == 1) {
                    Display2.clearSoftKeys();
                    requestScreen(2);
                    return;
                }
                break;
            case 5:
                if (LinkMenu.updateMenu(elapsed) != 0) {
                    Display2.clearSoftKeys();
                    requestScreen(2);
                    return;
                }
                break;
            case FADE:
                updateFade();
                return;

            case 7:
                int action;
                if ((action = profileScreen.update(elapsed)) != 0) {
                    // Profile results: action 3 with a follow-up state of 2 goes to the main menu;
                    // a follow-up of FADE fades to the main menu; 0 opens the follow-up screen in
                    // stateVars[7]; any other follow-up value is queued as a state.
                    continueGame = action == 4;
                    if (action == 3 && stateVars[6] == 2) {
                        requestScreen(2);
                        return;
                    }

                    if (stateVars[6] == FADE) {
                        startTransition(0, 2);
                        return;
                    }

                    if (stateVars[6] == 0) {
                        requestScreen(stateVars[7]);
                        return;
                    }
                    queueState(stateVars[6]);
                    return;
                }
                break;
            case INTRO:
                updateIntro();
            default:
                break;
        }
    }

    private static final void queueState(int next) {
        pendingState = next;
    }

    /**
     * Requesting a screen also queues MENUS, so the screen is shown even when called from another
     * state; the last request made before the next tick wins.
     */
    public static final void requestScreen(int screen) {
        pendingState = MENUS;
        requestedScreen = screen;
    }

    /**
     * Runs right after applyPending, so it only acts when the state is MENUS. It installs the
     * requested screen, resets its selection, and then sets the music: screens 0 and 1 leave the
     * music as it is, screens 4 to 6 stop it, and other screens start it once when the phase is 1.
     */
    private static final void switchScreen() {
        if (requestedScreen == -1 || state != MENUS) {
            return;
        }
        currentScreen = requestedScreen;
        screens[currentScreen].setCurrent(0);
        screens[currentScreen].reset();

        if (overlayActive) {
            overlayScreen.reset();
        }

        // Clearing the request here makes the later steps run once per switch rather than on every
        // tick.
        requestedScreen = -1;
        if (currentScreen == 1 || currentScreen == 0) {
            return;
        }

        if (currentScreen == 4 || currentScreen == 5 || currentScreen == 6) {
            Display2.stopSound();
            stateVars[0] = 1;
            return;
        }

        // Phase 2 keeps later switches from restarting the music that is already playing.
        if (stateVars[0] == 1) {
            if (suppressNext) {
                suppressNext = false;
                return;
            }
            Display2.playSound(65538, -1);
            stateVars[0] = 2;
        }
    }

    /**
     * Runs the entry work for the queued state and then makes it current; pendingState -1 leaves
     * everything unchanged.
     */
    private static final void applyPending() {
        switch (pendingState) {
            case -1:
                return;

            case INTRO:
                // Entering the intro restarts its clock and key flag and resets the host timer, so
                // that getElapsed starts fresh.
                stateVars[1] = 0;
                introTime = 0;
                loadFlags = 0;
                Display.getInstance().resetTimer();
                Display2.clearScreen();
                break;

            case PLAYING:
                Game.begin();
                break;

            case 3:
                Display2.releaseSound();
                // The menu music comes back after the game's own system screens, as after settings.
                stateVars[0] = 1;
                Display2.clearScreen();
                SmsScreen.setMessage(Display2.text(69));
                break;

            case 4:
                Display2.releaseSound();
                Display2.clearScreen();
                mapScreen.open(0);
                break;

            case 5:
                Display2.releaseSound();
                Display2.clearScreen();
                showStartMenu();
                break;

            case 7:
                Display2.releaseSound();
                stateVars[0] = 1;
                Display2.clearScreen();
                break;

            default:
                break;
        }

        // The state changes even for codes with no setup case, such as FADE.
        state = pendingState;
        pendingState = -1;
    }

    /**
     * Fills the link menu with four entries from texts 226–228 and 258, four descriptions from
     * texts 223–225 and 256, and images for all but the last.
     */
    private static void showStartMenu() {
        LinkMenu.buildMenus(
                new String[]{Display2.text(226), Display2.text(227), Display2.text(228), Display2.text(258)},
                null,
                new String[]{Display2.text(223), Display2.text(224), Display2.text(225), Display2.text(256)},
                new Image[]{
                        Display2.image(65550),
                        Display2.image(65551),
                        Display2.image(131072),
                        null
                }
        );
    }

    /**
     * Processes a menu command, if there is one. In result, [0] == 1 means an item was chosen and
     * [1] is its action code; [0] == 0 means a soft key was pressed and [1] is the command code.
     * Action codes 1 to 19 are screen numbers, and codes 100 and above start actions.
     */
    private static final void updateMenus(int elapsed) {
        headerPanel.tick(elapsed);
        footerPanel.tick(elapsed);
        cursorPanel.tick(elapsed);

        int[] result;
        if (overlayActive) {
            result = overlayScreen.getCommand(elapsed);
        } else {
            // Only the overlay receives the elapsed value passed in; the active screen reads the
            // elapsed time from the Display instance instead.
            result = screens[currentScreen].getCommand(Display.getInstance().getElapsed());
        }

        if (result != null) {
            int selection;

            if (result[0] == 1) {
                selection = result[1];

                if (selection > 0 && selection < 20) {
                    requestScreen(selection);
                    // The first visit to screen 13 shows the overlay and saves firstRun as false
                    // at once, so the popup is not shown again on later runs.
                    if (selection == 13 && firstRun) {
                        firstRun = false;
                        overlayActive = true;
                        saveOptions();
                    }
                }

                if (selection == 103) {
                    queueState(4);
                }

                if (selection == 104) {
                    Display2.stopSound();
                    queueState(5);
                }

                if (selection == 105) {
                    queueState(3);
                }

                if (selection == 116) {
                    stateVars[6] = 0;
                    stateVars[7] = 2;
                    profileScreen.prepare(4);
                    queueState(7);
                }

                // A volume change is applied immediately and copied to both settings screens;
                // stateVars[3] marks it unsaved until the next fade saves it.
                if (selection == 106) {
                    Menu screen = screens[currentScreen];
                    Display2.setVolume(screen.getValue(4));
                    stateVars[3] = 1;
                    refreshSettingsMenus();
                    Display2.playSound(65542, 1);
                }

                if (selection == 117) {
                    Menu screen = screens[currentScreen];
                    Game.difficultySetting = screen.getValue(7);
                    stateVars[3] = 1;
                    refreshSettingsMenus();
                }

                // Language actions only exist when more than one language is available, matching
                // the screens built in that case.
                if (Display2.getLanguages().length > 1) {
                    // A first language pick rebuilds every text-bearing screen with the progress
                    // bar. It then goes to the profile screen if that screen reports it needs
                    // input, or otherwise fades to screen 1. The five skipped frames hide the
                    // rebuilt screens until they are ready.
                    if (selection == 100) {
                        Display2.clearScreen();
                        Display2.setLanguage(screens[0].selectedIndex);
                        loadCommandLabels();
                        buildStartScreens();
                        initScreens(true);

                        if (profileScreen.prepare(2)) {
                            continueGame = true;
                            queueState(7);
                            stateVars[6] = 0;
                            stateVars[7] = 1;
                        } else {
                            startTransition(0, 1);
                        }
                        delayFrames = 5;
                    }

                    // Changing language from screen 6 rebuilds the menus and fades back to
                    // settings screen 5; the fade saves the new language.
                    if (selection == 101) {
                        Display2.setLanguage(screens[6].selectedIndex);
                        loadCommandLabels();
                        initScreens(true);
                        startTransition(0, 5);
                    }
                }

                if (selection == 111) {
                    Game.selectRound(0, -1);
                    queueState(PLAYING);
                }

                if (selection == 112) {
                    Game.selectRound(1, -1);
                    queueState(PLAYING);
                }

                if (selection == 113) {
                    Game.selectRound(2, -1);
                    queueState(PLAYING);
                }

                // The level chosen on screen 15 is passed as the second argument of round type 3;
                // the other round types pass -1 or 0.
                if (selection == 114) {
                    Game.selectRound(3, screens[15].selectedIndex);
                    queueState(PLAYING);
                }

                if (selection == 118) {
                    Game.selectRound(4, 0);
                    queueState(PLAYING);
                }

                // Resuming play goes through a fade when settings changed, so they are saved
                // first; otherwise play is entered directly. The resume sound depends on the game
                // mode, the stored progress and Game.state.
                if (selection == 108) {
                    if (stateVars[3] == 1) {
                        startTransition(2, -1);
                    } else {
                        queueState(PLAYING);
                    }

                    if (Game.mode == 0 && SettingsStore.hasProgress()) {
                        if (Game.state == 6) {
                            Display2.playSound(65541, -1);
                        } else {
                            Display2.playSound(65539, -1);
                        }
                    } else if (!Game.musicOn) {
                        Display2.playSound(65540, -1);
                    }
                }
            }

            if (result[0] == 0) {
                selection = result[1];
                // Back command 5 goes to the parent screen from screenTargets. On settings screens
                // 4 and 5 with unsaved changes it fades there instead, which saves the options.
                if (selection == 5) {
                    if (currentScreen != 4 && currentScreen != 5 || stateVars[3] != 1) {
                        requestScreen(screenTargets[currentScreen]);
                    } else {
                        startTransition(0, screenTargets[currentScreen]);
                    }
                }

                // Command 13 from screen 4 asks for confirmation on screen 16 in mode 1; in other
                // modes it goes straight to main menu 2.
                if (selection == 13) {
                    if (Game.mode == 1) {
                        requestScreen(16);
                    } else if (stateVars[3] == 1) {
                        startTransition(0, 2);
                    } else {
                        requestScreen(2);
                    }
                }

                // Overlay command 2 closes the popup and starts round type 2; command 7 just
                // closes it.
                if (overlayActive && selection == 2) {
                    overlayActive = false;
                    Game.selectRound(2, -1);
                    queueState(PLAYING);
                } else if (overlayActive && selection == 7) {
                    overlayActive = false;
                    screens[currentScreen].reset();
                }

                switch (currentScreen) {
                    case 1:
                        // Screen 1 sets the sound before the intro: command 2 turns volume 0 up to
                        // 3, and any other command sets both volume and index to 0. Either way the
                        // intro follows.
                        if (selection == 2) {
                            if (Display2.getVolume() == 0) {
                                Display2.setVolume(3);
                            }
                            queueState(INTRO);
                        } else {
                            if (Display2.getVolume() != 0 || Display2.getIndex() != 0) {
                                Display2.setVolume(0);
                                Display2.setIndex(0);
                            }
                            queueState(INTRO);
                        }
                        refreshSettingsMenus();
                        break;
                    case 2:
                        if (selection == 6) {
                            requestScreen(3);
                        }
                        break;
                    case 3:
                        if (selection == 2) {
                            // Confirming on screen 3 asks the host to exit; any other command
                            // returns to the main menu.
                            Display.getInstance().exitRequested = true;
                        } else {
                            requestScreen(2);
                        }
                        break;
                    case 7:
                        if (selection == 1) {
                            requestScreen(5);
                        }
                        break;
                    case 14:
                        if (selection == 2) {
                            // Confirming on screen 14 resets the stored progress before returning
                            // to screen 13.
                            SettingsStore.reset();
                            requestScreen(13);
                        } else if (selection == 7) {
                            requestScreen(13);
                        }
                        break;
                    case 16:
                        if (selection == 2) {
                            if (stateVars[3] == 1) {
                                startTransition(0, 2);
                            } else {
                                requestScreen(2);
                            }
                        } else if (selection == 7) {
                            requestScreen(4);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Advances the intro once per call. For example, with no key pressed it waits until 5000 ms
     * and then fades to main menu 2. A key at 1200 ms jumps the clock to 2500, so the info panel
     * replaces the image, and a second key or reaching 5000 ms ends the intro.
     */
    private static final void updateIntro() {
        introTime += Display.getInstance().getElapsed();
        if (introTime < 5000 && loadFlags == 0) {
            return;
        }

        if (introTime < 2500) {
            loadFlags = 0;
            introTime = 2500;
        } else {
            startTransition(0, 2);
        }

        // The key flag is cleared in both branches, so each press advances the intro by only one
        // step.
        loadFlags = 0;
    }

    // Runs one initialisation step per call while the loading state is active.
    private static void runLoadStep() {
        // The order matters: options (step 4) set the language before labels and texts are loaded
        // (step 5); step 5 also creates the fonts and the screens array that initScreens (step 7)
        // fills. The progress value shown rises from 10 to 100.
        switch (loadStep) {
            case 0:
                try {
                    TextPanel.loadFrameCounts();
                } catch (IOException ignored) {
                }
                loadProgress = 10;
                break;
            case 1:
                DajmGraphics.init(0, 0, Display2.width(), Display2.height());
                loadProgress = 15;
                break;
            case 2:
                Menu.setScrollArrows(TextPanel.frames(131133, 0, 1));
                loadProgress = 20;
                break;
            case 3:
                loadImages();
                loadProgress = 30;
                break;
            case 4:
                loadOptions();
                loadProgress = 40;
                break;
            case 5:
                loadCommandLabels();
                buildStartScreens();
                loadProgress = 50;
                break;
            case 6:
                stateVars[0] = 1;
                loadProgress = 60;
                break;
            case 7:
                initScreens(false);
                loadProgress = 80;
                break;
            case 8:
                loadSettings();
                loadProgress = 90;
                break;
            case 9:
                // The language screen is offered only when several languages exist and neither
                // saved options nor property 7 were found. Otherwise the profile screen comes
                // first if it needs input, or else the sound screen 1.
                if (Display2.getLanguages().length > 1 && stateVars[2] == 0) {
                    requestScreen(0);
                    // Setting the state directly ends the loading branch in tick; the queued MENUS
                    // or 7 is still applied on the next tick, which runs that state's entry work.
                    state = MENUS;
                } else if (profileScreen.prepare(2)) {
                    queueState(7);
                    state = 7;
                    stateVars[6] = 0;
                    stateVars[7] = 1;
                } else {
                    requestScreen(1);
                    state = MENUS;
                }

                loadFlags = 0;

                delayFrames = 5;
                loadProgress = 100;
            default:
                break;
        }

        loadStep++;
    }

    /**
     * A parentState of 0 means "show menu screen nextState"; any other value is queued as a state.
     * For example, startTransition(2, -1) fades into play.
     */
    private static final void startTransition(int parentState, int nextState) {
        stateVars[4] = parentState;
        stateVars[5] = nextState;
        stateVars[1] = 0;
        queueState(FADE);
    }

    /**
     * Reads record "vl" into SettingsStore; any failure leaves the stored data as it was.
     */
    public static final void loadSettings() {
        try {
            byte[] data = Display2.readRecord("vl");
            SettingsStore.load(data);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The first call only sets the counter and returns, so FADE lasts one tick, in which
     * paintScene draws nothing. The second call moves on and saves the options.
     */
    private static final void updateFade() {
        if (stateVars[1] == 0) {
            stateVars[1] = 50;
            return;
        }
        if (stateVars[4] == 0) {
            requestScreen(stateVars[5]);
        } else {
            queueState(stateVars[4]);
        }
        saveOptions();
    }

    /**
     * Keeps settings screens 4 and 5 showing the same volume (item 4) and difficulty (item 7).
     */
    private static final void refreshSettingsMenus() {
        screens[5].setValue(4, Display2.getVolume());
        screens[4].setValue(4, Display2.getVolume());
        screens[5].setValue(7, Game.difficultySetting);
        screens[4].setValue(7, Game.difficultySetting);
    }

    /**
     * Writes volume, then the language (only when several exist), then difficulty, then firstRun.
     * loadOptions reads the fields in the same order and under the same language condition, so the
     * two must be changed together.
     */
    private static final void saveOptions() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            out.writeInt(Display2.getVolume());
            if (Display2.getLanguages().length > 1) {
                out.writeInt(Display2.getLanguage());
            }

            out.writeInt(Game.difficultySetting);
            out.writeBoolean(firstRun);
        } catch (Exception ignored) {
        }

        // The record is written with keep-open on, and keep-open is then left at the opposite of
        // continueGame.
        Display2.setKeepOpen(true);
        Display2.writeRecord("s", bytes.toByteArray());
        Display2.setKeepOpen(!continueGame);
        // Saving clears the unsaved-changes mark, so the back and resume commands no longer need a
        // fade.
        stateVars[3] = 0;
    }

    /**
     * Starts from volume 3 and index 3, then overrides them with the saved fields. If reading
     * fails partway, the fields read so far are kept and the rest keep their defaults.
     */
    private static final void loadOptions() {
        byte[] record = Display2.readRecord("s");
        Display2.setVolume(3);
        Display2.setIndex(3);

        if (record != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bais);
                Display2.setVolume(in.readInt());
                if (Display2.getLanguages().length > 1) {
                    Display2.setLanguage(in.readInt());
                }

                Game.difficultySetting = in.readInt();
                firstRun = in.readBoolean();
            } catch (Exception ignored) {
            }

            // Any stored record counts as having options, even if it could not be parsed; this
            // skips the language screen during loading.
            stateVars[2] = 1;
        }

        if (Display2.appProperty(7) != null) {
            stateVars[2] = 1;
        }
    }

    /**
     * Draws the progress bar at once with the given percentage instead of waiting for the next
     * frame.
     */
    public static final void setLoadProgress(int pct) {
        loadingVisible = true;
        loadProgress = pct;
        Display2.clearScreen();
        Display2.paintNow();
    }

    /**
     * While loading or after setLoadProgress, draws a bar on a white background, three quarters of
     * the screen wide and centred. For example, at width 240 the bar is 180 wide at x 30, and at
     * 50 percent the red fill is 178 * 50 / 100 = 89 pixels.
     */
    public final void paintScene(Graphics g) {
        if (loadingVisible || state == 8) {
            loadingVisible = false;
            g.setColor(16777215);
            g.fillRect(0, 0, Display2.width(), Display2.height());
            int barW = Display2.width() * 3 / 4;
            int barX = (Display2.width() >> 1) - (barW >> 1);
            g.setColor(0);
            g.drawRect(barX, (Display2.height() >> 1) + 6, barW, 5);
            g.setColor(16711680);
            g.fillRect(barX + 1, (Display2.height() >> 1) + 7, (barW - 2) * loadProgress / 100, 4);
            return;
        }
        // Skipped frames return before any state is drawn, leaving the previous picture on screen.
        if (delayFrames > 0) {
            delayFrames--;
            return;
        }

        switch (state) {
            case MENUS:
                screens[currentScreen].paint(g, 0, 0);
                if (overlayActive) {
                    overlayScreen.paint(g);
                }
                break;
            case INTRO:
                paintIntro(g);
                break;
            case PLAYING:
                Game.paint(g);
                break;
            case 3:
                SmsScreen.paint(g);
                break;
            case 4:
                mapScreen.paint(g);
                break;
            case 5:
                g.fillRect(0, 0, Display2.width(), Display2.height());
                LinkMenu.paint(g);
                break;
            case FADE:
                break;
            case 7:
                profileScreen.paint(g);
            default:
                break;
        }
    }

    private static final void paintIntro(Graphics g) {
        int w = Display2.width();
        int h = Display2.height();
        g.setColor(16777215);
        g.fillRect(0, 0, w, h);

        if (introTime < 2500) {
            // Anchor 3 centres the image both horizontally and vertically on the screen midpoint.
            g.drawImage(images[0], w >> 1, h >> 1, 3);
        } else {
            // The info panel is centred horizontally, and moved vertically by its own offset minus
            // half its height.
            Game.infoPanel.paint(g, w >> 1, (h >> 1) + Game.infoPanel.getOffset() - (Game.infoPanel.getHeight() >> 1));
        }
    }

    /**
     * Maps command slots 0–14 to text ids; slot 9 also gets image 65547. This is rerun after each
     * language change so the labels use the new language.
     */
    private static final void loadCommandLabels() {
        Display2.setCommandLabel(0, 242, null, 0);
        Display2.setCommandLabel(1, 241, null, 0);
        Display2.setCommandLabel(2, 243, null, 0);
        Display2.setCommandLabel(3, 244, null, 1);
        Display2.setCommandLabel(4, 245, null, 1);
        Display2.setCommandLabel(5, 246, null, 2);
        Display2.setCommandLabel(6, 247, null, 3);
        Display2.setCommandLabel(7, 248, null, 2);
        Display2.setCommandLabel(8, 249, null, 4);
        Display2.setCommandLabel(9, 250, Display2.image(65547), 2);
        Display2.setCommandLabel(10, 251, null, 2);
        Display2.setCommandLabel(11, 252, null, 2);
        Display2.setCommandLabel(12, 254, null, 0);
        Display2.setCommandLabel(13, 229, null, 2);
        Display2.setCommandLabel(14, 301, null, 0);
    }

    /**
     * Keeps the intro image in slot 0; the info panel is created only if it does not exist yet,
     * and initScreens replaces it later anyway.
     */
    private static final void loadImages() {
        images = new Image[2];
        images[0] = Display2.image(65543);
        if (Game.infoPanel == null) {
            Game.infoPanel = new TextPanel(TextPanel.frames(131074), false);
        }
    }

    /**
     * Rebuilds the subsystem screens, the shared panels and all menus except screens 0 and 1. With
     * showProgress set, the bar passes 0, 10, 20, 40, 60, 80 and 100 as it goes. The profile
     * screen must be created before buildGameMenu, which reads its name.
     */
    public static final void initScreens(boolean showProgress) {
        if (showProgress) {
            setLoadProgress(0);
        }
        mapScreen = Display2.createMapScreen();
        profileScreen = Display2.createProfileScreen();
        headerPanel = new TextPanel(TextPanel.frames(131086), true);
        footerPanel = new TextPanel(TextPanel.frames(131076), true);
        cursorPanel = new TextPanel(TextPanel.frames(131081), true);
        Game.infoPanel = new TextPanel(TextPanel.frames(131074), false);
        if (showProgress) {
            setLoadProgress(10);
        }
        Menu.clearCache();
        buildGameMenu(showProgress);
        buildAllScreens(showProgress);
    }

    /**
     * Builds main menu 2. The profile row appears only when a profile name exists; the link row
     * and the messaging row appear only when app properties 5 and 6 are set. Property 3 changes
     * the label of the map row.
     */
    public static final void buildGameMenu(boolean showProgress) {
        screens[2] = new Menu();
        screens[2].init(0, 9, 0);
        screens[2].setStyle(1);
        screens[2].setTitle(null, new TextPanel(TextPanel.frames(131074), false), 1);
        screens[2].setSoftKey(0, 0);
        screens[2].setSoftKey(6, 1);
        String profileName = profileScreen.getName();
        if (profileName != null) {
            TextPanel panel = new TextPanel(TextPanel.frames(new int[]{131104, 131104, 131104}), false);
            screens[2].addItem(0, 0, profileName, panel, 116);
        }

        TextPanel panel = new TextPanel(TextPanel.frames(new int[]{131127, 131127, 131127}), false);
        screens[2].addItem(1, 0, Display2.text(3), panel, 13);
        panel = new TextPanel(TextPanel.frames(new int[]{131098, 131098, 131098}), false);
        if (Display2.appProperty(3) != null) {
            screens[2].addItem(2, 0, Display2.text(266), panel, 103);
        } else {
            screens[2].addItem(2, 0, Display2.text(6), panel, 103);
        }

        if (showProgress) {
            setLoadProgress(20);
        }

        panel = new TextPanel(TextPanel.frames(new int[]{131110, 131110, 131110}), false);
        screens[2].addItem(3, 0, Display2.text(7), panel, 5);
        panel = new TextPanel(TextPanel.frames(new int[]{131124, 131124, 131124}), false);
        screens[2].addItem(4, 0, Display2.text(11), panel, 8);

        if (Display2.appProperty(5) != null) {
            panel = new TextPanel(TextPanel.frames(new int[]{131104, 131104, 131104}), false);
            screens[2].addItem(5, 0, Display2.text(258), panel, 104);
        }

        if (showProgress) {
            setLoadProgress(40);
        }

        if (Display2.appProperty(6) != null) {
            panel = new TextPanel(TextPanel.frames(new int[]{131096, 131096, 131096}), false);
            screens[2].addItem(6, 0, Display2.text(261), panel, 105);
        }

        panel = new TextPanel(TextPanel.frames(new int[]{131120, 131120, 131120}), false);
        screens[2].addItem(7, 0, Display2.text(12), panel, 9);
        screens[2].setSize(Display2.width(), Display2.height());
        screens[2].setCurrent(0);
    }

    /**
     * Builds menus 3 to 16 and the first-run overlay, and sets each menu's back target in
     * screenTargets.
     */
    public static final void buildAllScreens(boolean showProgress) {
        TextPanel panel = null;
        screens[3] = new Menu();
        screens[3].init(1, 1, 0);
        screens[3].setColors(titleFont, titleFont, titleFont);
        screens[3].setSoftKey(2, 0);
        screens[3].setSoftKey(7, 1);
        screens[3].addItem(0, 1, Display2.text(10), (Image[]) null, -1);
        screens[3].setSize(Display2.width(), Display2.height());
        screens[4] = new Menu();
        // Screen 4 is the menu that play opens; its extra first item 108 resumes play, and its
        // soft key 13 leaves the game.
        screenTargets[4] = 2;
        screens[4].init(0, 8, 0);
        screens[4].setTitle(Display2.text(13), (Image) null, 1);
        screens[4].setSoftKey(0, 0);
        screens[4].setSoftKey(13, 1);
        panel = new TextPanel(TextPanel.frames(new int[]{131127, 131127, 131127}), false);
        screens[4].addItem(0, 0, Display2.text(4), panel, 108);
        buildSettingsItems(screens[4]);
        screens[4].setSize(Display2.width(), Display2.height());
        screens[16] = new Menu();
        screens[16].init(1, 1, 0);
        screens[16].addItem(0, 1, Display2.text(240), (Image[]) null, -1);
        screens[16].setSoftKey(2, 0);
        screens[16].setSoftKey(7, 1);
        screens[16].setSize(Display2.width(), Display2.height());
        screens[5] = new Menu();
        screenTargets[5] = 2;
        screens[5].init(0, 10, 0);
        screens[5].setTitle(Display2.text(7), (Image) null, 1);
        screens[5].setSoftKey(0, 0);
        screens[5].setSoftKey(5, 1);
        buildSettingsItems(screens[5]);
        if (Display2.getLanguages().length > 1) {
            panel = new TextPanel(TextPanel.frames(new int[]{131118, 131118, 131118}), false);
            screens[5].addItem(8, 0, Display2.text(8), panel, 6);
        }

        screens[5].setSize(Display2.width(), Display2.height());
        String[][] languages;
        if (showProgress) {
            setLoadProgress(60);
        }

        // The language list (screen 6) and the notice screen 7 exist only when several languages
        // are available; screen 6's back target is settings screen 5.
        if (Display2.getLanguages().length > 1) {
            languages = Display2.getLanguages();
            screens[6] = new Menu();
            screenTargets[6] = 5;
            screens[6].init(0, languages.length, 0);
            screens[6].setTitle(Display2.text(8), (Image) null, 1);
            screens[6].setSoftKey(0, 0);
            screens[6].setSoftKey(5, 1);

            for (int i = 0; i < languages.length; ++i) {
                screens[6].addItem(i, 0, languages[i][0], (Image[]) null, 101);
            }

            screens[6].setSize(Display2.width(), Display2.height());
            screens[7] = new Menu();
            screens[7].init(1, languages.length, 0);
            screens[7].setSoftKey(1, 0);
            screens[7].addItem(0, 1, Display2.text(9), (Image[]) null, -1);
            screens[7].setSize(Display2.width(), Display2.height());
        }

        screens[9] = new Menu();
        screens[9].init(1, 3, 0);
        screens[9].setTitle(Display2.text(12), (Image) null, 1);
        if (Display2.appProperty(10) != null) {
            screens[9].addItem(0, 1, Display2.text(67), (Image[]) null, -1);
        } else {
            screens[9].addItem(0, 1, Display2.text(66), (Image[]) null, -1);
        }

        panel = new TextPanel(TextPanel.frames(131129), false);
        screens[9].addItem(1, 1, null, panel, -1);
        screens[9].addItem(2, 1, Display2.text(68), (Image[]) null, -1);
        screens[9].setSoftKey(5, 0);
        screenTargets[9] = 2;
        screens[9].setSize(Display2.width(), Display2.height());
        screens[8] = new Menu();
        screenTargets[8] = 2;
        screens[8].init(0, 3, 0);
        panel = new TextPanel(TextPanel.frames(new int[]{131124, 131124, 131124}), false);
        screens[8].addItem(0, 0, Display2.text(59), panel, 10);
        screens[8].addItem(1, 0, Display2.text(54), panel, 11);
        screens[8].addItem(2, 0, Display2.text(55), panel, 12);
        screens[8].setSoftKey(0, 0);
        screens[8].setSoftKey(5, 1);
        screens[8].setTitle(Display2.text(11), (Image) null, 1);
        screens[8].setSize(Display2.width(), Display2.height());

        if (showProgress) {
            setLoadProgress(80);
        }

        screens[10] = new Menu();
        screenTargets[10] = 8;
        screens[10].init(1, 1, 0);
        screens[10].setSoftKey(5, 0);
        screens[10].setTitle(Display2.text(59), (Image) null, 1);
        screens[10].addItem(0, 1, Display2.text(63), (Image[]) null, -1);
        screens[10].setSize(Display2.width(), Display2.height());
        screens[11] = new Menu();
        screenTargets[11] = 8;
        screens[11].init(1, 1, 0);
        screens[11].setSoftKey(5, 0);
        screens[11].setTitle(Display2.text(54), (Image) null, 1);
        screens[11].addItem(0, 1, Display2.text(65), (Image[]) null, -1);
        screens[11].setSize(Display2.width(), Display2.height());
        screens[12] = new Menu();
        screenTargets[12] = 8;
        screens[12].init(1, 1, 0);
        screens[12].setSoftKey(5, 0);
        screens[12].setTitle(Display2.text(55), (Image) null, 1);
        screens[12].addItem(0, 1, Display2.text(64), (Image[]) null, -1);
        screens[12].setSize(Display2.width(), Display2.height());
        screens[13] = new Menu();
        screens[13].init(0, 5, 0);
        screens[13].setTitle(Display2.text(53), (Image) null, 1);
        screens[13].setSoftKey(0, 0);
        screens[13].setSoftKey(5, 1);
        panel = new TextPanel(TextPanel.frames(new int[]{131122, 131122, 131122}), false);
        screens[13].addItem(0, 0, Display2.text(55), panel, 112);
        panel = new TextPanel(TextPanel.frames(new int[]{131092, 131092, 131092}), false);
        screens[13].addItem(1, 0, Display2.text(54), panel, 111);
        panel = new TextPanel(TextPanel.frames(new int[]{131106, 131106, 131106}), false);
        screens[13].addItem(2, 0, Display2.text(57), panel, 113);
        panel = new TextPanel(TextPanel.frames(new int[]{131100, 131100, 131100}), false);
        screens[13].addItem(3, 0, Display2.text(56), panel, 14);
        if (Game.testMode) {
            panel = new TextPanel(TextPanel.frames(new int[]{131124, 131124, 131124}), false);
            screens[13].addItem(4, 0, "Test Level", panel, 15);
        }

        screens[13].setSize(Display2.width(), Display2.height());
        screenTargets[13] = 2;
        screens[14] = new Menu();
        screens[14].init(1, 1, 0);
        screens[14].setColors(titleFont, titleFont, titleFont);
        screens[14].addItem(0, 1, Display2.text(58), (Image[]) null, -1);
        screens[14].setSoftKey(2, 0);
        screens[14].setSoftKey(7, 1);
        screenTargets[14] = 13;
        screens[14].setSize(Display2.width(), Display2.height());
        // The level list has one row per terrain level, named "Level 1" upward, and each row
        // carries action 114.
        int levelCount = Terrain.levelCount();
        screens[15] = new Menu();
        screens[15].init(0, levelCount, 0);

        for (int i = 0; i < levelCount; ++i) {
            screens[15].addItem(i, 0, "Level " + (i + 1), (Image[]) null, 114);
        }

        screens[15].setSoftKey(0, 0);
        screens[15].setSoftKey(5, 1);
        screenTargets[15] = 13;
        screens[15].setSize(Display2.width(), Display2.height());
        // The overlay is sized to three quarters of the width and three quarters of the height
        // above the soft-key bar, and centred. For example, on 240 x 320 with a 20-pixel bar it is
        // 180 x 225 at (30, 48).
        if (firstRun || overlayActive) {
            overlayScreen = new Menu();
            overlayScreen.init(1, 1, 3);
            overlayScreen.setStyle(4);
            overlayScreen.setSoftKey(2, 0);
            overlayScreen.setSoftKey(7, 1);
            overlayScreen.setColors(textFont, textFont, textFont);
            overlayScreen.addItem(0, 1, Display2.text(62), (Image[]) null, 0);
            int overlayW = Display2.width() * 3 / 4;
            int overlayH = (Display2.height() - Display2.getSoftKeyBarHeight()) * 3 / 4;
            int overlayX = (Display2.width() >> 1) - (overlayW >> 1);
            int overlayY = (Display2.height() >> 1) - (overlayH >> 1);
            overlayScreen.setBounds(overlayX, overlayY, overlayW, overlayH);
        }

        if (showProgress) {
            setLoadProgress(100);
        }

        Display2.clearScreen();
    }

    /**
     * Adds the same volume (item 4, action 106) and difficulty (item 7, action 117) controls to a
     * settings menu, filled from the current values.
     */
    private static final void buildSettingsItems(Menu menu) {
        TextPanel panel = new TextPanel(TextPanel.frames(new int[]{131113, 131113, 131087, 131087}), false);
        menu.addChoice(4, Display2.text(234), panel, Display2.getVolume(), 5, 106);

        panel = new TextPanel(TextPanel.frames(new int[]{393217, 393217, 393217, 393217}), false);
        menu.addChoice(7, Display2.text(303), panel, new String[]{Display2.text(304), Display2.text(305), Display2.text(306)}, null, 117);
        menu.setValue(7, Game.difficultySetting);
    }

    /**
     * Creates the screens array, which empties every slot, then builds language screen 0 (only
     * with several languages) and sound screen 1. initScreens must run afterwards to fill the
     * other slots.
     */
    private static final void buildStartScreens() {
        loadFonts();
        screens = new Menu[20];
        screenTargets = new int[20];
        if (Display2.getLanguages().length > 1) {
            languageNames = Display2.getLanguages();
            screens[0] = new Menu();
            screens[0].init(0, languageNames.length, 1);
            screens[0].setStyle(8);
            screens[0].setSoftKey(0, 0);

            for (int i = 0; i < languageNames.length; ++i) {
                screens[0].addItem(i, 0, languageNames[i][0], (Image[]) null, 100);
            }

            screens[0].setSize(Display2.width(), Display2.height());
        }

        screens[1] = new Menu();
        screens[1].init(1, 2, 3);
        screens[1].setStyle(8);
        screens[1].setColors(titleFont, textFont, textFont);
        screens[1].setSoftKey(2, 0);
        screens[1].setSoftKey(7, 1);
        screens[1].addItem(0, 1, null, new Image[]{Display2.image(65546)}, -1);
        screens[1].addItem(1, 1, Display2.text(236), (Image[]) null, -1);
        screens[1].setSize(Display2.width(), Display2.height());
    }

    private static void loadFonts() {
        try {
            // Both styled fonts wrap the same monospace, plain, small system font, and all three
            // menu font slots use the title font.
            Font font = Font.getFont(32, 0, 8);
            Display2.image(-1);
            Display2.loadResource(-1);
            titleFont = new StyledFont(font, 16777215, 0);
            Display2.image(-1);
            Display2.loadResource(-1);
            textFont = new StyledFont(font, 16777215, 0);
            Menu.setFonts(titleFont, titleFont, titleFont);
        } catch (IOException ignored) {
        }
    }

    /**
     * Outside test mode, adds the value to the map screen's table 0. When property 3 is set, it
     * also adds the value divided by 70 to table -1; for example, 700 adds 10. The map screen is
     * created here if loading has not created it yet.
     */
    public static void updateScore(int value) {
        if (!Game.testMode) {
            if (mapScreen == null) {
                mapScreen = Display2.createMapScreen();
            }

            mapScreen.addScores(0, new int[]{value}, null);
            if (Display2.appProperty(3) != null) {
                value /= 70;
                mapScreen.addScores(-1, new int[]{value}, null);
            }
        }

    }
}
