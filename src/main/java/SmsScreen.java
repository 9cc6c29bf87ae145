/*
 * Runs a static, poll-driven flow that sends the text given to setMessage as an SMS to a number
 * the user types. process is called repeatedly and returns 0 while the flow continues, 1 after a
 * confirmed send and 2 on cancel or failure. The state field selects one of six lazily built
 * menus, except in state 1, where a Form replaces the canvas and its commandAction moves state on.
 * paint and handleKey forward to the current menu and do nothing while the form is up. Any
 * non-zero result clears every static text, message included, so setMessage must precede each run.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsScreen implements CommandListener, Runnable {
   private static Menu[] menus;
   private static Menu currentMenu;
   private static String phoneNumber;
   private static String message;
   private static String menuTitle;
   /**
    * -1 cancelled, 0 intro, 1 number entry, 2 sending, 3 sent, 4 send failed, 5 empty number.
    */
   private static int state = 0;
   private static Form form;
   private static TextField phoneField;
   private static Command okCommand;
   private static Command backCommand;
   private static SmsScreen instance;
   private static MessageConnection connection;

   public static void setMessage(String text) {
      message = text;
   }

   public static int process(int elapsed) {
      Display.refresh();
      int result = 0;
      if (state == -1) {
         reset();
         return 2;
      } else {
         if (menus == null) {
            buildMenus();
         }

         // Commands are read only once currentMenu already equals menus[state]; the first call
         // after a state change makes that menu current instead, so in state 2 the sending menu is
         // current for one call before the send runs.
         if (currentMenu != null && currentMenu == menus[state]) {
            if (state == 2) {
               try {
                  phoneNumber = phoneField.getString();
                  // An empty or missing number skips the send and shows the state-5 notice, which
                  // leads back to the entry form.
                  if (phoneNumber == null || phoneNumber.equals("")) {
                     state = 5;
                     return result;
                  }

                  Display2.blankScreen();
                  // Any exception from opening or sending lands in state 4, and the finally block
                  // closes the connection either way.
                  connection = (MessageConnection)Connector.open("sms://" + phoneNumber);
                  TextMessage msg = (TextMessage)connection.newMessage("text");
                  msg.setAddress("sms://" + phoneNumber);
                  msg.setPayloadText(message);
                  connection.send(msg);
                  state = 3;
               } catch (Exception e) {
                  state = 4;
               } finally {
                  try {
                     connection.close();
                     connection = null;
                  } catch (Exception e) {
                  }
               }
            } else {
               int[] choice;
               if ((choice = currentMenu.getCommand(elapsed)) != null) {
                  if (state == 0) {
                     // 5 is the id given to menu 0's right soft key in buildMenus, so that key
                     // quits with result 2; any other command opens the entry form.
                     if (choice[1] == 5) {
                        result = 2;
                     } else {
                        state = 1;
                     }
                  }

                  if (state == 3) {
                     result = 1;
                  }

                  if (state == 4) {
                     result = 2;
                  }

                  // Confirming the empty-number notice returns to state 1, which rebuilds the form
                  // on the next call because currentMenu is still set.
                  if (state == 5) {
                     state = 1;
                  }
               }
            }

            if (result != 0) {
               reset();
            }
         } else if (state == 1) {
            // currentMenu is non-null only on the first call in state 1, so the form is built
            // once; nulling it leaves later calls idle until commandAction changes state.
            if (currentMenu != null) {
               currentMenu = null;
               Display2.resetState();
               Display2.setCanvasVisible(false);
               // At most 15 characters; constraint 3 is TextField.PHONENUMBER.
               phoneField = new TextField(Display2.text(260), "", 15, 3);
               form = new Form(Display2.text(261));
               form.append(phoneField);
               form.append(message);
               // Types 1 and 2 are Command.SCREEN and Command.BACK; commandAction treats any
               // command other than okCommand as cancel.
               okCommand = new Command(Display2.text(253), 1, 0);
               form.addCommand(okCommand);
               backCommand = new Command(Display2.text(252), 2, 0);
               form.addCommand(backCommand);
               if (instance == null) {
                  instance = new SmsScreen();
               }

               form.setCommandListener(instance);
               Display.show(form);
            }
         } else {
            currentMenu = menus[state];
            currentMenu.reset();
         }

         return result;
      }
   }

   private static void buildMenus() {
      if (menuTitle == null) {
         menuTitle = Display2.text(259);
      }

      menus = new Menu[6];

      for(int index = 0; index < 6; ++index) {
         String label = null;
         int leftCommand = -1;
         int rightCommand = -1;
         // Only menu 0 has a right soft key (5, quit); menus 3 to 5 have just left key 1 to
         // confirm, and menus 1 and 2 get none.
         if (index == 0) {
            label = menuTitle;
            leftCommand = 1;
            rightCommand = 5;
         }

         if (index == 2) {
            label = Display2.text(262);
         }

         if (index == 3) {
            label = Display2.text(263);
            leftCommand = 1;
         }

         if (index == 4) {
            label = Display2.text(265);
            leftCommand = 1;
         }

         if (index == 5) {
            label = Display2.text(264);
            leftCommand = 1;
         }

         menus[index] = Display.newMenu();
         menus[index].init(1, 1, 0);
         menus[index].setTitle(Display2.text(261), (Image)null, 1);
         menus[index].addItem(0, 1, label, (Image[])null, 0);
         menus[index].setSize(Display2.menuWidth(), Display2.menuHeight());
         if (leftCommand != -1) {
            menus[index].setSoftKey(leftCommand, 0);
         }

         if (rightCommand != -1) {
            menus[index].setSoftKey(rightCommand, 1);
         }
      }

   }

   public static void paint(Graphics graphics) {
      if (currentMenu != null) {
         currentMenu.paint(graphics, 0, 0);
      }

   }

   public static void handleKey(int key, int type) {
      if (currentMenu != null) {
         currentMenu.handleKey(key, type);
      }

   }

   /**
    * Nulling menus and menuTitle makes the next run rebuild them.
    */
   private static void reset() {
      Display2.resetState();
      menuTitle = message = null;
      state = 0;
      currentMenu = null;
      okCommand = null;
      backCommand = null;
      form = null;
      phoneField = null;
      menus = null;
      instance = null;
   }

   /**
    * Acts only during number entry: OK moves to state 2 for the send, anything else to -1, which
    * process turns into result 2; the canvas is shown again either way.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if (state == 1) {
         if (command == okCommand) {
            state = 2;
         } else {
            state = -1;
         }

         Display2.setCanvasVisible(true);
      }
   }

   public final void run() {
   }
}
