/*
 * Shows one row per condition on the waiting screen, with a label, the condition text and an ok or
 * not-ok icon. getView caches each row's views in a ViewHolder and then branches on the condition
 * type. Password rows keep the expected answer or answers in fields, and their button checks the
 * input with control_passw. The result is stored in password_accepted and reported to the host
 * activity. Location rows get a button that opens the map at the coordinates given to the
 * constructor.
 */
package it.ixroto.inbooki.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.activities.Act_book_map;
import it.ixroto.inbooki.activities.Act_book_wait;
import it.ixroto.inbooki.data_structures.data_text_cond;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Adapter per la lista nella schermata attesa, colorazione + bottoni
 */
public class Item_wait_adapter extends ArrayAdapter<data_text_cond> {
    /**
     * Must be an Act_book_wait, because both click handlers cast it to that class.
     */
    private final Activity context;
    /**
     * Shared by every row. The password button sets it, and it picks the icon each time a password
     * row is bound again.
     */
    private boolean password_accepted;
    /**
     * Holds the single expected answer, or null when a list of answers applies.
     */
    private String answer_password;
    private JSONArray answers_password;
    private ArrayList<data_text_cond> conds;
    private Translator translator;
    /**
     * Passed unchanged to the map screen when a location button is clicked.
     */
    private double latitude = 0;
    private double longitude = 0;

    public Item_wait_adapter(Activity context, ArrayList<data_text_cond> conds, double latitude, double longitude) {
        super(context, R.xml.force_list_row, conds);

        this.password_accepted = false;
        this.context = context;
        this.conds = conds;
        this.translator = new Translator(context);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Caches a row's views, so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        public TextView type;
        public TextView cond;
        public ImageView image;
        public EditText passw_ins;
        public Button btn;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.xml.force_list_row, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.type = (TextView) rowView.findViewById(R.id.item_force_type);
            viewHolder.cond = (TextView) rowView.findViewById(R.id.item_force_cond);
            viewHolder.passw_ins = (EditText) rowView.findViewById(R.id.item_force_passw_insert);
            viewHolder.image = (ImageView) rowView.findViewById(R.id.item_force_icon);
            viewHolder.btn = (Button) rowView.findViewById(R.id.item_force_btn);
            rowView.setTag(viewHolder);
        }

        // Recycled rows keep the visibility and listeners of their last use, so each branch below
        // sets all three views again.
        final ViewHolder holder = (ViewHolder) rowView.getTag();
        String type = this.conds.get(position).getType();
        final String cond = this.conds.get(position).getCond_answer();

        // The password branch overwrites this label with the raw type, without the marker.
        holder.type.setText(translator.translate(type, false));
        String content = "";

        /**
         * se è la schermata della password, imposto il bottone e cambio il tipo di condizione
         */
        if (type.contains("PASSWORD:!?")) {
            // A non-null cond, such as "rosa", means one answer and nulls the list. A null cond
            // takes the list from getAnswers, so control_passw takes its multiple-answer path.
            if (cond == null) {
                this.answers_password = this.conds.get(position).getAnswers();
            } else {
                this.answers_password = null;
            }
            this.answer_password = cond;

            holder.type.setText(type.replace("PASSWORD:!?", ""));

            holder.cond.setVisibility(View.GONE);
            holder.btn.setVisibility(View.VISIBLE);
            holder.passw_ins.setVisibility(View.VISIBLE);
            holder.btn.setText("Controlla");
            if (password_accepted)
                holder.image.setImageResource(R.drawable.ok);
            else
                holder.image.setImageResource(R.drawable.not_ok);
            // The handler reads answer_password and answers_password when clicked, so it uses
            // whatever the most recently bound password row stored.
            holder.btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (control_passw(holder.passw_ins.getText().toString(), answer_password, answers_password)) {
                        holder.image.setImageResource(R.drawable.ok);
                        password_accepted = true;
                        ((Act_book_wait) context).showPasswordDialog(true);
                    } else {
                        password_accepted = false;
                        ((Act_book_wait) context).showPasswordDialog(false);
                    }
                }
            });
        } else {
            holder.cond.setVisibility(View.VISIBLE);
            holder.btn.setVisibility(View.GONE);
            holder.passw_ins.setVisibility(View.GONE);
            try {
                // cond is parsed as a JSON array, and its items are joined with ", ". For example
                // ["a","b"] gives "a, b" after translation. If parsing fails, content keeps what
                // was joined before the failure.
                JSONArray array = new JSONArray(cond);
                for (int i = 0; i < array.length(); i++) {
                    // Location items are shown untranslated. The same map listener is set again
                    // for each item.
                    if (type.equals("LOCATION")) {
                        content = content + array.getString(i);
                        holder.btn.setVisibility(View.VISIBLE);
                        holder.btn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, Act_book_map.class);
                                intent.putExtra("latitude", latitude);
                                intent.putExtra("longitude", longitude);
                                ((Act_book_wait) context).setHasChild();
                                context.startActivityForResult(intent, 21);
                            }
                        });
                    } else if (type.equals("TIMESLOT")) {
                        // TIMESLOT items are the only ones translated with the flag set to true.
                        content = content + translator.translate(array.getString(i), true);
                    } else {
                        content = content + translator.translate(array.getString(i), false);
                    }

                    if (i != array.length() - 1)
                        content = content + ", ";
                }
            } catch (JSONException exc) {
                exc.printStackTrace();
            }

            holder.cond.setText(content);

            // Non-password rows take their icon from the condition's own isOk flag.
            if (this.conds.get(position).isOk())
                holder.image.setImageResource(R.drawable.ok);
            else
                holder.image.setImageResource(R.drawable.not_ok);
        }

        return rowView;
    }

    /**
     * funzione che controlla la password immessa
     *
     * @param txt      testo immesso dall'utente
     * @param control  se unica, valore della password singola
     * @param controls se multipla, array di password valide
     * @return true se la password immessa è corretta
     */
    public boolean control_passw(String txt, String control, JSONArray controls) {
        boolean correct = false;
        // Both sides get the same lower-casing and accent removal, so input "Rosa" matches the
        // answer "rosa".
        String unacTxt = StringAccentRemover.removeAccents(txt.toLowerCase());

        // Single mode needs a control and no list. Any other combination takes the list loop.
        if ((control != null) && (controls == null)) {
            String unacControl = StringAccentRemover.removeAccents(control.toLowerCase());
            correct = unacTxt.equals(unacControl);
        } else { // multiple: basta che ne corrisponda una
            // Returns at the first match. An entry that can't be read as a string is skipped.
            for (int i = 0; i < controls.length(); i++) {
                try {
                    String sControl = (controls.getString(i)).toLowerCase();
                    String unacControl = StringAccentRemover.removeAccents(sControl);
                    if (unacTxt.equals(unacControl))
                        return true;
                } catch (JSONException exc) {
                    exc.printStackTrace();
                }
            }
        }

        // Only reached on the single path or when no list entry matched.
        return correct;
    }
}
