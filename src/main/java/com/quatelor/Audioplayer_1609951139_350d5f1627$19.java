package com.quatelor;

import android.widget.Toast;

final class Audioplayer_1609951139_350d5f1627$19 implements Runnable {
    final AudioplayerActivity outer;
 
    @Override
    public void run() {
        outer.removeDialog(3);
        // Only dismisses the dialog and shows a long toast; the track fields are left unchanged.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
 
   Audioplayer_1609951139_350d5f1627$19(final AudioplayerActivity input_outer) {
        super();
        this.outer = input_outer;
    }
}
