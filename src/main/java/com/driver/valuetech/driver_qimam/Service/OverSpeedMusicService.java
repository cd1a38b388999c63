package com.driver.valuetech.driver_qimam.Service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.driver.valuetech.driver_qimam.R;

/**
 * Plays the over-speed alarm in a loop from its start until it is stopped. Starting it again
 * while it plays does not add a second sound.
 */
public class OverSpeedMusicService extends Service {

    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (player == null) {
            player = MediaPlayer.create(this, R.raw.dingding);
            if (player != null) {
                player.setLooping(true);
                player.start();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
