/*
 * Robolectric tests that drive the menu plugin through Bridge.exec with JSON argument arrays. They
 * check the two list views, the status message returned, and the last JavaScript sent to the page.
 * Before each test, openMenu sets up a fresh bridge with STRUTTURA, opens the menu and runs the
 * looper with settle. The helpers tap list rows and dispatch raw touches so the tests can check
 * page changes, the submenu, closing, and drag reordering.
 */
package com.renvovia.plugins.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import it.ixranor.nowbanking.Bridge;
import it.ixranor.nowbanking.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The two-level menu over the page, driven through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * A JSON array of the item list and false. There are three first-level items, and only the
     * second has second-level entries: two, with an empty page of its own.
     */
    private static final String STRUTTURA = "[["
            + "{\"testo\":\"Conti\",\"icona\":\"menu_conti\",\"pagina\":\"conti.html\",\"controller\":\"ContiCtrl\",\"nuovaVoce\":\"false\",\"secondoLivello\":[]},"
            + "{\"testo\":\"Carte\",\"icona\":\"menu_carte\",\"pagina\":\"\",\"controller\":\"\",\"nuovaVoce\":\"true\",\"secondoLivello\":["
            + "{\"testo\":\"Debito\",\"pagina\":\"debito.html\",\"controller\":\"DebitoCtrl\",\"nuovaVoce\":\"false\"},"
            + "{\"testo\":\"Credito\",\"pagina\":\"credito.html\",\"controller\":\"CreditoCtrl\",\"nuovaVoce\":\"true\"}]},"
            + "{\"testo\":\"Pagamenti\",\"icona\":\"menu_pagamenti\",\"pagina\":\"pagamenti.html\",\"controller\":\"PagCtrl\",\"nuovaVoce\":\"false\",\"secondoLivello\":[]}"
            + "], false]";

    private Bridge app;
    private ListView primo;
    private ListView secondo;

    @Before
    public void openMenu() throws Exception {
        // A new bridge for each test, so menu state does not carry over between tests.
        app = Bridge.start();
        app.exec("Menu", "setup", STRUTTURA);
        app.exec("Menu", "open", "[]");
        settle();
        // Looked up only after open and settle, once the menu views exist.
        primo = app.activity.findViewById(R.id.menu_primo_livello);
        secondo = app.activity.findViewById(R.id.menu_secondo_livello);
    }

    private static void settle() {
        // Advances the simulated clock by two seconds, so delayed and animated work finishes
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private String status() throws Exception {
        app.exec("Menu", "status", "[]");
        // status answers through the bridge's message, which is read right after.
        return app.lastMessage();
    }

    private void tap(ListView list, int position) {
        // getChildAt takes an index among the visible rows. If the first visible position is 0,
        // position 1 maps to child 1.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        settle();
    }

    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x is the list's horizontal centre; y is in list coordinates.
        primo.dispatchTouchEvent(MotionEvent.obtain(now, now, action, primo.getWidth() / 2f, y, 0));
    }

    @Test
    public void menuOpensChangesPageShowsSubmenuAndCloses() throws Exception {
        assertEquals(View.VISIBLE, primo.getVisibility());
        assertEquals("OPEN", status());
        assertEquals(3, primo.getChildCount());

        tap(primo, 0);
        // An item with a page sends cambio_pagina with that page and its controller.
        assertEquals("cambio_pagina(\"conti.html\",\"ContiCtrl\");", app.lastJavascript());

        // The item with an empty page opens the second level instead of changing page.
        tap(primo, 1);
        assertEquals(View.VISIBLE, secondo.getVisibility());
        assertEquals(2, secondo.getAdapter().getCount());
        tap(secondo, 1);
        assertEquals("cambio_pagina(\"credito.html\",\"CreditoCtrl\");", app.lastJavascript());

        app.exec("Menu", "close", "[]");
        settle();
        assertEquals("CLOSE", status());
        assertEquals(View.GONE, secondo.getVisibility());
        // Closing also sends modifica_loader(false) to the page.
        assertEquals("modifica_loader(false);", app.lastJavascript());

        app.exec("Menu", "open", "[]");
        // Two opens in a row are asserted to leave the menu reported as closed.
        app.exec("Menu", "open", "[]");
        settle();
        assertEquals("CLOSE", status());

        // On a 320dp-wide screen a touch beside the open second level closes the menu.
        app.exec("Menu", "open", "[]");
        settle();
        tap(primo, 1);
        View screen = app.activity.getWindow().getDecorView();
        assertEquals(320, screen.getWidth());
        long now = SystemClock.uptimeMillis();
        // A press 4 pixels from the right edge at mid-height, on the window's decor view.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, screen.getWidth() - 4, screen.getHeight() / 2f, 0));
        settle();
        assertEquals("CLOSE", status());
    }

    @Test
    public void dragMovesTheItemSavesTheOrderAndRemapsItsSubmenu() throws Exception {
        // Presses the middle of the first row, moves one row height down and releases, which moves
        // the first item to the second place.
        View first = primo.getChildAt(0);
        float y = first.getTop() + first.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, y);
        settle();
        touch(MotionEvent.ACTION_MOVE, y + first.getHeight());
        touch(MotionEvent.ACTION_UP, y + first.getHeight());
        settle();

        MenuAdapter adapter = (MenuAdapter) primo.getAdapter();
        // After the drag, the first two items have swapped places.
        assertEquals("menu_carte", adapter.getList().get(0).get(MenuAdapter.immagine));
        assertEquals("menu_conti", adapter.getList().get(1).get(MenuAdapter.immagine));
        // The new order is sent as icon names in a JSON string, escaped inside the JavaScript
        // call.
        assertEquals("salva_menu(\"[\\\"menu_carte\\\",\\\"menu_conti\\\",\\\"menu_pagamenti\\\"]\");", app.lastJavascript());

        // Position 0 now holds the item with the submenu, and its entries come along with it.
        tap(primo, 0);
        assertEquals(View.VISIBLE, secondo.getVisibility());
        assertEquals(2, secondo.getAdapter().getCount());
        tap(secondo, 0);
        assertEquals("cambio_pagina(\"debito.html\",\"DebitoCtrl\");", app.lastJavascript());
    }

    @Test
    public void setupWithAMissingKeyAddsNoMenu() throws Exception {
        Bridge other = Bridge.start();
        // The only item lacks controller, nuovaVoce and secondoLivello.
        other.exec("Menu", "setup", "[[{\"testo\":\"Conti\",\"icona\":\"menu_conti\",\"pagina\":\"conti.html\"}], false]");
        settle();
        // No first-level list view exists, and status still reports CLOSE.
        assertNull(other.activity.findViewById(R.id.menu_primo_livello));
        other.exec("Menu", "status", "[]");
        assertEquals("CLOSE", other.lastMessage());
    }
}
