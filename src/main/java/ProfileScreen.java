import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The player's profile: a name, kept in record "p". Its screen asks whether to enter the name and
 * takes it in a TextBox; an empty name is refused with an alert.
 */
public final class ProfileScreen implements CommandListener {
    private String name;
    private Menu menu;
    private TextBox box;
    private Command okCommand;
    private int result;

    public ProfileScreen() {
        byte[] data = Display2.readRecord("p");
        try {
            name = data == null ? null : new String(data, "UTF-8");
        } catch (Exception e) {
        }
    }

    public final String getName() {
        return name;
    }

    /** reason 2 (start-up): true when no name is kept yet, so it is to be asked; else always. */
    public final boolean prepare(int reason) {
        result = 0;
        if (reason == 2 && name != null) {
            return false;
        }
        menu = Display.newMenu();
        menu.init(1, 1, 1);
        menu.setTitle(Display2.text(320), (Image) null, 1);
        menu.addItem(0, 1, (name == null ? "" : name + "\n\n") + Display2.text(323), (Image[]) null, -1);
        menu.setSoftKey(1, 0);
        menu.setSoftKey(5, 1);
        menu.setSize(Display2.width(), Display2.height());
        menu.reset();
        return true;
    }

    public final void handleKey(int key, int type) {
        menu.handleKey(key, type);
    }

    /** 4 once a name is kept, 3 when the player goes back without one, else 0. */
    public final int update(int elapsed) {
        int[] command = menu.getCommand(elapsed);
        if (command != null) {
            if (command[1] == 5) {
                return 3;
            }
            box = new TextBox(Display2.text(321), name == null ? "" : name, 16, TextField.ANY);
            okCommand = new Command(Display2.text(241), Command.OK, 0);
            box.addCommand(okCommand);
            box.addCommand(new Command(Display2.text(246), Command.BACK, 0));
            box.setCommandListener(this);
            Display2.setCanvasVisible(false);
            Display.show(box);
        }
        int done = result;
        result = 0;
        return done;
    }

    public final void commandAction(Command command, Displayable screen) {
        if (command == okCommand) {
            String entered = box.getString().trim();
            if (entered.length() == 0) {
                javax.microedition.lcdui.Display.getDisplay(Display.midlet).setCurrent(
                        new Alert(null, Display2.text(322), null, AlertType.WARNING), box);
                return;
            }
            name = entered;
            try {
                Display2.writeRecord("p", name.getBytes("UTF-8"));
            } catch (Exception e) {
            }
            DCWind3D.buildGameMenu(false);
            result = 4;
        } else {
            result = 3;
        }
        box = null;
        Display2.setCanvasVisible(true);
    }

    public final void paint(Graphics g) {
        menu.paint(g, 0, 0);
    }
}
