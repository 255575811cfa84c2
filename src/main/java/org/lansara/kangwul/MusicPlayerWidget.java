/*
 * Sets up the home-screen widget. For each widget instance it binds the play, next and previous
 * buttons to media-button pending intents, which MediaButtonReceiver delivers to the playback
 * service's session as play/pause and skip actions; the widget shows no song data.
 */
package org.lansara.kangwul;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.RemoteViews;

import androidx.media.session.MediaButtonReceiver;

public class MusicPlayerWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Each id gets its own RemoteViews, but the pending intents are built the same way for
        // every widget, so all instances control the same session.
        for (int widgetId : appWidgetIds) {

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.music_player_widget);
            PendingIntent pendingTogglePlayback = MediaButtonReceiver.buildMediaButtonPendingIntent(
                    context, PlaybackStateCompat.ACTION_PLAY_PAUSE);


            PendingIntent pendingSkipToNext =
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context,
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
            PendingIntent pendingSkipToPrevious =
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context,
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);

            remoteViews.setOnClickPendingIntent(R.id.widget_play,
                    pendingTogglePlayback);

            remoteViews.setOnClickPendingIntent(R.id.widget_next,
                    pendingSkipToNext);

            remoteViews.setOnClickPendingIntent(R.id.widget_previous,
                    pendingSkipToPrevious);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // AppWidgetProvider's own handling dispatches update broadcasts to onUpdate above.
        super.onReceive(context, intent);

    }
}
