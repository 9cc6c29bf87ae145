/*
 * Shows a paged set of link screens built from an application property, one page per entry other
 * than "none", with arrows to move between pages. buildMenus must run first: it parses the
 * property and creates the page, no-link and retry menus. After that, updateMenu is polled each
 * frame and returns 0 while browsing, 1 once a link was opened and 2 to leave. handleKey changes
 * the page and forwards keys to the active menu, and paint draws whichever menu is current. All of
 * these share the static selectedIndex: values of 0 or more are pages, -1 is the retry screen and
 * -2 is the no-link screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LinkMenu
    implements Runnable
{
    /**
     * The menu that received reset() and is fed input. When it differs from the menu chosen by
     * selectedIndex, updateMenu switches to the new one on its next call.
     */
    private static Menu activeMenu;
    private static Menu[] itemMenus;
    private static String currentUrl;
    private static int selectedIndex = 0;
    /**
     * The page to go back to when the no-link screen is dismissed.
     */
    private static int previousIndex = 0;
    /**
     * Accumulates the tick counts passed to updateMenu and drives the arrow bobbing in paint.
     */
    public static int tickCounter = 0;
    /**
     * A null entry marks a link with no URL. It stays empty if buildMenus never ran or the
     * property held only "none" entries.
     */
    private static String linkUrls[] = new String[0];
    private static String linkNames[] = new String[0];
    private static Menu retryMenu = null;
    private static Menu noLinkMenu = null;
    private static Image leftArrow = null;
    private static Image rightArrow = null;

    public LinkMenu()
    {
    }

    public static int updateMenu(int tickCount)
    {
        Display.refresh();
        int result = 0;
        tickCounter += tickCount;
        if (linkUrls.length == 0)
        {
            // With no links there is nothing to show, so the caller is told to leave right away.
            return 2;
        } else
        {
            Menu currentMenu = null;
            if (selectedIndex >= 0)
                currentMenu = itemMenus[selectedIndex];
            else
            if (selectedIndex == -1)
                currentMenu = retryMenu;
            else
            if (selectedIndex == -2)
                currentMenu = noLinkMenu;
            // A page change is handled in two calls. The first call only swaps in and resets the
            // new menu; commands are read from the next call on.
            if (activeMenu != null && activeMenu == currentMenu)
            {
                int menuResult[] = activeMenu.getCommand(tickCount);
                if (menuResult != null)
                    if (selectedIndex < 0)
                    {
                        // The no-link screen goes back to the page that led to it. The retry
                        // screen ends the whole menu.
                        if (selectedIndex == -2)
                            selectedIndex = previousIndex;
                        else
                            result = 2;
                    } else
                    if (menuResult[1] == 5)
                    {
                        result = 2;
                    } else
                    {
                        currentUrl = linkUrls[selectedIndex];
                        // For an empty entry, show the no-link screen and remember the page for
                        // coming back.
                        if (currentUrl == null)
                        {
                            previousIndex = selectedIndex;
                            selectedIndex = -2;
                        } else
                        {
                            // Opens the link in place. If it fails, the retry screen is shown.
                            boolean isOpened = Display.open(currentUrl);
                            if (isOpened)
                            {
                                result = 1;
                            } else
                            {
                                selectedIndex = -1;
                            }
                        }
                    }
            } else
            {
                activeMenu = currentMenu;
                activeMenu.reset();
            }
        }
        if (result != 0)
        {
            // Any exit resets the paging state and drops the menus, so buildMenus must run again
            // before the next use.
            selectedIndex = 0;
            Display2.clearSoftKeys();
            activeMenu = null;
            itemMenus = null;
        }
        return result;
    }

    public static void paint(Graphics g)
    {
        if (selectedIndex < 0)
        {
            if (selectedIndex == -1)
                retryMenu.paint(g, 0, 0);
            if (selectedIndex == -2)
                noLinkMenu.paint(g, 0, 0);
            return;
        }
        if (activeMenu != null)
        {
            // The page is shifted right past the left arrow. buildMenus made the pages narrower by
            // both arrow widths plus 10.
            activeMenu.paint(g, rightArrow.getWidth() + 5, 0);
            if (selectedIndex != -1 && linkUrls.length > 1)
            {
                // The arrows move outward by 0 to 4 pixels and step once every 40 ticks. For
                // example, tickCounter 130 gives 130/40 = 3, so the left arrow is drawn at x = 2.
                int ind = tickCounter / 40 % 5;
                // Anchor 6 is VCENTER|LEFT and anchor 10 is VCENTER|RIGHT, so the arrows point
                // inward from the screen edges.
                g.drawImage(leftArrow, 5 - ind, Display2.height() / 2, 6);
                g.drawImage(rightArrow, Display2.width() - 5 + ind, Display2.height() / 2, 10);
            }
        }
    }

    public static void handleKey(int keyCode, int type)
    {
        if (activeMenu != null)
        {
            if (itemMenus != null)
            {
                int navAction = 0;
                // Only type 0 events are turned into game actions, so other types never change the
                // page.
                if (type == 0)
                    navAction = Display2.gameAction(keyCode);
                if (selectedIndex >= 0)
                    if (navAction == 52)
                    {
                        // Moving left from the first page wraps to the last page, and moving right
                        // from the last wraps to the first. The new menu becomes active on the
                        // next updateMenu.
                        selectedIndex--;
                        if (selectedIndex < 0)
                            selectedIndex = itemMenus.length - 1;
                    } else
                    if (navAction == 54)
                    {
                        selectedIndex++;
                        if (selectedIndex > itemMenus.length - 1)
                            selectedIndex = 0;
                    }
            }
            // Every key, navigation keys included, is also passed to the active menu.
            activeMenu.handleKey(keyCode, type);
        }
    }

    public final void run()
    {
        // Does the same open as updateMenu, but on whatever thread runs this object. On failure it
        // switches to the retry screen.
        boolean isOpened = Display.open(currentUrl);
        if (!isOpened)
            selectedIndex = -1;
    }

    // Entries are separated by "!.!"; a "none" entry has no menu, an empty one has no link.
    private static String[] parseLinks()
    {
        String rawString = Display2.appProperty(5);
        // When the property is missing, linkNames and linkUrls keep their current contents. Only
        // the length of this one-element result is used, to size itemMenus.
        if (rawString == null)
            return new String[] {
                "none"
            };
        int linkCount = 0;
        int nameCount = 0;
        int startIdx = 0;
        // First pass: nameCount counts every entry, and linkCount counts those that are not
        // "none". For example, "a!.!none!.!!.!b" gives 4 names and 3 links.
        while (startIdx < rawString.length()) 
        {
            nameCount++;
            if (rawString.startsWith("none!.!", startIdx) || rawString.substring(startIdx).equals("none"))
            {
                // Skips "none" plus its separator. At the end of the string this moves startIdx
                // past the length, which ends the loop.
                startIdx += "none".length() + "!.!".length();
                continue;
            }
            linkCount++;
            int sepIdx = rawString.indexOf("!.!", startIdx);
            if (sepIdx == -1)
                break;
            startIdx = sepIdx + "!.!".length();
        }
        // If every entry is "none", no arrays are rebuilt and the caller gets an empty result.
        if (linkCount == 0)
            return new String[0];
        linkNames = new String[nameCount];
        startIdx = 0;
        for (int i = 0; i < nameCount; i++)
        {
            int sepIdx = rawString.indexOf("!.!", startIdx);
            if (sepIdx == -1)
                sepIdx = rawString.length();
            // An empty entry between two separators is stored as "nolink". The loop below turns it
            // into a null URL.
            if (startIdx < sepIdx)
                linkNames[i] = rawString.substring(startIdx, sepIdx);
            else
                linkNames[i] = "nolink";
            startIdx = sepIdx + "!.!".length();
        }

        linkUrls = new String[linkCount];
        int urlIdx = 0;
        // linkUrls holds only the entries that are not "none", so its indices match itemMenus, not
        // linkNames.
        for (int i = 0; i < nameCount; i++)
            if (!"none".equals(linkNames[i]))
            {
                if ("nolink".equals(linkNames[i]))
                    linkUrls[urlIdx] = null;
                else
                    linkUrls[urlIdx] = (new StringBuffer()).append(linkNames[i]).append("&aid=").append("YOUR_APP_ID").append("&clk=0&car=").append(Display2.appProperty(2)).append("&lng=").append(Display2.text(302)).toString();
                urlIdx++;
            }

        return linkUrls;
    }

    public static void buildMenus(String itemTitles[], Image itemIcons[], String linkTexts[], Image linkIcons[])
    {
        leftArrow = Display2.image(0x2000A);
        rightArrow = Display2.image(0x2000B);
        Display2.setCommandLabel(24, 312, null, 0);
        // Each page leaves room for both arrows plus 10 pixels of margin.
        int borderWidth = leftArrow.getWidth() + rightArrow.getWidth() + 10;
        String localLinkNames[] = parseLinks();
        itemMenus = new Menu[localLinkNames.length];
        int menuIdx = 0;
        // The icon and text arrays are indexed by entry position, "none" entries included. menuIdx
        // only counts built pages, so it stays in step with linkUrls.
        for (int i = 0; i < linkNames.length; i++)
        {
            boolean hasLinkIcon = false;
            if ("none".equals(linkNames[i]))
                continue;
            Image itemIcon = null;
            if (itemIcons != null && itemIcons[i] != null)
                itemIcon = itemIcons[i];
            String itemTitle = null;
            if (itemTitles != null && itemTitles[i] != null)
                itemTitle = itemTitles[i];
            Image linkIcon = null;
            if (linkIcons != null && linkIcons[i] != null)
            {
                linkIcon = linkIcons[i];
                hasLinkIcon = true;
            }
            String linkText = null;
            if (linkTexts != null && linkTexts[i] != null)
                linkText = linkTexts[i];
            Menu itemMenu = Display.newMenu();
            int layoutFlags = 0;
            // With a link icon, the icon becomes its own item and the text moves to the second
            // slot.
            if (hasLinkIcon)
                layoutFlags = 1;
            itemMenu.init(1, 2, layoutFlags);
            itemMenu.setTitle(itemTitle, itemIcon, 1);
            if (linkIcon != null)
            {
                itemMenu.addItem(0, 1, null, new Image[] {
                    linkIcon
                }, 0);
                itemMenu.addItem(1, 1, linkText, (Image[])null, 0);
            } else
            {
                itemMenu.addItem(0, 1, linkText, (Image[])null, 0);
            }
            itemMenu.setSoftKey(24, 0);
            itemMenu.setSoftKey(5, 1);
            itemMenu.setSize(Display2.width() - borderWidth, Display2.height());
            itemMenus[menuIdx++] = itemMenu;
        }

        // The no-link and retry screens use the full screen width, because paint draws them
        // without arrows.
        noLinkMenu = Display.newMenu();
        noLinkMenu.init(1, 1, 0);
        noLinkMenu.setTitle(Display2.text(258), (Image)null, 1);
        noLinkMenu.addItem(0, 1, Display2.text(311), (Image[])null, 0);
        noLinkMenu.setSoftKey(1, 0);
        noLinkMenu.setSize(Display2.width(), Display2.height());
        retryMenu = Display.newMenu();
        retryMenu.init(1, 1, 0);
        retryMenu.setTitle(Display2.text(258), (Image)null, 1);
        retryMenu.addItem(0, 1, Display2.text(257), (Image[])null, 0);
        retryMenu.setSoftKey(1, 0);
        retryMenu.setSize(Display2.width(), Display2.height());
    }
}
