/*
 * Cordova plugin that draws a native slide-in side menu over the web view and reports the user's
 * choices to the page as JavaScript calls. execute dispatches setup, open, close and status. setup
 * must run first: it inflates the layout, builds both menu levels from the JSON structure, and
 * stores the host, views and screen size that open and close use. A first-level row with an empty
 * pagina shows its second-level list, while any other row, or a second-level row, calls
 * cambio_pagina in the page. The status field gates setup, open and close.
 */
package com.renvovia.plugins.menu;

import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import it.ixranor.nowbanking.MobileBankingContent;
import it.ixranor.nowbanking.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu extends CordovaPlugin {
    /**
     * status only ever holds one of these two constant references, so the == checks below compare
     * identity against them.
     */
    private static final String STATUS_OPEN = "OPEN";
    private static final String STATUS_CLOSE = "CLOSE";
    /**
     * Animation lengths in milliseconds: 300 for opening and 600 for closing. close also gets 600
     * when it is reached from the overlays or from open.
     */
    private static final int DURATION = 300;
    private static final int DURATION_CLOSE = 600;
    /**
     * Set from the second setup argument; true picks the menu_pmi layout here and the PMI row
     * layouts and icons in MenuAdapter.
     */
    public boolean viewPMI;
    /**
     * Starts closed so the first setup call passes its guard; open and close flip it only inside
     * their UI-thread runnables.
     */
    private String status = STATUS_CLOSE;
    private MobileBankingContent wldroidgap;
    private RelativeLayout menu;
    private MenuOrdinamento primoLivelloLayout;
    private ListView secondoLivelloLayout;
    private LinearLayout overlay;
    private LinearLayout overlaySecondo;
    /**
     * Full display size in pixels, filled at the end of setup and used by open and close for
     * layout bounds and slide distance.
     */
    private int width;
    private int height;
    private MenuAdapter adapter;
    /**
     * Flat list of every second-level entry across all groups; each entry's livello holds the
     * index of its parent row, as text.
     */
    private ArrayList<HashMap<String, String>> secondoLivello;


    /**
     * Returns true for the four known actions without waiting for the UI work they schedule; only
     * status answers through the callback.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        boolean responso = true;
        if ("setup".equals(action)) {
            setup(args);
        }
        else if ("open".equals(action)) {
            open(DURATION);
        }else if ("close".equals(action)) {
            close(DURATION_CLOSE);
        }else if ("status".equals(action)) {
            callbackContext.success(status());
        }
        else {
            // Returning false tells Cordova that this plugin does not handle the action.
            responso = false;
        }

        return responso;
    }

    public void setup(JSONArray args) {
        // Runs only while the menu is closed; setup is ignored while the menu is open.
        if(status == STATUS_CLOSE)
        {
            try {
                // Expects args[0] to be the array of first-level objects, each holding its own
                // secondoLivello array, and args[1] to be the PMI flag; a missing or mistyped
                // entry throws JSONException.
                JSONArray struttura = args.getJSONArray(0);
                viewPMI = args.getBoolean(1);
                //Creo menu primo livello
                ArrayList<HashMap<String, String>> primoLivello = creaMenu(struttura);
                // The Cordova interface must be a MobileBankingContent, otherwise this cast throws
                // ClassCastException.
                wldroidgap = ((MobileBankingContent) cordova);
                //Setup Menu
                LayoutInflater inflater = wldroidgap.getActivity().getLayoutInflater();
                if(viewPMI){
                    menu = (RelativeLayout) inflater.inflate(R.layout.menu_pmi, null);
                }else{
                    menu = (RelativeLayout) inflater.inflate(R.layout.menu, null);
                }
                // Kept hidden until open makes it visible.
                menu.setVisibility(View.GONE);
                        primoLivelloLayout = (MenuOrdinamento)menu.findViewById(R.id.menu_primo_livello);
                        primoLivelloLayout.setMenuList(primoLivello);
                        primoLivelloLayout.setMenu(this);
                        // Built from the same structure in the same order, so each livello starts
                        // as the original first-level index.
                        secondoLivello = creaMenuSecondoLiv(struttura);
                        adapter = new MenuAdapter(wldroidgap.getActivity(), primoLivello, viewPMI);
                        primoLivelloLayout.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        primoLivelloLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                // Reads the adapter's current list rather than primoLivello,
                                // because updateList may have put a different list there; position
                                // indexes that current list.
                                final ArrayList<HashMap<String, String>> primoLivelloCorrente = adapter.getList();
                                final HashMap<String, String> corrente = primoLivelloCorrente.get(position);
                                primoLivelloLayout.setItemChecked(position, true);
                                // Must run before mostraSecondoLivello, which filters by livello;
                                // after an update it re-points each child's livello to its
                                // parent's new position.
                                aggiornaMenuSecondoLiv(primoLivelloCorrente);
                                adapter.setItemSelected(position);
                                adapter.notifyDataSetChanged();
                                // An empty pagina marks a group row, which shows that group's
                                // second level instead of changing page; a row with no pagina key
                                // throws NullPointerException here.
                                if(corrente.get("pagina").equalsIgnoreCase("")) {
                                    final ArrayList<HashMap<String, String>> secondoLivelloAttuale = mostraSecondoLivello(secondoLivello, position);
                                    // Replaced on every group click. It captures the filtered
                                    // list, so the second-level position indexes that list and not
                                    // secondoLivello.
                                    secondoLivelloLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            HashMap<String, String> corrente = secondoLivelloAttuale.get(position);
                                            cambioPagina(corrente.get("pagina"), corrente.get("controller"));
                                        }
                                    });

                                }else{
                                    cambioPagina(corrente.get("pagina"), corrente.get("controller"));
                                }
                            }
                        });

                        // Looked up after the click listener above is attached; this works because
                        // that listener only reads it when a row is clicked.
                        secondoLivelloLayout = (ListView)menu.findViewById(R.id.menu_secondo_livello);
                        secondoLivelloLayout.setVisibility(View.GONE);
                        overlay = (LinearLayout) menu.findViewById(R.id.menu_overlay);
                        // Any touch on either overlay closes the menu, and returning true consumes
                        // the touch.
                        overlay.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                close(DURATION_CLOSE);
                                return true;
                            }
                        });

                        overlay.setVisibility(View.GONE);

                        overlaySecondo = (LinearLayout) menu.findViewById(R.id.menu_overlay_secondo);
                        overlaySecondo.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                close(DURATION_CLOSE);
                                return true;
                            }
                        });

                        overlaySecondo.setVisibility(View.GONE);

                // Add the view
                wldroidgap.runOnUiThread(new Runnable() {
                    public void run() {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        wldroidgap.addContentView(menu, lp);
                    }
                });
                //Controllo dimensioni dispositivo e setup menu
                DisplayMetrics misure = controllaDimensioni();
                // On a 1080×1920 display, width 1080 and height 1920 drive the slide distance and
                // layout bounds in open and close.
                width = misure.widthPixels;
                height = misure.heightPixels;


            } catch (JSONException e) {
                // On bad JSON the error is only printed: fields set before the failure keep their
                // values and status stays CLOSE.
                e.printStackTrace();
            }

        }
    }


    /**
     * Acts as a toggle: when the menu is already open it closes instead, using the close duration
     * rather than the one passed in.
     */
    public void open(final int duration) {

        if (status == STATUS_OPEN) {
            close(DURATION_CLOSE);
        }
        else{
            wldroidgap.runOnUiThread(new Runnable() {
                public void run() {
                    menu.setVisibility(View.VISIBLE);
                    // Places the menu 90% off-screen to the left before sliding; with width 1080
                    // the left edge sits at -972.
                    menu.layout((int) (-width*0.9), 0, width, height);
                    // Slides from one full width to the left back to its resting spot; the layout
                    // moves to 0 only when the animation ends.
                    TranslateAnimation  animation1 = new TranslateAnimation(-(float)width, 0, 0, 0);
                    animation1.setDuration(duration);
                    animation1.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationEnd(Animation animation) {
                            menu.layout(0, 0, width, height);
                            // The overlay appears only after the slide ends, so its close handler
                            // cannot be touched during the slide.
                            overlay.setVisibility(View.VISIBLE);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    menu.startAnimation(animation1);
                    // Set inside the runnable, so status reports OPEN only once the UI thread has
                    // started the slide.
                    status = STATUS_OPEN;
                }
            });
        }
    }


    /**
     * Does nothing unless status is OPEN.
     */
    public void close(final int duration) {
        if (status == STATUS_OPEN) {
            wldroidgap.runOnUiThread(new Runnable() {
                public void run() {
                    menu.setVisibility(View.INVISIBLE);
                    // Passing true makes the slide and the overlay timer share the set's
                    // interpolator.
                    AnimationSet gruppoAnimazioni = new AnimationSet(true);
                    TranslateAnimation animation1 = new TranslateAnimation(0, -(float)width, 0, 0);
                    animation1.setDuration(duration);
                    animation1.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationEnd(Animation animation) {
                            // Resets to the same off-screen start that open uses, hides both
                            // overlays and the second level, scrolls to the top and clears the
                            // highlighted row.
                            menu.layout((int) (-width*0.9), 0, width, height);
                            overlaySecondo.setVisibility(View.GONE);
                            secondoLivelloLayout.setVisibility(View.GONE);
                            overlay.setVisibility(View.GONE);
                            primoLivelloLayout.smoothScrollToPosition(0);
                            adapter.setItemSelected(-1);
                            adapter.notifyDataSetChanged();
                            // Tells the page to turn its loader off once the menu has closed.
                            sendJavascript("modifica_loader(false);");
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                    });

                    // Alpha stays at 1.0 over zero duration, so this acts only as a 200 ms timer
                    // that hides both overlays well before the 600 ms slide ends.
                    AlphaAnimation animazioneOverlay = new AlphaAnimation(new Float(1.0f).floatValue(), new Float(1.0f).floatValue());
                    animazioneOverlay.setDuration(0);
                    animazioneOverlay.setStartOffset(200);
                    animazioneOverlay.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }
                        public void onAnimationRepeat(Animation animation) {
                        }
                        public void onAnimationEnd(Animation animation) {
                            overlay.setVisibility(View.GONE);
                            overlaySecondo.setVisibility(View.GONE);
                        }
                    });


                    gruppoAnimazioni.addAnimation(animation1);
                    gruppoAnimazioni.addAnimation(animazioneOverlay);
                    menu.startAnimation(gruppoAnimazioni);
                    // Flips to CLOSE when the animation starts, not when it ends.
                    status = STATUS_CLOSE;
                }
            });
        }
    }


    public String status() {
        return status;
    }

    /**
     * Inserts both values between double quotes as they are; for example, pagina home and
     * controller main produce cambio_pagina("home","main");.
     */
    public void cambioPagina(String pagina, String controller) {
        sendJavascript("cambio_pagina(\""+ pagina +"\",\""+ controller +"\");");
    }

    /**
     * Maps each first-level object to a row keyed by MenuAdapter constants, storing icona under
     * immagine and nuovaVoce under iconaNew; any missing key throws JSONException.
     */
    private ArrayList<HashMap<String, String>> creaMenu(JSONArray struttura) throws JSONException {
        ArrayList<HashMap<String, String>> lista = new ArrayList<HashMap<String, String>>();
        for(int i = 0; i < struttura.length(); i++)
        {
            JSONObject corrente = struttura.getJSONObject(i);
            HashMap<String, String> dettaglio = new HashMap<String, String>();
            dettaglio.put(MenuAdapter.testo, corrente.getString("testo"));
            dettaglio.put(MenuAdapter.immagine, corrente.getString("icona"));
            dettaglio.put(MenuAdapter.pagina, corrente.getString("pagina"));
            dettaglio.put(MenuAdapter.controller, corrente.getString("controller"));
            dettaglio.put(MenuAdapter.newIcona, corrente.getString("nuovaVoce"));

            lista.add(dettaglio);
        }
        return lista;
    }

    /**
     * Flattens every group's secondoLivello array into one list; for example, two groups with 3
     * and 2 children give five entries with livello "0","0","0","1","1".
     */
    private ArrayList<HashMap<String, String>> creaMenuSecondoLiv(JSONArray struttura) throws JSONException {
        ArrayList<HashMap<String, String>> lista = new ArrayList<HashMap<String, String>>();
        for(int i = 0; i < struttura.length(); i++) {
            JSONObject corrente = struttura.getJSONObject(i);
            JSONArray elenco = corrente.getJSONArray("secondoLivello");
            for (int j = 0; j < elenco.length(); j++) {
                JSONObject correnteSecondoLiv = elenco.getJSONObject(j);
                HashMap<String, String> dettaglio = new HashMap<String, String>();
                dettaglio.put(MenuAdapter.testo, correnteSecondoLiv.getString("testo"));
                dettaglio.put(MenuAdapter.livello, ""+i);
                // The parent's icona is kept so aggiornaMenuSecondoLiv can find the parent again
                // by icon name after the first level is replaced.
                dettaglio.put("nomeLivello", ""+corrente.getString("icona"));
                dettaglio.put("pagina", correnteSecondoLiv.getString("pagina"));
                dettaglio.put(MenuAdapter.controller, correnteSecondoLiv.getString("controller"));
                dettaglio.put("nuovaVoce", correnteSecondoLiv.getString("nuovaVoce"));
                lista.add(dettaglio);
            }
        }
        return lista;
    }

    /**
     * Runs only once per updateList call, guarded by the adapter's aggiornato flag.
     */
    private void aggiornaMenuSecondoLiv(ArrayList<HashMap<String, String>> primoLivelloCorrente) {
        if(adapter.aggiornato) {
            for (int i = 0; i < primoLivelloCorrente.size(); i++) {
                HashMap<String, String> corrente = primoLivelloCorrente.get(i);
                for (int j = 0; j < secondoLivello.size(); j++) {
                    HashMap<String, String> correnteSecondoLiv = secondoLivello.get(j);
                    // Matches children to parents by icon name, ignoring case. If the parent with
                    // icona menu_carte now sits at index 0, all its children get livello "0";
                    // children whose parent is absent keep their old livello.
                    if (correnteSecondoLiv.get("nomeLivello").equalsIgnoreCase(corrente.get("immagine"))) {
                        correnteSecondoLiv.put(MenuAdapter.livello, "" + i);
                    }
                }
            }
            // Cleared so that later clicks skip the nested scan until the next updateList.
            adapter.aggiornato = false;
        }
    }




    /**
     * Keeps the entries whose livello equals the clicked position as text, so position 2 selects
     * livello "2". It then installs a new MenuSecondoAdapter and swaps the main overlay for the
     * second-level one.
     */
    private ArrayList<HashMap<String, String>> mostraSecondoLivello(ArrayList<HashMap<String, String>> elenco, int posizione) {
        ArrayList<HashMap<String, String>> lista = new ArrayList<HashMap<String, String>>();
        for(int i = 0; i < elenco.size(); i++) {
            HashMap<String, String> corrente = elenco.get(i);
            if (corrente.get(MenuAdapter.livello).equalsIgnoreCase(""+posizione)) {
                lista.add(corrente);
            }
        }
        MenuSecondoAdapter secondoLivAdapter = new MenuSecondoAdapter(wldroidgap.getActivity(), lista);
        secondoLivelloLayout.setAdapter(secondoLivAdapter);
        secondoLivAdapter.notifyDataSetChanged();
        secondoLivelloLayout.setVisibility(View.VISIBLE);
        overlay.setVisibility(View.GONE);
        overlaySecondo.setVisibility(View.VISIBLE);
        return lista;
    }

    /**
     * Sends the current first-level order, as icon names, to the page's salva_menu. Rows
     * menu_conti and menu_carte give listaMenu [\"menu_conti\",\"menu_carte\"], so the page
     * receives the string ["menu_conti","menu_carte"].
     */
    public void salvaMenu() {
        String listaMenu = "[";
        ArrayList<HashMap<String, String>> primoLivelloCorrente = adapter.getList();
        for(int i = 0; i < primoLivelloCorrente.size(); i++) {
            HashMap<String, String> corrente = primoLivelloCorrente.get(i);
            if(i>0){
                listaMenu = listaMenu+",";
            }
            // Each name is wrapped in backslash-quote so the quotes survive inside the
            // double-quoted JavaScript argument.
            listaMenu = listaMenu+"\\\""+ corrente.get(MenuAdapter.immagine) +"\\\"";
        }
        listaMenu = listaMenu+"]";
        sendJavascript("salva_menu(\""+ listaMenu +"\");");

    }


    /**
     * From API 17, getRealMetrics includes system decoration areas in the size; older versions
     * report the app-usable area through getMetrics.
     */
    public DisplayMetrics controllaDimensioni(){
        Display display = wldroidgap.getWindowManager().getDefaultDisplay();
        DisplayMetrics misure = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= 17){
            display.getRealMetrics(misure);
        }else{
            display.getMetrics(misure);
        }
        return misure;
    }


    /**
     * Clears any open second level and the highlighted row. view must be a row made by
     * MenuAdapter.getView, because its tag has to be a ViewHolder or the cast throws.
     */
    public void gestioneSpostamento(View view) {
        overlaySecondo.setVisibility(View.GONE);
        secondoLivelloLayout.setVisibility(View.GONE);
        overlay.setVisibility(View.VISIBLE);
        adapter.setItemSelected(-1);
        adapter.notifyDataSetChanged();
        MenuAdapter.ViewHolder viewHolder = (MenuAdapter.ViewHolder) view.getTag();
        viewHolder.image.setSelected(false);
        viewHolder.text.setSelected(false);
        view.setBackgroundResource(R.drawable.primo_livello_background_selector);
    }

    /**
     * Posts to the web view's queue so the call runs on that view's thread. From KitKat it uses
     * evaluateJavascript with no result callback; older versions load a javascript: URL.
     */
    private void sendJavascript(final String javascript) {
        wldroidgap.viewGenerale.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    wldroidgap.viewGenerale.evaluateJavascript(javascript, null);
                } else {
                    wldroidgap.viewGenerale.loadUrl("javascript:" + javascript);
                }
            }
        });
    }

}
