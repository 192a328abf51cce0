/*
 * Backs the first-level menu list: each row shows a label, an icon looked up by name and an
 * optional new badge. The PMI flag given at construction picks between the PMI and standard
 * layouts and drawables. Menu reads and replaces the list through getList and updateList, and
 * marks one highlighted row with setItemSelected. It also checks the public aggiornato flag, which
 * updateList sets and Menu clears after re-mapping second-level rows. getView reuses recycled rows
 * through a ViewHolder stored as each row's tag.
 */
package com.renvovia.plugins.menu;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.ixranor.nowbanking.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows are maps keyed by the constants below. updateList replaces only the names field, which
 * getCount, getItem, getView and getList read.
 */
public class MenuAdapter extends ArrayAdapter<HashMap<String, String>> {
    private final Activity context;
    private ArrayList<HashMap<String, String>> names;
    /**
     * Position of the highlighted row; -1 means none, since positions start at 0.
     */
    private int itemSelected=-1;
    /**
     * Map keys that Menu uses for both first-level and second-level entries.
     */
    public static final String testo = "testo";
    public static final String immagine = "immagine";
    public static final String pagina = "pagina";
    public static final String controller = "controller";
    public static final String livello = "livello";

    public static final String nomeLivello = "nomeLivello";
    /**
     * Key whose value is the nuovaVoce text from the structure; getView hides the badge only when
     * that value is "false", ignoring case.
     */
    public static final String newIcona = "iconaNew";
    /**
     * Set by updateList, then read and cleared by Menu before it filters second-level rows.
     */
    public boolean aggiornato = false;
    private boolean viewPMI;

    /**
     * Cached child views of one inflated row, stored as the row's tag so a recycled row skips
     * findViewById; Menu.gestioneSpostamento also reads it.
     */
    static class ViewHolder {
        public ImageView image;
        public ImageView newImage;
        public TextView text;
    }
    public MenuAdapter(Activity context, ArrayList<HashMap<String, String>> names,  boolean viewPMI) {
        // The resource id handed to the parent is not used for rows, because getView always
        // inflates its own layout.
        super(context, R.layout.menu_primo_livello, names);
        this.context = context;
        this.names = names;
        this.aggiornato = false;
        this.viewPMI = viewPMI;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Inflates a row and builds its holder only when there is nothing to recycle; a recycled
        // convertView already carries its holder.
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            if(viewPMI){
                rowView= inflater.inflate(R.layout.menu_primo_livello_pmi, null);
            }else {
                rowView = inflater.inflate(R.layout.menu_primo_livello, null);
            }

            // configura la view ViewHolder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.text = (TextView) rowView.findViewById(R.id.menu_testo_primo);
            // modifica tipo di carattere del testo della riga inserita
            Typeface futuralt = Typeface.createFromAsset(context.getAssets(), "futuralt.ttf");
            viewHolder.text.setTypeface(futuralt);

            viewHolder.image = (ImageView) rowView.findViewById(R.id.menu_immagine_primo);
            viewHolder.newImage = (ImageView) rowView.findViewById(R.id.menu_immagine_new);
            rowView.setTag(viewHolder);
        }


