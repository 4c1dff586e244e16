package it.ixroto.inbooki.controllers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.activities.Act_splash;

public class Notification_daytime extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extra = intent.getExtras();

        // Without extras no notification is posted.
        if (extra != null) {
            // The "book" extra is required; a null title fails in the id loop.
            String bookTitle = extra.getString("book");
            String bookId = extra.getString("bookId");

            /** imposto la notifica visualizzata nella status-bar */
            NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification nofify = new Notification();
            nofify.icon = R.drawable.logo; // set icon to be shown
            nofify.tickerText = "E' ora di continuare a leggere " + bookTitle;
            nofify.when = System.currentTimeMillis();

            Intent notIntent = new Intent(context.getApplicationContext(), Act_splash.class);
            // The splash activity is reused if already on top, and extras mark the book to
            // continue.
            notIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP); // reuse the activity if already on top
            notIntent.putExtra("action", "continue"); // set continue intent in the activity
            notIntent.putExtra("bookId", bookId); // set book_id to be opened

            // Each book has a request code of its own, so its PendingIntent keeps its own extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), bookId.hashCode(), notIntent, 0); // no flags for pendingIntent
            nofify.setLatestEventInfo(context, "Inbooki", nofify.tickerText, pendingIntent); // set the notification content

            /** genero l'id cui riferirsi nella notifica */
            int unique_id = 0;
            // The id is a hash that weighs each character by its place, as String.hashCode does,
            // so titles made of the same characters, such as anagrams, get ids of their own.
            for (int i = 0; i < bookTitle.length(); i++) {
                char c = bookTitle.charAt(i);
                unique_id = 31 * unique_id + c;
            }

            notifManager.notify(unique_id, nofify);
        }
    }
}