        ViewHolder holder = (ViewHolder) rowView.getTag();
        HashMap<String, String> item = names.get(position);
        // Any value other than "false", such as "true" or an empty string, shows the badge; a row
        // without this key throws NullPointerException.
        if(item.get(newIcona).equalsIgnoreCase("false")) {
            holder.newImage.setVisibility(View.GONE);
        }else{
            holder.newImage.setVisibility(View.VISIBLE);
        }
        // The highlighted row gets the selected state on its icon and text plus a white
        // background. Other rows are reset, which matters because a recycled row may still carry
        // the highlight.
        if(position == itemSelected){
            holder.image.setSelected(true);
            holder.text.setSelected(true);
            rowView.setBackgroundResource(R.color.White);
        }else{
            holder.image.setSelected(false);
            holder.text.setSelected(false);
            if(viewPMI){
                rowView.setBackgroundResource(R.drawable.primo_livello_background_pmi);
            }else {
                rowView.setBackgroundResource(R.drawable.primo_livello_background_selector);
            }
        }
        holder.text.setText(item.get(testo));
        // The icon is resolved by name each time the row is bound.
        holder.image.setImageDrawable(context.getResources().getDrawable(getImageId(item.get(immagine))));
        return rowView;
    }

    /**
     * Maps an icon name, ignoring case, to a selector drawable from the PMI or standard set. Any
     * name not listed gets R.drawable.icon, and a null name throws NullPointerException.
     */
    private int getImageId(String immagineNome) {
        int id = R.drawable.menu_opflash_selector_pmi;
        if(viewPMI){
            if(immagineNome.equalsIgnoreCase("menu_switchprivato"))
            {id = R.drawable.menu_switchprivato_selector_pmi;}
            else if(immagineNome.equalsIgnoreCase("menu_switchbusiness"))
            {id = R.drawable.menu_switchbusiness_selector_pmi;}
            else if(immagineNome.equalsIgnoreCase("menu_sceltiperte"))
            {id = R.drawable.menu_sceltiperte_selector_pmi;}
            else if(immagineNome.equalsIgnoreCase("menu_opflash"))
            {id = R.drawable.menu_opflash_selector_pmi;}
            else if(immagineNome.equalsIgnoreCase("menu_pagamenti"))
            {id = R.drawable.menu_pagamenti_selector_pmi;}
            else if(immagineNome.equalsIgnoreCase("menu_ricariche"))
            {id = R.drawable.menu_ricariche_selector_pmi;}
            else if(immagineNome.equalsIgnoreCase("menu_trading"))
            {id = R.drawable.menu_trading_selector_pmi;}
            else if(immagineNome.equalsIgnoreCase("menu_conti"))
            {id = R.drawable.menu_conti_selector_pmi;}
            else if(immagineNome.equalsIgnoreCase("menu_cartaconto"))
            {id = R.drawable.menu_cartaconto_selector_pmi;}
            else if(immagineNome.equalsIgnoreCase("menu_carte"))
            {id = R.drawable.menu_carte_selector_pmi;}
            else if(immagineNome.equalsIgnoreCase("menu_utilita"))
            {id = R.drawable.menu_utilita_selector_pmi;}
            else if(immagineNome.equalsIgnoreCase("menu_preferiti"))
            {id = R.drawable.menu_preferiti_selector_pmi;}
            else if(immagineNome.equalsIgnoreCase("menu_opflash"))
            {id = R.drawable.menu_opflash_selector_pmi;}
            else if(immagineNome.equalsIgnoreCase("menu_contodep"))
            {id = R.drawable.menu_contodep_selector_pmi;}
            else if(immagineNome.equalsIgnoreCase("menu_finanziamenti"))
            {id = R.drawable.menu_finanziamenti_selector_pmi;}
            else if(immagineNome.equalsIgnoreCase("menu_logout"))
            {id = R.drawable.menu_logout_selector_pmi;}
            else if(immagineNome.equalsIgnoreCase("menu_investimenti"))
            {id = R.drawable.menu_investimenti_selector_pmi;}
            else if(immagineNome.equalsIgnoreCase("menu_pog"))
            {id = R.drawable.menu_pog_selector_pmi;}
            else if(immagineNome.equalsIgnoreCase("menu_nowpay"))
            {id = R.drawable.menu_nowpay_selector_pmi;}
            else if(immagineNome.equalsIgnoreCase("menu_po_danni"))
            {id = R.drawable.menu_po_danni_selector_pmi;}
            else
            { id = R.drawable.icon;}
        }else {
            // Uses the same names as the PMI branch, mapped to the drawables without the _pmi
            // suffix.
            if(immagineNome.equalsIgnoreCase("menu_switchprivato"))
            {id = R.drawable.menu_switchprivato_selector;}
            else if(immagineNome.equalsIgnoreCase("menu_switchbusiness"))
            {id = R.drawable.menu_switchbusiness_selector;}
            else if(immagineNome.equalsIgnoreCase("menu_sceltiperte"))
            {id = R.drawable.menu_sceltiperte_selector;}
            else if(immagineNome.equalsIgnoreCase("menu_opflash"))
            {id = R.drawable.menu_opflash_selector;}
            else if(immagineNome.equalsIgnoreCase("menu_pagamenti"))
            {id = R.drawable.menu_pagamenti_selector;}
            else if(immagineNome.equalsIgnoreCase("menu_ricariche"))
            {id = R.drawable.menu_ricariche_selector;}
            else if(immagineNome.equalsIgnoreCase("menu_trading"))
            {id = R.drawable.menu_trading_selector;}
            else if(immagineNome.equalsIgnoreCase("menu_conti"))
            {id = R.drawable.menu_conti_selector;}
            else if(immagineNome.equalsIgnoreCase("menu_cartaconto"))
            {id = R.drawable.menu_cartaconto_selector;}
            else if(immagineNome.equalsIgnoreCase("menu_carte"))
            {id = R.drawable.menu_carte_selector;}
            else if(immagineNome.equalsIgnoreCase("menu_utilita"))
            {id = R.drawable.menu_utilita_selector;}
            else if(immagineNome.equalsIgnoreCase("menu_preferiti"))
            {id = R.drawable.menu_preferiti_selector;}
            else if(immagineNome.equalsIgnoreCase("menu_opflash"))
            {id = R.drawable.menu_opflash_selector;}
            else if(immagineNome.equalsIgnoreCase("menu_contodep"))
            {id = R.drawable.menu_contodep_selector;}
            else if(immagineNome.equalsIgnoreCase("menu_finanziamenti"))
            {id = R.drawable.menu_finanziamenti_selector;}
            else if(immagineNome.equalsIgnoreCase("menu_logout"))
            {id = R.drawable.menu_logout_selector;}
            else if(immagineNome.equalsIgnoreCase("menu_investimenti"))
            {id = R.drawable.menu_investimenti_selector;}
            else if(immagineNome.equalsIgnoreCase("menu_pog"))
            {id = R.drawable.menu_pog_selector;}
            else if(immagineNome.equalsIgnoreCase("menu_nowpay"))
            {id = R.drawable.menu_nowpay_selector;}
            else if(immagineNome.equalsIgnoreCase("menu_po_danni"))
            {id = R.drawable.menu_po_danni_selector;}
            else
            { id = R.drawable.icon;}
        }

        return id;
    }

    /**
     * Takes effect only at the next redraw, which is why callers follow it with
     * notifyDataSetChanged.
     */
    public void setItemSelected(int pos){
        itemSelected = pos;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return names.get(position);
    }

    /**
     * Also sets aggiornato, so Menu re-maps second-level parents on the next click; the list
     * redraws only after notifyDataSetChanged.
     */
    public void updateList(ArrayList<HashMap<String, String>> newList) {
        this.aggiornato = true;
        names = newList;
    }

    public ArrayList<HashMap<String, String>> getList() {
        return names;
    }
}
